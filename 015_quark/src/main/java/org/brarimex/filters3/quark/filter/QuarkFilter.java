package org.brarimex.filters3.quark.filter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.XliffSimpleConverter;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationTypeEnum;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

/**
 * Converts a QuarkXPress export in XPress Tags (.tag) into a TXLF document for QuarkAligner.
 *
 * <p>Every line of the file is a paragraph, led by "@Style:" when a style sheet is applied; a line
 * "@Style=..." defines a style sheet and, like a line without text, stays whole in the skeleton.
 * The text of a paragraph becomes one group. Tags ("&lt;B&gt;", "&lt;\n&gt;", escaped characters
 * such as "&lt;\@&gt;") and tabs inside the text become ph placeables, one per run together with
 * the blanks between them; the skeleton keeps the runs and holds a "[%n%]" placeholder for each
 * piece of text between them (n is the group's number, from 1), which the merge fills in order.
 * Tags before the first and after the last text of a line stay in the skeleton.
 *
 * <p>The merge writes UTF-8, so a file read in another encoding gets the UTF-8 encoding tag
 * "&lt;e8&gt;" in the skeleton.
 */
public class QuarkFilter
{
	private static final String DATATYPE = "quark";

	private static final String FILTERS_VERSION = "1";

	/** ctype of the placeables that stand for tags. */
	private static final String TAG_TYPE = "x-quark-tag";

	/** Version and encoding tags, then a style sheet applied (":") or defined ("="). */
	private static final Pattern LINE_HEAD = Pattern.compile("^(\uFEFF?<v[^>]*>(?:<e\\d+>)?)?(@[^:=<]*[:=])?");

	/**
	 * Only the encoding tag right after the version tag at the very start counts. Group 1 keeps
	 * the version tag, so the rewrite can put it back in front of the new tag.
	 */
	private static final Pattern ENCODING_TAG = Pattern.compile("^(\uFEFF?<v[^>]*>)<e(\\d+)>");

	private static final Pattern LINE_END = Pattern.compile("\r\n|\r|\n");

	private Configuration configuration;

	private XliffNotificationListener listener;

	public static String getDatatype()
	{
		return DATATYPE;
	}

	public void setConfiguration(Configuration configuration)
	{
		this.configuration = configuration;
	}

	public void setListener(XliffNotificationListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Reads the tag file, saves the TXLF to targetXliffFile and returns its document.
	 *
	 * @param targetLocale may be null
	 * @param paragraphsPerPage 0 or null for no paging
	 * @throws IOException when the tag file cannot be read
	 * @throws org.brarimex.foundation3.xliff.notification.XliffNotificationException when the
	 *         listener cancels
	 */
	public XliffDocument write(String sourceFileName,
	                           File targetXliffFile,
	                           Locale sourceLocale,
	                           Locale targetLocale,
	                           Integer paragraphsPerPage) throws IOException
	{
		// This is asked before the file is read, so a cancel throws before any TXLF is saved.
		XliffNotificationUtils.interrupt(listener != null
				&& !listener.handleEvent(new XliffNotificationInfo(XliffNotificationTypeEnum.PERCENTAGE_CREATION,
						new Date().getTime())));

		String text = read(new File(sourceFileName));

		DefaultXliffBuilder builder = new DefaultXliffBuilder(sourceLocale, sourceFileName, DATATYPE);
		builder.setParagraphsPerPage(paragraphsPerPage);
		if (targetLocale != null)
			builder.setTargetLocale(targetLocale);
		builder.addFiltersVersion(FILTERS_VERSION);
		if (configuration != null)
			builder.addFiltersConfiguration(configuration, new XliffSimpleConverter());

		StringBuilder skeleton = new StringBuilder();
		int group = 0;
		Matcher end = LINE_END.matcher(text);
		int start = 0;
		while (start < text.length())
		{
			// Lines split on CRLF, CR or LF alike. For "a\r\nb" the first line is "a", with
			// lineEnd 1 and start then 3. The last line, with no break, sets start to the length
			// and ends the loop.
			int lineEnd = end.find(start) ? end.start() : text.length();
			String line = text.substring(start, lineEnd);
			start = lineEnd < text.length() ? end.end() : lineEnd;

			Matcher head = LINE_HEAD.matcher(line);
			// Every part of LINE_HEAD is optional, so find always succeeds, with end 0 when the
			// line has no head.
			head.find();
			// A style sheet definition holds no translatable text.
			if (head.group(2) != null && head.group(2).endsWith("="))
			{
				skeleton.append(line);
			}
			else
			{
				skeleton.append(line, 0, head.end());
				XliffTranslatableContentBuilder content = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
				// The group number only grows for lines with text, so the "[%n%]" numbers follow
				// the paragraphs in order without gaps.
				if (addParagraph(tokens(line.substring(head.end())), group + 1, content, skeleton))
				{
					builder.addParagraph(content.getTranslatableContent());
					group++;
				}
			}
			// This puts back the very line break that ended the line, or nothing after the last
			// line, so the merge keeps the file's own line ends.
			skeleton.append(text, lineEnd, start);
		}
		builder.addSkeleton(skeleton.toString());
		builder.save(targetXliffFile);
		return builder.getXliffDocument();
	}

	/**
	 * Adds the paragraph's text and inner tags to content and its skeleton with "[%group%]"
	 * placeholders; false, with the tokens put whole in the skeleton, when it has no text.
	 */
	private boolean addParagraph(List<String> tokens,
	                             int group,
	                             TranslatableContentBuilder content,
	                             StringBuilder skeleton)
	{
		int first = -1;
		int last = -1;
		for (int i = 0; i < tokens.size(); i++)
		{
			if (isText(tokens.get(i)))
			{
				if (first < 0)
					first = i;
				last = i;
			}
		}
		// With no text, first and last stay -1. This loop and the next then do nothing, and the
		// last one puts every token into the skeleton.
		for (int i = 0; i < first; i++)
			skeleton.append(tokens.get(i));
		// Placeable ids restart at 1 in each paragraph.
		int placeable = 1;
		StringBuilder run = new StringBuilder();
		for (int i = Math.max(first, 0); i <= last; i++)
		{
			String token = tokens.get(i);
			if (isText(token))
			{
				// A run is only flushed before text. All tags and blanks between two texts make
				// one placeable, and those after the last text never become one.
				if (run.length() > 0)
				{
					XliffPlaceableContentBuilder tag = new XliffPlaceableContentBuilder();
					tag.addText(run.toString());
					content.addPlaceable(new TypedPlaceable(PlaceableClosingType.STANDALONE,
							tag.getPlaceableContent(),
							PlaceableTypeHolder.createInstance(TAG_TYPE),
							String.valueOf(placeable++)));
					skeleton.append(run);
					run.setLength(0);
				}
				content.addText(token);
				// Every piece of text gets the same marker, and the merge tells them apart by
				// order.
				skeleton.append("[%").append(group).append("%]");
			}
			else
			{
				run.append(token);
			}
		}
		for (int i = last + 1; i < tokens.size(); i++)
			skeleton.append(tokens.get(i));
		return first >= 0;
	}

	/** A run of text holding more than blanks; tags start with "<", a tab stands alone. */
	private static boolean isText(String token)
	{
		// Blanks or a tab alone join the tag run, such as the " " between "<I>" and "<f...>".
		return !token.startsWith("<") && !token.trim().isEmpty();
	}

	/**
	 * Cuts a line into tags, tabs and runs of text. A tag runs to its "&gt;", skipping quoted
	 * values and the character after "&lt;\".
	 */
	static List<String> tokens(String line)
	{
		List<String> tokens = new ArrayList<String>();
		int i = 0;
		while (i < line.length())
		{
			int j = i + 1;
			char c = line.charAt(i);
			if (c == '<')
			{
				// After "<\" the escaped character is skipped, so in "<\>>" the first ">" does not
				// end the tag.
				if (j < line.length() && line.charAt(j) == '\\')
					j += 2;
				boolean quoted = false;
				// A ">" inside quotes, as in "<f"A>B">", does not end the tag.
				while (j < line.length() && (quoted || line.charAt(j) != '>'))
				{
					if (line.charAt(j) == '"')
						quoted = !quoted;
					j++;
				}
				// An unclosed tag runs to the end of the line.
				j = Math.min(j + 1, line.length());
			}
			else if (c != '\t')
			{
				// Text ends at the next tag or tab, which are tokens of their own.
				while (j < line.length() && line.charAt(j) != '<' && line.charAt(j) != '\t')
					j++;
			}
			tokens.add(line.substring(i, j));
			i = j;
		}
		return tokens;
	}

	/**
	 * Reads the file in the encoding its byte order mark or "&lt;eN&gt;" tag names (0 Mac Roman, 1
	 * Windows Latin 1, 2 ISO Latin 1, 9 UTF-16), else UTF-8; other than UTF-8, the tag becomes
	 * "&lt;e8&gt;".
	 */
	private static String read(File file) throws IOException
	{
		byte[] bytes = Files.readAllBytes(file.toPath());
		Charset charset = StandardCharsets.UTF_8;
		// A byte order mark of either order means UTF-16. The decoder takes the byte order from it
		// and leaves it out of the text.
		if (bytes.length > 1 && ((bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF)
				|| (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE)))
		{
			charset = StandardCharsets.UTF_16;
		}
		else
		{
			// ISO-8859-1 maps every byte to one char, so the ASCII tag can be matched before the
			// encoding is known.
			Matcher encoding = ENCODING_TAG.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
			if (encoding.find())
			{
				switch (encoding.group(2))
				{
					case "0":
						charset = Charset.forName("x-MacRoman");
						break;
					case "1":
						charset = Charset.forName("windows-1252");
						break;
					case "2":
						charset = StandardCharsets.ISO_8859_1;
						break;
					// Any other number, 8 among them, keeps UTF-8.
					default:
						break;
				}
			}
		}
		String text = new String(bytes, charset);
		// Only text read in another charset gets its tag rewritten, since the merge writes UTF-8.
		if (charset != StandardCharsets.UTF_8)
			text = ENCODING_TAG.matcher(text).replaceFirst("$1<e8>");
		return text;
	}
}
