/*
 * Writes a translated JSON file from an XLIFF document. align first runs Unmerge on the document,
 * then walks the skeleton text: the parts between paragraph markers go through
 * JSONCodec.encodeSkeleton, and each marker is replaced by that paragraph's translated content.
 * Paragraphs that Unmerge reports as updated are taken from it instead of from the document. The
 * unmerge and codec fields are set during align, so the writing helpers depend on align having run
 * first.
 */
package org.brarimex.filters3.json.merge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.codec.CodesetChecker;
import org.brarimex.foundation3.codeset.CodesetMapper;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;

public class JSONMerger
{
	public static final String[] s_validTypes =
	new String[] { "json", "x-json" };
	private Configuration configuration;
	private XliffNotificationListener listener;
	private JSONCodec codec;
	private Unmerge unmerge;

	public void align(XliffDocument document, File targetFile) throws IOException
	{
		this.unmerge = new Unmerge();
		this.unmerge.unmergeXliffDocument(document);

		writeAlignedDocument(document, targetFile);
	}

	private void writeAlignedDocument(XliffDocument document, File file) throws IOException
	{

		String encoding = document.getTargetEncoding();
		if (StringUtils.isBlank(encoding))
		{
			encoding = "UTF8";
		}

		// Only the presence of the "escaped-solidus" user attribute counts, not its value; when it
		// is present, "/" in translated text is written as "\/".
		boolean isEscapedSolidus = document.getUserAttributes().containsKey("escaped-solidus");
		this.codec = new JSONCodec(new CodesetChecker(encoding));
		this.codec.setIsEscapedSolidus(isEscapedSolidus);

		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
		try
		{
			String skeleton = XliffUtils.getSkeleton(document);
			// A missing skeleton produces an empty file.
			if (skeleton == null)
			{
				writer.write("");
				return;
			}
			// A leading BOM in the skeleton is written out only for Java Unicode encodings;
			// otherwise it is dropped.
			if (skeleton.length() > 0 && skeleton.charAt(0) == '\ufeff')
			{
				if (CodesetMapper.isJavaUnicodeEncoding(encoding))
				{
					writer.write(0xfeff);
				}
				skeleton = skeleton.substring(1);
			}
			Matcher matcher = XliffConstants.re_skeletonPids.matcher(skeleton);
			int pos = 0;
			// Each match splits the skeleton: the text before it is skeleton-encoded, group 1
			// gives the paragraph id, and pos moves past the match, so the tail after the last
			// match is written last.
			while (matcher.find(pos))
			{
				String text = skeleton.substring(pos, matcher.start());
				writer.write(encodeSkeleton(text));
				String pid = matcher.group(1);

				// A pid with no matching paragraph makes getId throw NullPointerException.
				XliffParagraph paragraph = document.getParagraphById(pid);
				String id = paragraph.getId();

				if (this.unmerge.isUpdated(id))
					paragraph = this.unmerge.getUpdatedParagraph(id);

				writeParagraph(writer, paragraph);

				pos = matcher.end();
			}
			writer.write(encodeSkeleton(skeleton.substring(pos)));
		} finally
		{
			IOUtils.closeQuietly(writer);
		}

	}

	private void writeParagraph(Writer writer, XliffParagraph paragraph) throws IOException
	{

		XliffTranslatedParagraphContent content =
				paragraph.getTranslatedParagraphContent();
		List<TextHolder> holders = XliffUtils.getContentAsList(content);

		// An extype of "SQ" means a single-quoted string, so only ' is escaped in it; any other
		// extype uses double quotes.
		char quote = "SQ".equals(paragraph.getExtype()) ? '\'' : '"';

		writeString(writer, holders, quote);
	}

	private void writeString(Writer writer, List<TextHolder> content, char quote) throws IOException
	{
		int max = content.size();
		for (int i = 0; i < max; i++)
		{
			TextHolder holder = content.get(i);
			if (holder instanceof TypedPlaceable) {
				TypedPlaceable tag = (TypedPlaceable) holder;

				String tagType = tag.getType().getType();

				// x-control placeables bypass JSONCodec, so backslashes and control characters in
				// them pass through unchanged.
				if ("x-control".equals(tagType))
				{
					writer.write(dontEncodeJSONString(content.get(i).getText(), quote));
					continue;
				}
			}

			writer.write(encodeJSONString(content.get(i).getText(), quote));
		}
	}

	private String encodeJSONString(String s, char quote)
	{
		return this.codec.encode(s, quote);
	}

	// Control content is written as is, only the enclosing quote char is escaped
	private String dontEncodeJSONString(String s, char quote)
	{
		StringBuffer result = new StringBuffer();
		int max = s.length();
		for (int i = 0; i < max; i++)
		{
			char ch = s.charAt(i);
			// With quote '"', the text a"b becomes a\"b; a backslash already in front of the quote
			// is not doubled.
			if (ch == quote)
			{
				result.append('\\');
			}
			result.append(ch);
		}
		return result.toString();
	}

	private String encodeSkeleton(String s)
	{
		return codec.encodeSkeleton(s);
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration(Configuration configuration)
	{
		this.configuration = configuration;
	}

	public void setListener(XliffNotificationListener listener)
	{
		this.listener = listener;
	}

}
