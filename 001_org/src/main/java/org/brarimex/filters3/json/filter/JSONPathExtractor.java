/*
 * Parses a JSON file with a streaming handler and records, for each string value, a path built
 * from the objects and arrays that enclose it. The public extractPaths guesses the file's
 * encoding, reads the file, drops a leading byte order mark and feeds the text to JsonParser,
 * which calls back into this handler. The start and end callbacks push and pop path segments on
 * contextStack, arrayStack counts array positions, and endString joins the stack into one path.
 * contextPaths is created before parsing and nulled in finally, so it exists only for the length
 * of a call.
 */
package org.brarimex.filters3.json.filter;

import com.eclipsesource.json.JsonHandler;
import com.eclipsesource.json.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.foundation3.encoding.CharsetPrinter;

public class JSONPathExtractor extends JsonHandler<Object, Object>
{
	private String content;
	private Stack<String> contextStack = new Stack<String>();
	private Stack<MutableInt> arrayStack = new Stack<MutableInt>();
	private ArrayList<String> contextPaths;

	/**
	 * Any failure, checked IOExceptions included, is rethrown wrapped in RuntimeException; the
	 * returned list stays usable after the field is nulled.
	 */
	public List<String> extractPaths(String fileName)
	{
		try
		{
			String encoding = new CharsetPrinter().guessEncoding(new File(fileName));
			this.contextPaths = new ArrayList<String>();
			List<String> result = extractPaths(fileName, encoding);
			return result;
		}
		catch (Throwable ex) {
			throw new RuntimeException(ex);
		} finally {
			this.contextPaths = null;
		}
	}

	private List<String> extractPaths(String fileName, String encoding) throws
		IOException
	{
		content = FileUtils.readFileToString(new File(fileName), encoding);

		if (content.startsWith("\ufeff")) // BOM.
		{
			content = content.substring(1);
		}
		try
		{
			new JsonParser(this).parse(content);
		}
		finally
		{
			content = null;
		}

		return this.contextPaths;
	}

	@Override
	public void startParsing() { /* do nothing */ }

	@Override
	public void endParsing() { /* do nothing */ }

	@Override
	public void handleSkeleton(String text) {  /* do nothing */ }

	@Override
	public void startNull() {  /* do nothing */ }

	@Override
	public void endNull() {  /* do nothing */ }

	@Override
	public void startBoolean() {  /* do nothing */ }

	@Override
	public void endBoolean(boolean value) {  /* do nothing */ }

	@Override
	public void startString(char quote)
	{
	}

	@Override
	public void endString(String string, char quote)
	{
		// Segments are joined with no separator of their own, so {"a":[{"b":"x"}]} gives
		// "/a/[0]/b", and a top-level string gives an empty path; strings used as object names are
		// not recorded.
		String context = StringUtils.join(contextStack,"");
		contextPaths.add(context);
	}

	@Override
	public void startNumber() {  /* do nothing */ }

	@Override
	public void endNumber(String string) {  /* do nothing */ }

	@Override
	public Object startArray()
	{
		// Arrays push both a "/" segment and a counter starting at 0, and endArray pops both,
		// which keeps the two stacks aligned.
		contextStack.push("/");
		arrayStack.push(new MutableInt(0));
		return null;
	}

	@Override
	public void endArray(Object array)
	{
		contextStack.pop();
		arrayStack.pop();
	}

	@Override
	public void startArrayValue(Object array)
	{
		// The index is read before it is incremented, so the first element gets "[0]" and the
		// second "[1]".
		MutableInt arrayIndex = arrayStack.peek();
		contextStack.push("[" + arrayIndex.intValue() + "]");
		arrayIndex.increment();
	}

	@Override
	public void endArrayValue(Object array)
	{
		contextStack.pop();
	}

	@Override
	public Object startObject()
	{
		contextStack.push("/");
		return null;
	}

	@Override
	public void endObject(Object object)
	{
		contextStack.pop();
	}

	@Override
	public void startObjectName(Object object) {  /* do nothing */ }

	@Override
	public void endObjectName(Object object, String name) {  /* do nothing */ }

	@Override
	public void startObjectValue(Object object, String name)
	{
		contextStack.push(name);
	}

	@Override
	public void endObjectValue(Object object, String name)
	{
		contextStack.pop();
	}
}
