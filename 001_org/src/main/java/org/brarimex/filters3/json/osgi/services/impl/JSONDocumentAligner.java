package org.brarimex.filters3.json.osgi.services.impl;

import com.eclipsesource.json.StringWriterHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;

public class JSONDocumentAligner implements XliffAligner {

	// Aligner cares only about placeholders for paragraphs
	static final Pattern	patternPids			= Pattern.compile(Pattern.quote("\uFFFC{") + ".*?" + Pattern.quote("}\uFFFC"));

	private NotificationBlockingQueue<XliffParagraph> paragraphsQueue;

	private Locale sourceLocale;
	private Locale targetLocale;

	private String skeleton;
	
	@Override
	public boolean initializeWithSkeleton() {
		return true;
	}

	@Override
	public void initializeAligner(final XliffAlignerInitializeInfo info, final NotificationBlockingQueue<XliffParagraph> paragraphs) {

		skeleton = info.getSkeleton();
		
		paragraphsQueue = paragraphs;
		sourceLocale = info.getSourceLocale();
		targetLocale = info.getTargetLocale();
	}

	@Override
	public void align() throws Exception {

		// Counted before any replacement, because replaced placeholders no longer match the
		// pattern.
		int expectedParas = countPlaceholders(skeleton);
		try {

			int count = 0;
			XliffParagraph paragraph;
			while ((paragraph = paragraphsQueue.get()) != null) {
				++count;
				String id = paragraph.getId();
				String text = getTargetText(paragraph);
				replaceParagraph(id, text);
			}
			// count includes paragraphs whose placeholder was not found, so 3 placeholders with 2
			// paragraphs throws, but 3 paragraphs pass even if one matched nothing.
			if (count < expectedParas)
				throw new RuntimeException("There are no more paragraphs in the XLIFF document.");

		} finally {
			// Runs on every exit, including a failed replacement or count check, then drops the
			// queue reference.
			paragraphsQueue.consumerDone();
			paragraphsQueue = null;
		}

	}

	private void replaceParagraph(final String id, final String text) {
		String pattern = Pattern.quote("\uFFFC{") + id + Pattern.quote("}\uFFFC");
		Matcher matcher = Pattern.compile(pattern).matcher(skeleton);
		// Only the first match is replaced; quoteReplacement keeps $ and \ in the translation
		// literal, so a text such as "$5" is not read as a group reference.
		if (matcher.find()) 
			skeleton = skeleton.replaceFirst(pattern, Matcher.quoteReplacement(text));
	}
	
	
	/**
	 * Writes the aligned skeleton to the target file as UTF-8.
	 * @param targetFile - target aligned document
	 */
	@Override
	public void writeAlignedDocument(final File targetFile) {
		try {
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
			writer.write(skeleton);
			writer.close();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private int countPlaceholders(final String skeleton) {
		int result = 0;

		Matcher matcher = patternPids.matcher(skeleton);
		for(int pos = 0; matcher.find(pos); pos = matcher.end())
			++result;

		return result;
	}

	private String getTargetText(final XliffParagraph paragraph) {

		XliffTranslatedParagraphContent content = paragraph.getTranslatedParagraphContent();
		
		List<TextHolder> holders = XliffUtils.getContentAsList(content);
		
		char quote = '"';
		
		// An extype of "SQ" rebuilds the value with single quotes; any other value, null included,
		// uses double quotes.
		if ("SQ".equals(paragraph.getExtype()))
			quote = '\'';
		
		
		StringBuffer result = new StringBuffer(String.valueOf(quote));

		writeString(result, holders, quote);
		result.append(quote);

		return result.toString();
	}

	private void writeString(final StringBuffer result, final List<TextHolder> content, final char quote) {

		int max = content.size();
		for (int i = 0; i < max; i++) {
			TextHolder holder = content.get(i);

			if (holder instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable) holder;
				// Text of x-control placeables skips JSON encoding and only has the chosen quote
				// backslash-escaped; every other holder goes through StringWriterHelper.
				if ("x-control".equals(tag.getType().getType())) {
					result.append(dontEncodeJSONString(content.get(i).getText(), quote));
					continue;
				}
			}

			result.append(encodeJSONString(content.get(i).getText(), quote));
		}
	}

	private String encodeJSONString(final String s, final char quote) {
		return StringWriterHelper.writeString(s, quote);
	}

	private String dontEncodeJSONString(final String s, final char quote) {

		StringBuffer result = new StringBuffer();

		int max = s.length();
		for (int i = 0; i < max; i++) {
			// With quote ' the control text a'b becomes a\'b, while a double quote inside it is
			// left as is.
			char ch = s.charAt(i);
			
			if (ch == quote)
				result.append('\\');
			
			result.append(ch);
		}
		
		
		return result.toString();
	}

}
