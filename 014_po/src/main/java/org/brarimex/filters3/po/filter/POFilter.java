/*
 * Converts a gettext PO file into an XLIFF document built by DefaultXliffBuilder, along with a
 * skeleton that keeps everything not offered for translation. convertDocument guesses the encoding
 * and calls convertFile, which splits the file into blank-line-separated entries and passes each
 * one to convertLines. convertLines copies comments and keywords to the skeleton and sends each
 * msgid/msgstr pair through convertSegments, processParagraph and convertSegment, which add
 * paragraphs and leave id markers in the skeleton. Inline text is split into placeables by the
 * newline, HTML, entity and configurable-regex helpers, which share MutableInt id and reference
 * counters. setConfiguration and the locale and page setters must run before convertDocument,
 * which also sets the extractionSupport field that later steps read.
 */
package org.brarimex.filters3.po.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.po.utils.FormatHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TranslatedContent;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

/**
 * PO file Filter.
 */
public class POFilter {

	/**
	 * Datatype name given to DefaultXliffBuilder and returned by getDatatype.
	 */
	private static final String DATATYPE = "po";
	private static final String QUOTE = "\"";
	private static final String HASH = "#";
	private static final String NEWLINE = "\n";
	private static final String SPACE = " ";
	private static final String BR = "br";
	private static final String POCONTEXT = "po-context";
	/**
	 * Kept so getConfiguration can pass it to the extraction support factory in convertDocument.
	 */
	private Configuration config;
	private Locale sourceLocale;
	private Locale targetLocale;
	/**
	 * Passed unchanged to the builder; stays 0 unless setParagraphsPerPage is called.
	 */
	private int paragraphsPerPage;

	/**
	 * The value selects one of the STRATEGY_NEWLINE_* modes. Any other string is handled like
	 * "none", because convertSegment and processParagraph only test for "tag" and "break".
	 */
	public static final String KEY_NEWLINE_STRATEGY = "po.newline.strategy";
	public static final String KEY_PARSE_HTML = "filters.po.parseHTML";

	/**
	 * setConfiguration compiles both regexes with Pattern.COMMENTS, so unescaped whitespace in
	 * them is ignored and # starts a comment.
	 */
	public static final String CONFIG_INLINE_TAG_REGEX = "filters.po.inline-tag-regex";
	public static final String CONFIG_EXTERNAL_TAG_REGEX = "filters.po.external-tag-regex";
	public static final String CONFIG_FILE_SEGMENTED = "filters.po.markFileAsSegmented";

	public static final String STRATEGY_NEWLINE_NONE = "none";
	public static final String STRATEGY_NEWLINE_TAG = "tag";
	public static final String STRATEGY_NEWLINE_BREAK = "break";

	/**
	 * Matches a run of escaped line breaks as they appear in PO text (backslashes followed by r, r
	 * then n, or n, in either case), with surrounding whitespace in group 1 and group 7. For a,
	 * backslash, n, space, b, the match is backslash-n plus the space, so group 7 is the space.
	 * Runs with doubled backslashes also match, and isValidNewLine tells them apart later.
	 */
	public static final Pattern NEWLINEREGEX = Pattern.compile("(\\s*)((\\\\)+r((\\\\)+n)?|(\\\\)+n)+(\\s*)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 holds an end tag name, group 2 a start tag body (skipping comments and bodies ending
	 * in /, -- or =), group 3 is only the lookbehind, and group 4 a self-closing tag name. For <br
	 * /> the slash fails the lookbehind, so the third branch matches and group 4 is "br ".
	 */
	private static final Pattern patternHTML = Pattern.compile("</([^/>]+)>|<(?!\\!--)([^>]+)(?<!(/|--|=))>|<([^/>]+)/>",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Tag names that can form bpt/ept pairs. An unpaired start tag with one of these names becomes
	 * an isolated it placeable instead of a ph.
	 */
	private static final String[] s_paired = {
		"a", "abbr", "acronym", "article", "audio", "b", "bdo", "big", "blink", "blockquote", "body",
		"button", "canvas", "caption", "cite", "center", "code", "colgroup", "command", "datalist", "del", "dd", "details",
		"dfn", "dialog", "dir", "div", "dl", "dt", "em", "fieldset", "figure", "font", "footer", "form", "frameset",
		"h1", "h2", "h3", "h4", "h5", "h6", "head", "header", "html", "i", "ins", "kbd", "label", "legend", "li",
		"map", "mark", "menu", "menuitem", "nav", "nobr", "noframes", "noscript", "object", "ol",
		"optgroup", "option", "p", "param", "plaintext", "pre", "progress", "q","rp", "rt", "ruby", "s", "samp", "select",
		"selection", "small", "span", "style", "strike", "strong", "sub", "summary", "sup", "tbody", "table", "textarea", "td",
		"tfoot", "time", "title", "time", "th", "thead", "tt", "tr", "u", "ul", "var", "wbr", "xmp"
	};

	private static final Set<String> paired_set = new HashSet<String>(Arrays.asList(s_paired));

	/**
	 * Group 1 catches &nbsp; and &amp;nbsp;, which convertEntities types as x-nbsp. The other
	 * groups catch named, hex and decimal entities.
	 */
	private static final Pattern patternEntities = Pattern.compile("(&(amp;)?nbsp;)|(&(amp;)?[a-z]+;)|(&#x[0-9A-F]+;)|(&#[0-9]+;)",
	Pattern.CASE_INSENSITIVE);

	private String newlineStrategy = STRATEGY_NEWLINE_NONE;

	/**
	 * Set only from CONFIG_INLINE_TAG_REGEX. While it is null, no x-variable placeables are made
	 * and the pairing pass counts no ids for them.
	 */
	private Pattern internalTagPattern = null;

	/**
	 * When set, convertSegments splits each source into external and translatable pieces with it.
	 */
	private Pattern externalTagPattern = null;

	/**
	 * Turns on HTML tag and entity placeables; in convertNewlineToTag it takes precedence over
	 * internalTagPattern.
	 */
	private boolean parseHTML = false;

	/**
	 * Defaults to true, and setConfiguration also resets it to true when its key is missing.
	 */
	private boolean markFileAsSegmented = true;

	private ExtractionSupportFactory extractionSupportFactory;
	/**
	 * Created anew by each convertDocument call and read by convertSegments and processParagraph,
	 * so those paths need convertDocument to have run first.
	 */
	private ExtractionSupport extractionSupport;

	public POFilter() {
		extractionSupportFactory = new ExtractionSupportFactory();
	}

	/**
	 * Gets data type.
	 *
	 * @return
	 */
	public static final String getDatatype() {
		return DATATYPE;
	}

	/**
	 * Missing keys keep the current newline strategy and parseHTML values. An empty or missing
	 * regex leaves any pattern from an earlier call in place.
	 */
	public void setConfiguration(final Configuration config) {
		this.config = config;
		newlineStrategy = config.getString(KEY_NEWLINE_STRATEGY,
				newlineStrategy);
		parseHTML = config.getBoolean(KEY_PARSE_HTML, parseHTML);

		final String inlineTagRegexp = config.getString(CONFIG_INLINE_TAG_REGEX, null);
		if (StringUtils.isNotEmpty(inlineTagRegexp)) {
			internalTagPattern = Pattern.compile(inlineTagRegexp,
					Pattern.COMMENTS);
		}

		final String externalTagRegexp = config.getString(CONFIG_EXTERNAL_TAG_REGEX, null);
		if (StringUtils.isNotEmpty(externalTagRegexp)) {
			externalTagPattern = Pattern.compile(externalTagRegexp,
					Pattern.COMMENTS);
		}

		markFileAsSegmented = config.getBoolean(
				CONFIG_FILE_SEGMENTED, true);
	}

	public Configuration getConfiguration() {
		return config;
	}

	/**
	 * Writes next to the input, e.g. "messages.po" gives "messages.po.txlf", then disposes the
	 * returned document.
	 */
	public void convert(final String filename) {
		final XliffDocument doc = convertDocument(filename, new File(filename + ".txlf"));
		doc.dispose();
	}

	public XliffDocument convertDocument(final String fileName, final File targetFile) {
		// The builder gets the source locale, the file name and the "po" datatype, and is told it
		// cannot add formatting.
		final DefaultXliffBuilder result = new DefaultXliffBuilder(sourceLocale, fileName, DATATYPE);
		result.setParagraphsPerPage(paragraphsPerPage);
		result.setCanAddFormatting(false);

		if (targetLocale != null) {
			result.setTargetLocale(targetLocale);
		}
		// Built per call from the current locales and configuration; convertSegments and
		// processParagraph depend on this field.
		extractionSupport = extractionSupportFactory.getExtractionSupport(sourceLocale, targetLocale, getConfiguration());

		try {
			// US-ASCII is widened to ISO-8859-1, which maps every byte to a character, so bytes
			// above 127 still decode and the target encoding can hold them.
			String encoding = new CharsetPrinter().guessEncoding(new File(fileName));
			if ("US-ASCII".equals(encoding)) {
				encoding = "iso-8859-1";
			}

			result.setTargetEncoding(encoding);

			convertFile(fileName, encoding, result);
		} catch (Throwable ex) {
			// Any failure, including errors, is rethrown unchecked, so save is reached only after
			// a full conversion.
			throw new RuntimeException(ex);
		}

		result.save(targetFile);

		return result.getXliffDocument();
	}

	private void convertFile(final String fileName, final String encoding, final DefaultXliffBuilder result) throws IOException {

		// The skeleton grows across all entries and is added to the builder once, after the last
		// entry.
		final StringBuffer skeleton = new StringBuffer();
		final ArrayList<String> lines = new ArrayList<String>();
		final LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(fileName), encoding));

		try {
			for (String line; (line = reader.readLine()) != null;) {
				// Lines are trimmed, so indentation is lost in the skeleton and a line of only
				// whitespace counts as blank.
				line = line.trim();

				// A blank line ends one entry. convertLines does nothing on an empty list, so runs
				// of blank lines collapse into one.
				if (line.length() == 0) {
					convertLines(lines, skeleton, result);
					lines.clear();
				} else {

					// remove invalid XML character reference
					line = removeInvalidXmlCharacters(line);
					lines.add(line);
				}
			}
			// Handles a last entry that is not followed by a blank line.
			if (lines.size() > 0) {
				convertLines(lines, skeleton, result);
			}
			if (skeleton.length() > 0) {
				result.addSkeleton(skeleton.toString());
			}
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * For each entry, comment lines and keywords are copied to the skeleton while string values
	 * are collected. Each msgstr writes one quoted string, either a paragraph marker or the
	 * original text, after its keyword. Lines matching none of the branches, such as quoted lines
	 * not following a keyword, are not copied.
	 */
	private void convertLines(final ArrayList<String> lines, final StringBuffer skeleton, final DefaultXliffBuilder result) {
		if (lines.size() == 0) {
			return;
		}
		String context = null;
		String format = null;
		String source = null;
		String sourcePlural = null;
		String target = null;

		// True until the first msgstr[n] line is handled, so form 0 uses msgid and later forms use
		// msgid_plural.
		boolean firstMsg = true;

		for (int i = 0, max = lines.size(); i < max; i++) {
			String line = lines.get(i);

			if (StringUtils.startsWith(line, HASH)) {
				skeleton.append(line + NEWLINE);

				// Only the first #, flags line sets the format passed to FormatHelper.
				if (line.startsWith("#,") && format == null) {
					format = FormatHelper.parseFormat(line.substring(2));
				}
			} else if (line.startsWith("msgctxt")) {
				skeleton.append(line + NEWLINE);
				// Continuation lines are joined only when the value on the keyword line is empty.
				// For example, msgctxt "" followed by "a" and "b" gives context ab.
				context = removeQuotes(line.substring("msgctxt".length()).trim());

				if (context.length() == 0) {
					while (i < max - 1 && lines.get(i + 1).startsWith(QUOTE)) {
						line = lines.get(++i);
						skeleton.append(line + NEWLINE);
						context = context + removeQuotes(line);
					}
				}
			} else if (line.startsWith("msgid_plural")) {
				// Tested before msgid, because msgid is a prefix of msgid_plural.
				skeleton.append(line + NEWLINE);
				line = line.substring("msgid_plural".length()).trim();
				sourcePlural = removeQuotes(line);

				if (sourcePlural.length() == 0) {
					while (i < max - 1 && lines.get(i + 1).startsWith(QUOTE)) {
						line = lines.get(++i);
						skeleton.append(line + NEWLINE);
						sourcePlural = sourcePlural + removeQuotes(line);
					}
				}
			} else if (line.startsWith("msgid")) {
				skeleton.append(line + NEWLINE);

				// Each following line that starts with a quote is appended without its quotes. For
				// example, msgid "" then "Hello " and "world" gives source Hello world; these
				// lines also go to the skeleton.
				line = line.substring("msgid".length()).trim();
				source = removeQuotes(line);

				if ((source.length() >= 0) || isNewLine(source)) {
					while (i < max - 1 && lines.get(i + 1).startsWith(QUOTE)) {
						line = lines.get(++i);
						skeleton.append(line + NEWLINE);
						source = source + removeQuotes(line);
					}
				}
			} else if (line.startsWith("msgstr[")) {
				// Only the keyword, e.g. msgstr[1], and a space go to the skeleton. The quoted
				// value and its continuation lines are replaced by the output of convertSegments
				// or by an empty pair of quotes.
				String[] parts = line.split(SPACE);
				skeleton.append(parts[0] + SPACE);
				line = line.substring(parts[0].length()).trim();
				target = removeQuotes(line);

				while (i < max - 1 && lines.get(i + 1).startsWith(QUOTE)) {
					line = lines.get(++i);
					target = target + removeQuotes(line);
				}

				// Forms after the first use msgid_plural and fall back to msgid when it is blank.
				// When no source is usable, the form is written as "".
				if (firstMsg && StringUtils.isNotBlank(source)) {
					convertSegments(skeleton, result, source, target, format, context);
				} else if (!firstMsg && StringUtils.isNotBlank(sourcePlural)) {
					convertSegments(skeleton, result, sourcePlural, target, format, context);
				} else if (!firstMsg && StringUtils.isNotBlank(source)) {
					convertSegments(skeleton, result, source, target, format, context);
				} else {
					skeleton.append("\"\"\n");
				}

				target = null;
				firstMsg = false;
			} else if (line.startsWith("msgstr ")) {
				// This branch needs the trailing space, which also keeps msgstr[ lines out of it.
				// tempTarget keeps the original quoted lines so they can be written back
				// unchanged.
				StringBuffer tempTarget = new StringBuffer();
				skeleton.append("msgstr ");
				line = line.substring("msgstr ".length()).trim();
				target = removeQuotes(line);
				tempTarget.append(line + NEWLINE);

				while (i < max - 1 && lines.get(i + 1).startsWith(QUOTE)) {
					line = lines.get(++i);
					target = target + removeQuotes(line);
					tempTarget.append(line + NEWLINE);
				}

				// An entry with a blank msgid, such as the PO header, keeps its msgstr lines
				// verbatim in the skeleton instead of becoming a paragraph.
				if (StringUtils.isEmpty(source) || StringUtils.isBlank(source)) {
					skeleton.append(tempTarget);
				} else {
					convertSegments(skeleton, result, source, target, format, context);
					target = null;
				}
			}
		}
		// Restores the blank line that ended the entry.
		skeleton.append(NEWLINE);
	}

	/**
	 * Writes one quoted string to the skeleton. It holds either the source as it is or paragraph
	 * markers, possibly mixed with external pieces copied verbatim.
	 */
	private void convertSegments(final StringBuffer skeleton, final DefaultXliffBuilder result, final String source, final String target,
			final String format, final String context) {
		skeleton.append(QUOTE);
		// Both the raw PO string and its decoded form must pass isExtractable before any paragraph
		// is made.
		if (extractionSupport.isExtractable(source) && extractionSupport.isExtractable(FormatHelper.decodePoString(source))) {
			if (externalTagPattern != null) {
				// External matches stay in the skeleton, and only the remaining extractable pieces
				// become paragraphs; each such piece is given an empty target.
				final List<ExternalMarker> externalMarkers = markExternalContent(source);
				for (ExternalMarker marker: externalMarkers) {
					String sourceLine = marker.getContent();

					if (marker.isExternal()) {
						skeleton.append(sourceLine);
					} else {
						if (!extractionSupport.isExtractable(sourceLine)) {
							skeleton.append(sourceLine);
						} else {
							String targetLine = "";
							processParagraph(skeleton, result, sourceLine, targetLine, format, context);
						}
					}
				}
			} else {
				processParagraph(skeleton, result, source, target, format, context);
			}
		} else {
			skeleton.append(source);
		}
		skeleton.append(QUOTE);
		skeleton.append(NEWLINE);
	}

	/**
	 * The marker is the paragraph id in braces, framed by U+FFFC; for example, id 7 gives
	 * U+FFFC{7}U+FFFC.
	 */
	private void addParaToSkeleton(final StringBuffer skeleton, final XliffParagraph para) {
		skeleton.append("\uFFFC{");
		skeleton.append(para.getId());
		skeleton.append("}\uFFFC");
	}

	private void processParagraph(final StringBuffer skeleton, final DefaultXliffBuilder result, final String source, final String target, final String format,
			final String context) {
		// In break mode each escaped line becomes its own paragraph with an empty target, and the
		// skeleton keeps the newline sequences between them.
		if (STRATEGY_NEWLINE_BREAK.equals(newlineStrategy)) {
			List<String> sourceLines = splitTextByNewline(source);

			XliffParagraph para;
			for (int i = 0, max = sourceLines.size(); i < max; i++) {
				String sourceLine = sourceLines.get(i);
				String targetLine = "";

				// add non-translatable string as skeleton
				if (!extractionSupport.isExtractable(sourceLine)) {
					skeleton.append(sourceLine);
				} else {
					// it is an extractable string, but need to verify is it
					// new line or actual content
					Matcher matcher = NEWLINEREGEX.matcher(sourceLine);
					// Pieces from splitTextByNewline that hold a newline sequence match here. Only
					// valid sequences stay in the skeleton; those with doubled backslashes are
					// translated as text.
					if (matcher.find()) {
						String content = matcher.group();
						// it is not valid new line, just plain text
						if (!isValidNewLine(content.trim())) {
							// convert it as segment
							XliffParagraph para2 = convertSegment(result, sourceLine, targetLine, format, context);
							addParaToSkeleton(skeleton, para2);
						} else {
							// if it is valid new line just add it to skeleton
							skeleton.append(content);
						}
					} else {
						para = convertSegment(result, sourceLine, targetLine, format, context);
						addParaToSkeleton(skeleton, para);
					}
				}
			}
		} else {
			// The other modes send the whole source and its target to one paragraph.
			XliffParagraph para = convertSegment(result, source, target, format, context);
			addParaToSkeleton(skeleton, para);
		}
	}

	/**
	 * Convert segment text.
	 *
	 * @param result
	 * @param source
	 * @param target
	 * @param format
	 * @param context
	 */
	private XliffParagraph convertSegment(final DefaultXliffBuilder result, final String source, final String target, final String format,
			final String context) {
		// Builds the source, and the target when present, along the same mode-dependent path, then
		// adds one paragraph. The context is stored as the po-context user attribute, which is
		// null when there was no msgctxt.
		XliffTranslatableContentBuilder builder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT);

		// tagId numbers the placeables, and refId numbers the rid values that link paired and
		// isolated HTML tags; both start at 1 for each content.
		MutableInt tagId = new MutableInt(1);
		MutableInt refId = new MutableInt(1);

		// source content
		if (StringUtils.equals(STRATEGY_NEWLINE_TAG, newlineStrategy)) {
			// In tag mode each escaped newline becomes a ph placeable, and HTML or inline tags are
			// handled piece by piece inside convertNewlineToTag.
			String content = FormatHelper.convertSourceMessage(source, format, false);
			convertNewlineToTag(builder, content, tagId, refId);
			// The newline-strategy attribute is set on the builder for every paragraph, with the
			// same value each time.
			result.addUserAttribute("newline-strategy", STRATEGY_NEWLINE_TAG);
		} else if (StringUtils.equals(STRATEGY_NEWLINE_BREAK, newlineStrategy)) {
			String content = FormatHelper.convertSourceMessage(source, format, false);
			if (parseHTML) {
				convertSegmentAsHtml(builder, content, tagId, refId);
			} else if (internalTagPattern != null) {
				convertVariableToInlineTag(builder, content, tagId);
			} else {
				builder.addText(content);
			}
			result.addUserAttribute("newline-strategy", STRATEGY_NEWLINE_BREAK);
		} else {
			// Only the "none" path passes true as the last argument to FormatHelper.
			String content = FormatHelper.convertSourceMessage(source, format, true);
			if (parseHTML) {
				convertSegmentAsHtml(builder, content, tagId, refId);
			} else if (internalTagPattern != null) {
				convertVariableToInlineTag(builder, content, tagId);
			} else {
				builder.addText(content);
			}
			result.addUserAttribute("newline-strategy", STRATEGY_NEWLINE_NONE);
		}

		// context
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put(POCONTEXT, context);

		TranslatableContentBuilder.TranslatableContent sourceTranslatedContent = builder.getTranslatableContent();
		TranslatableContentBuilder.TranslatableContent targetTranslatedContent = null;

		// The counters restart so target placeables are numbered from 1 like the source, and ids
		// line up when both texts hold tags in the same order.
		tagId = new MutableInt(1);
		refId = new MutableInt(1);
		// A blank msgstr leaves the target null, so the paragraph gets source content only.
		if (StringUtils.isNotEmpty(target) && StringUtils.isNotBlank(target)) {
			builder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
			if (StringUtils.equals(STRATEGY_NEWLINE_TAG, newlineStrategy)) {
				String content = FormatHelper.convertTargetMessage(target, format, false);
				convertNewlineToTag(builder, content, tagId, refId);
			} else if (StringUtils.equals(STRATEGY_NEWLINE_BREAK, newlineStrategy)) {
				String content = FormatHelper.convertTargetMessage(target, format, false);
				if (parseHTML) {
					convertSegmentAsHtml(builder, content, tagId, refId);
				} else if (internalTagPattern != null) {
					convertVariableToInlineTag(builder, content, tagId);
				} else {
					builder.addText(content);
				}
			} else {
				String content = FormatHelper.convertTargetMessage(target, format, true);
				if (parseHTML) {
					convertSegmentAsHtml(builder, content, tagId, refId);
				} else if (internalTagPattern != null) {
					convertVariableToInlineTag(builder, content, tagId);
				} else {
					builder.addText(content);
				}
			}
			targetTranslatedContent = builder.getTranslatableContent();
		}

		List<TranslatedContent> translatedContents = new ArrayList<TranslatedContent>();
		translatedContents.add(new TranslatedContentImpl(sourceTranslatedContent, targetTranslatedContent));

		XliffParagraph para = result.addParagraph(translatedContents);

		if(markFileAsSegmented) {
			// Marks the paragraph as a single segment made of the whole source content.
			para.updateSegmentation(new TranslatableContentBuilder.TranslatableContent[]{sourceTranslatedContent});
		}

		if(targetTranslatedContent != null) {
			// The target goes into the first segment with score -1, and para.update runs after
			// that change.
			XliffSegment firstSeg = para.getSegmentsIterator().next();
			firstSeg.updateTarget(targetTranslatedContent);
			firstSeg.getTarget().updateScore(-1);

			para.update();
		}

		para.addUserAttributes(attributes);

		return para;
	}

	/**
	 * Remove leading and ending double quotes.
	 *
	 * @param s
	 * @return
	 */
	private String removeQuotes(String s) {
		// Strips at most one quote at each end. For example, "abc" with its quotes becomes abc,
		// and a line of two quotes becomes empty.
		s = StringUtils.removeStart(s, QUOTE);
		s = StringUtils.removeEnd(s, QUOTE);

		return s;
	}

	/**
	 * Convert new line strings (\r,\n,\r\n) to tags.
	 *
	 * @param builder
	 * @param text
	 * @param id
	 */
	private void convertNewlineToTag(final XliffTranslatableContentBuilder builder, final String text, final MutableInt id,
			final MutableInt refId) {
		// Text between newline matches goes through the HTML path when parseHTML is on, else the
		// inline-regex path, else plain text. Each piece is converted on its own, so HTML pairing
		// is decided within a piece. The shared id counter advances once per newline placeable.
		int start = 0;
		Matcher matcher = NEWLINEREGEX.matcher(text);
		while (matcher.find(start)) {
			if (matcher.start() > start) {
				String content = text.substring(start, matcher.start());

				if (internalTagPattern != null && !parseHTML) {
					convertVariableToInlineTag(builder, content, id);
				} else if (parseHTML) {
					convertSegmentAsHtml(builder, content, id, refId);
				} else {
					builder.addText(text.substring(start, matcher.start()));
				}
			}

			TypedPlaceable placeable = null;

			String content = matcher.group();
			String leadingSpaces = matcher.group(1);
			String trailingSpaces = matcher.group(7);
			content = content.trim();
			// Whitespace captured around the newline stays as text outside the placeable.
			if (leadingSpaces.length() > 0) {
				builder.addText(leadingSpaces);
			}
			// it is not valid new line, just plain text
			if (!isValidNewLine(content)) {
				builder.addText(FormatHelper.decodePoString(content));
				start = matcher.end();
				if (trailingSpaces.length() > 0) {
					builder.addText(trailingSpaces);
				}
				continue;
			}

			// FormatHelper.extractNewLineOnly returns two entries: the text to keep before the
			// placeable, and the newline sequence that becomes the placeable's content and display
			// text.
			ArrayList<String> newLines = FormatHelper.extractNewLineOnly(content);
			String escapedChar = newLines.get(0);

			if (escapedChar.length() > 0) {
				builder.addText(escapedChar);
			}

			content = newLines.get(1);
			placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, content,
					mapNewLineTagType(PlaceableTagName.PH, content), String.valueOf(id.intValue()));
			placeable.setDisplayText(content);
			placeable.setEquivText(SPACE);
			builder.addPlaceable(placeable);
			if (trailingSpaces.length() > 0) {
				builder.addText(trailingSpaces);
			}
			id.increment();

			start = matcher.end();
		}

		// Text after the last match is handled like the pieces between matches.
		if (start < text.length()) {
			String content = text.substring(start);

			if (internalTagPattern != null && !parseHTML) {
				convertVariableToInlineTag(builder, content, id);
			} else if (parseHTML) {
				convertSegmentAsHtml(builder, content, id, refId);
			} else {
				builder.addText(content);
			}
		}
	}

	/**
	 * generate placeable type for new line tag.
	 *
	 * @param tagName
	 * @param type
	 * @return
	 */
	private static PlaceableTypeHolder mapNewLineTagType(final PlaceableTagName tagName, String type) {
		// Input is lowercased first, so backslash-R maps like backslash-r. Backslash-r becomes
		// x-linefeed; backslash-n, two backslash-n and backslash-r backslash-n become lb; anything
		// else passes on unchanged and is then normalised for the tag name.
		if (StringUtils.isEmpty(type)) {
			type = "unknown";
		}
		type = StringUtils.lowerCase(type, java.util.Locale.ROOT);
		switch (type) {
		case "\\r":
			type = "x-linefeed";
			break;
		case "\\n":
		case "\\n\\n":
		case "\\r\\n":
			type = "lb";
			break;
		default:
			break;
		}
		return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(tagName, type));
	}

	/**
	 * Splits text by new lines.
	 *
	 * @param text
	 * @return
	 */
	private static List<String> splitTextByNewline(final String text) {

		// Cuts the text into alternating text and newline elements, and newline elements keep
		// their surrounding whitespace. index names the element the next text belongs to. When
		// index equals the list size, text starts a new element only if the list is empty or the
		// previous element is a newline; otherwise it joins the previous element. For example, a,
		// backslash-n, b gives [a, backslash-n, b], and backslash-n, a gives [backslash-n, a].
		List<String> lines = new ArrayList<String>();

		Matcher matcher = NEWLINEREGEX.matcher(text);
		int start = 0;
		int index = 0;

		while (matcher.find(start)) {
			String content = matcher.group().trim();
			if (matcher.start() > start) {
				if (lines.size() == index) {
					int prevIndex = index -  1;

					if (prevIndex < 0 || (index > 0 && isNewLine(lines.get(prevIndex)))) {
						lines.add(text.substring(start, matcher.start()));
					} else {
						StringBuilder prevStr = new StringBuilder(lines.get(prevIndex));
						prevStr.append(text.substring(start, matcher.start()));
						lines.set(prevIndex, prevStr.toString());
					}
				} else {
					// add to previous line
					StringBuilder prevStr = new StringBuilder(lines.get(index));
					prevStr.append(text.substring(start, matcher.start()));
					lines.set(index, prevStr.toString());
				}
			}

			// it is not valid new line, just plain text
			if (!isValidNewLine(content)) {
				// Don't add into above line if it is a newline
				if (lines.size() == index) {
					int prevIndex = index -  1;

					if (prevIndex < 0 || (index > 0 && isNewLine(lines.get(prevIndex)))) {
						// An escape that isValidNewLine rejects is decoded by FormatHelper and
						// kept as text, joining the neighbouring text element when there is one.
						lines.add(FormatHelper.decodePoString(matcher.group()));
					} else {
						StringBuilder prevStr = new StringBuilder(lines.get(prevIndex));
						prevStr.append(FormatHelper.decodePoString(matcher.group()));
						lines.set(prevIndex, prevStr.toString());
					}
				} else {
					StringBuilder prevStr = new StringBuilder(lines.get(index));
					prevStr.append(FormatHelper.decodePoString(matcher.group()));
					lines.set(index, prevStr.toString());
					index++;
				}
			} else {
				// add new element on list
				lines.add(matcher.group());

				// when we add new line on empty list, it does not need to create next element
				// until next text snippet
				if (lines.size() == 1) {
					// A newline that is the first element moves index just past it. Otherwise
					// index moves two places from the text element it followed.
					index++;
				} else {
					index +=2;
				}
			}

			start = matcher.end();
		}

		// Trailing text is appended to the last element unless that element is a valid newline
		// sequence or index differs from the list size; in those cases it starts a new element.
		if (start < text.length()) {
			if (lines.size() == index && index > 0) {
				StringBuilder prevStr = new StringBuilder(lines.get(--index));
				// If last content is newline, then set a new element
				if (isValidNewLine(prevStr.toString().trim())) {
					lines.add(text.substring(start));
				} else {
					prevStr.append(text.substring(start));
					lines.set(index,prevStr.toString());
				}
			} else {
				lines.add(text.substring(start));
			}
		}

		return lines;
	}

	/**
	 * Finds variable and converts to inline tag.
	 *
	 * @param builder
	 * @param line
	 * @param id
	 */
	private void convertVariableToInlineTag(final XliffTranslatableContentBuilder builder, final String line, final MutableInt id) {
		// Each match of the inline regex becomes a standalone x-variable placeable holding the
		// matched text, with a space as equivalent text and the next id. For example, with regex
		// %s, "Hi %s!" gives the text "Hi ", one placeable, and the text "!".
		int pos = 0;
		Matcher matcher = internalTagPattern.matcher(line);
		while (matcher.find(pos)) {
			if (matcher.start() > pos) {
				builder.addText(line.substring(pos, matcher.start()));
			}

			XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
			String variableName = matcher.group();
			xPlaceableBuilder.addText(variableName);
			PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();

			PlaceableTypeHolder type = PlaceableTypeHolder.createInstance("x-variable");
			TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type, String.valueOf(id.intValue()));
			tag.setEquivText(SPACE);

			builder.addPlaceable(tag);
			id.increment();

			pos = matcher.end();
		}
		if (pos < line.length()) {
			builder.addText(line.substring(pos));
		}
	}

	/**
	 * Finds HTML tags and converts them to placeables with support of nested tags.
	 *
	 * @param builder
	 * @param line
	 * @param tagId
	 * @param refId
	 */
	private void convertSegmentAsHtml(final XliffTranslatableContentBuilder builder, final String line, final MutableInt tagId, final MutableInt refId) {
		// Runs two passes over the line. htmlPairTagsHelper works on a copy of tagId and records,
		// for each id, whether that tag is paired; this pass then creates the placeables. Both
		// passes must assign ids in the same order (one per tag, entity and inline-regex match),
		// because the map is read by the current tagId and the stored Boolean is unboxed.
		Stack<Tag> tagStack = new Stack<Tag>();
		HashMap<Integer, Boolean> pairTagMap = htmlPairTagsHelper(line, new MutableInt(tagId.toInteger()));
		int pos = 0;
		Matcher matcher = patternHTML.matcher(line);

		while (matcher.find(pos)) {
			if (matcher.start() > pos) {
				convertEntities(builder, line.substring(pos, matcher.start()), tagId);
			}

			XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
			String text = matcher.group();
			xPlaceableBuilder.addText(text);
			PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();
			TypedPlaceable tag = null;

			boolean paired = true; //paired by default
			boolean formatting = false; //formatting type
			if (matcher.group(2) != null) {
				// >Start Tag<
				String tagName;
				// if it has attribute, just get tag name before first space
				if (StringUtils.contains(matcher.group(2), SPACE)) {
					tagName = StringUtils.substringBefore(matcher.group(2), SPACE).trim();
				} else {
					tagName = matcher.group(2).trim();
				}
				// Names are lowercased, so <B> and <b> share one type and one pairing.
				tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);
				paired = (boolean)pairTagMap.get(tagId.toInteger()); //is it paired
				formatting = paired_set.contains(tagName); //is it a formatting type
				// A <br> start tag becomes an lb ph and, unlike other start tags, takes no rid.
				if (StringUtils.equalsIgnoreCase(tagName, BR)) {
					//break tag => ph
					tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, mapHtmlTagType(PlaceableTagName.PH, tagName),
							String.valueOf(tagId.intValue()));
					tag.setEquivText(SPACE);
				} else {
					// The first pass only pairs names in paired_set, so a paired start tag becomes
					// bpt, an unpaired paired_set name becomes an isolated it, and any other name
					// becomes ph.
					if (!paired && !formatting) {
						//Single Non-formatting type => ph
						tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
					} else if (!paired && formatting) {
						//Single formatting type => it
						tag = new TypedPlaceable(PlaceableClosingType.OPEN, content, mapHtmlTagType(PlaceableTagName.IT, tagName), String.valueOf(tagId.intValue()));
						tag.setReferenceId(String.valueOf(refId.toInteger()));
					} else {
						//Pair type => bpt
						tag = new TypedPlaceable(PlaceableClosingType.OPEN, content, mapHtmlTagType(PlaceableTagName.BPT, tagName), String.valueOf(tagId.intValue()));
						tag.setReferenceId(String.valueOf(refId.toInteger()));
					}
					// Only paired start tags are pushed, with their rid. For <b>x<i>y</b>, <b>
					// becomes bpt id 1 rid 1, <i> an isolated it with id 2 and rid 2, and </b> an
					// ept with id 3 and rid 1.
					if (paired) {
						//push to stack
						tagStack.push(new Tag(tagName, refId.toInteger()));
					}
					// refId advances for every start tag except br, including those that become
					// ph.
					refId.increment();
				}
			} else if (matcher.group(1) != null) {
				// >End Tag<
				String tagName = matcher.group(1).trim();
				tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);
				paired = (boolean)pairTagMap.get(tagId.toInteger());
				// An end tag that the first pass left unpaired becomes a ph.
				if (!paired && !formatting) {
					//Single Non-formatting type => ph
					tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, mapHtmlTagType(PlaceableTagName.PH, tagName), String.valueOf(tagId.intValue()));
				} else if (!paired && formatting) {
					//Single formatting type => it => close
					tag = new TypedPlaceable(PlaceableClosingType.CLOSE, content, mapHtmlTagType(PlaceableTagName.IT, tagName), String.valueOf(tagId.intValue()));
				} else {
					//Pair type => ept => close
					tag = new TypedPlaceable(PlaceableClosingType.CLOSE, content, mapHtmlTagType(PlaceableTagName.EPT, tagName), String.valueOf(tagId.intValue()));
				}
				// Unpaired start tags are never pushed, so the entry popped here is the most
				// recent open paired tag.
				if (paired && !tagStack.isEmpty()) {
					//paired set AND tagstack is not empty
					Tag prevOpenedTag = tagStack.pop();
					//prev open is linked to its paired one
					tag.setReferenceId(prevOpenedTag.getIdToString());
				}
			} else {
				// >Standalone Tag /<
				String tagName = matcher.group(4).trim();
				tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);

				// standalone tag => ph
				tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, mapHtmlTagType(PlaceableTagName.PH, tagName),
						String.valueOf(tagId.intValue()));
				// Self-closing tags always become ph, whatever pairTagMap holds for them; only br
				// gets a space as equivalent text.
				if (StringUtils.equalsIgnoreCase(tagName, BR)) {
					tag.setEquivText(SPACE);
				}
			}
			// Unpaired start tags from paired_set go in as isolated placeables; everything else is
			// added normally.
			if (!paired && formatting) {
				//For single formatting tags => isolated placeable
				builder.addIsolatedPlaceable(tag);
			} else {
				builder.addPlaceable(tag);
			}
			// One increment per tag, matching the single increment htmlPairTagsHelper makes for
			// the same tag.
			tagId.increment();

			pos = matcher.end();
		}
		if (pos < line.length()) {
			convertEntities(builder, line.substring(pos), tagId);
		}
	}

	/**
	 * Finds if should be paired or single type, includes non html tag
	 * (Normal pair angle brackets <>)
	 *
	 * @param line
	 * @param id
	 * @return HashMap(Key: Int ID, Value: Boolean paired O:n, 1:y)
	 */
	private HashMap<Integer, Boolean> htmlPairTagsHelper(final String line, final MutableInt id) {
		// Each start tag is pushed and first marked unpaired. An end tag whose name is in
		// paired_set pops down to the nearest open tag of that name, marks both ids paired, and
		// discards the unmatched tags above it. Self-closing tags, entities and inline-regex
		// matches are also marked or counted, so the ids line up with convertSegmentAsHtml.
		HashMap<Integer, Boolean> pairTagMap = new HashMap<Integer, Boolean>();
		int pos = 0;
		Stack<Tag> pairTagStack = new Stack<Tag>();
		Matcher matcher = patternHTML.matcher(line);

		while (matcher.find(pos)) {
			//count entities
			if (matcher.start() > pos) {
				htmlPairEntityHelper(line.substring(pos, matcher.start()), pairTagMap, id);
			}
			if (matcher.group(2) != null) {
				// >Start Tag<
				String tagName;
				// if it has attribute, just get tag name before first space
				if (StringUtils.contains(matcher.group(2), SPACE)) {
					tagName = StringUtils.substringBefore(matcher.group(2), SPACE).trim();
				} else {
					tagName = matcher.group(2).trim();
				}
				tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);
				// push to stack
				pairTagStack.push(new Tag(tagName, id.toInteger()));
				pairTagMap.put(id.toInteger(), false);
			} else if (matcher.group(1) != null) {
				// >End Tag<
				String tagName = matcher.group(1).trim();
				tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);
				if (!pairTagStack.isEmpty()) {
					// tagstack is not empty
					// if the top of tagstack and previous not equal, then
					// put previous current item to single
					@SuppressWarnings("unchecked")
					Stack<Tag> tempStack = (Stack<Tag>) pairTagStack.clone();
					// For <b><i></b>, ids 1 and 3 become paired, while <i> is dropped from the
					// stack and stays unpaired.
					while (!pairTagStack.isEmpty() && !pairTagStack.peek().isSameTagName(tagName)) {
						pairTagStack.pop();
					}
					if (paired_set.contains(tagName) && !pairTagStack.isEmpty()) {
						// matched tagName
						Tag prevOpenedTag = pairTagStack.pop();
						// prev open is linked to its paired one
						pairTagMap.put(prevOpenedTag.getId(), true);
						pairTagMap.put(id.toInteger(), true);
					} else {
						// When no open tag of that name exists, or the name is not in paired_set,
						// the end tag stays unpaired. The stack is restored so those open tags
						// stay available for a later end tag of their own name.
						pairTagMap.put(id.toInteger(), false);
						// restore the stack as it was before popping
						pairTagStack = (Stack<Tag>) tempStack.clone();
					}
					tempStack.clear(); // done job
				} else {
					// stack is empty, just set itself as single
					pairTagMap.put(id.toInteger(), false);
				}
			} else {
				// >Standalone Tag /<
				String tagName = matcher.group(4).trim();
				tagName = StringUtils.lowerCase(tagName, java.util.Locale.ROOT);
				pairTagMap.put(id.toInteger(), false);
			}
			id.increment();

			pos = matcher.end();
		}
		if (pos < line.length()) {
			htmlPairEntityHelper(line.substring(pos), pairTagMap, id);
		}
		pairTagStack.clear();

		return pairTagMap;
	}

	/**
	 * Finds entities and convert to placeable tag helper,
	 * which is for htmlPairTagsHelper
	 *
	 * @param line
	 * @param pairTagMap
	 * @param id
	 */
	private void htmlPairEntityHelper(final String line, final HashMap<Integer, Boolean> pairTagMap, final MutableInt id) {
		// Mirrors convertEntities. Every entity takes one id marked unpaired, and the text around
		// entities advances the id once per inline-regex match when that regex is set.
		int pos = 0;
		Matcher matcher = patternEntities.matcher(line);
		// When there is no entity at all, the whole text is only counted for inline-regex matches.
		if (!matcher.find()) {
			if (internalTagPattern != null) {
				htmlPairInlineTagHelper(line, id);
			}
			return;
		}
		while (matcher.find(pos)) {
			if (matcher.start() > pos  && internalTagPattern != null) {
				htmlPairInlineTagHelper(line.substring(pos, matcher.start()), id);
			}

			pairTagMap.put(id.toInteger(), false);
			id.increment();

			pos = matcher.end();
		}

		if (pos < line.length() && internalTagPattern != null) {
			htmlPairInlineTagHelper(line.substring(pos), id);
		}
	}

	/**
	 * Inline tag helper, which is under htmlPairEntityHelper
	 *
	 * @param line
	 * @param id
	 */
	private void htmlPairInlineTagHelper(final String line, final MutableInt id) {
		// Consumes one id per inline-regex match, as convertVariableToInlineTag does.
		int pos = 0;
		Matcher matcher = internalTagPattern.matcher(line);
		while (matcher.find(pos)) {
			id.increment();
			pos = matcher.end();
		}
	}

	/**
	 * Finds entities and convert to placeable tag.
	 *
	 * @param builder
	 * @param line
	 * @param id
	 */
	private void convertEntities(final XliffTranslatableContentBuilder builder, final String line, final MutableInt id) {
		// Each entity becomes a standalone placeable holding the entity text, typed x-nbsp for
		// &nbsp; or &amp;nbsp; and x-entity otherwise. Text between entities goes through the
		// inline regex when it is set. The equivalent text is the entity unescaped once, so &amp;
		// gives & and &amp;nbsp; gives &nbsp;.
		int pos = 0;
		Matcher matcher = patternEntities.matcher(line);
		while (matcher.find(pos)) {
			if (matcher.start() > pos) {
				String content = line.substring(pos, matcher.start());
				if(internalTagPattern != null) {
					convertVariableToInlineTag(builder, content, id);
				} else {
					builder.addText(content);
				}
			}
			XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
			String text = matcher.group();
			xPlaceableBuilder.addText(text);
			PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();

			// &nbsp so place as x-nbsp otherwise x-entity
			PlaceableTypeHolder type = matcher.group(1) != null
					? PlaceableTypeHolder.createInstance("x-nbsp")
					: PlaceableTypeHolder.createInstance("x-entity");
			TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type, String.valueOf(id.intValue()));
			// decode entities and add to source content builder
			String decodedEntity = StringEscapeUtils.unescapeHtml(text);

			boolean validXmlChar = true;
			// filter invalid xml control chars
			for (int i = 0, max = decodedEntity.length(); i < max; i++) {
				char ch = decodedEntity.charAt(i);
				// Same control-character range as removeInvalidXmlCharacters. A decoded entity
				// such as &#1; keeps its placeable but gets no equiv text.
				if ((ch >= 0 && ch <= 8) || (ch >= 11 && ch <= 12) || (ch >= 14 && ch <= 31)) {
					validXmlChar = false;
					break;
				}
			}

			// set it only for all acceptable xml chars
			if (validXmlChar) {
				tag.setEquivText(decodedEntity);
			}

			builder.addPlaceable(tag);
			id.increment();

			pos = matcher.end();
		}
		if (pos < line.length()) {
			String content = line.substring(pos);
			if (internalTagPattern != null) {
				convertVariableToInlineTag(builder, content, id);
			} else {
				builder.addText(content);
			}
		}
	}

	/**
	 * Finds external tag from the line and mark them as external.
	 *
	 * @param line
	 * @return
	 */
	private List<ExternalMarker> markExternalContent(final String line) {
		// Cuts the line into ordered pieces, flagging regex matches as external; the pieces joined
		// together give the line back. For example, with regex \{x\} the line a{x}b gives a, {x}
		// (external), and b.
		List<ExternalMarker> externalMarkers = new ArrayList<ExternalMarker>();
		Matcher matcher = externalTagPattern.matcher(line);

		int pos = 0;
		while(matcher.find(pos)) {

			if(matcher.start() > pos) {
				String text = line.substring(pos, matcher.start());
				externalMarkers.add(new ExternalMarker(text, false));
			}

			String text = matcher.group();
			externalMarkers.add(new ExternalMarker(text, true));

			pos = matcher.end();
		}

		if(pos < line.length()) {
			String text = line.substring(pos);
			externalMarkers.add(new ExternalMarker(text, false));
		}

		return externalMarkers;
	}

	/**
	 * generate placeable type.
	 *
	 * @param tagName
	 * @param type
	 * @return
	 */
	private PlaceableTypeHolder mapHtmlTagType(final PlaceableTagName tagName, String type) {
		// Common formatting names map to fixed types: a to link, i or em to italic, b or strong to
		// bold, br to lb, u to underlined, and sub or sup to x-sub or x-sup. Other names go
		// through DefaultPlaceableTypes.normalizeType, and the result is then normalised for the
		// tag kind.
		if (StringUtils.isEmpty(type)) {
			type = "unknown";
		}
		type = StringUtils.lowerCase(type, java.util.Locale.ROOT);
		switch (type) {
		case "a":
			type = "link";
			break;
		case "i":
		case "em":
			type = "italic";
			break;
		case "b":
		case "strong":
			type = "bold";
			break;
		case BR:
			type = "lb";
			break;
		case "u":
			type = "underlined";
			break;
		case "sub":
			type = "x-sub";
			break;
		case "sup":
			type = "x-sup";
			break;
		default:
			type = DefaultPlaceableTypes.normalizeType(type);
			break;
		}
		return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes.normalizeTypeForTagType(tagName, type));
	}

	/**
	 * Validates new line tags: every character at an even position
	 * must be a backslash followed by another character.
	 *
	 * @param s
	 *
	 * @return boolean
	 *
	 */
	static boolean isValidNewLine(final String s) {
		// Odd-length strings fail because the last backslash has no partner. For example,
		// backslash-n passes, two backslashes then n fails at position 2, and an empty string
		// passes.
		char ch;
		for (int i = 0, max = s.length(); i < max; i++, i++) {
			ch = s.charAt(i);

			if (ch != '\\' || i >= max - 1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks whether the trimmed string is exactly one of the
	 * escaped new line sequences.
	 *
	 * This method validates:
	 * \n => valid
	 * \\n => invalid
	 * \n\n => valid
	 * \r => valid
	 * \r\n => valid
	 *
	 * @param s
	 *
	 * @return boolean
	 *
	 */
	private static boolean isNewLine(final String s) {
		// splitTextByNewline uses this to test whether the previous element is a newline; a run of
		// three or more escaped newlines does not count.
		if (s.length() == 0 || s == null) {
			return false;
		}
		String trimStr = s.trim();

		return StringUtils.equals(trimStr, "\\n")
				|| StringUtils.equals(trimStr, "\\n\\n")
				|| StringUtils.equals(trimStr, "\\r")
				|| StringUtils.equals(trimStr, "\\r\\n");
	}

	/**
	 * Remove invalid XML control characters.
	 * Valid characters are:
	 * #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
	 *
	 * @param s
	 *
	 * @return String
	 */
	private static String removeInvalidXmlCharacters(final String s) {
		// Drops code points 0-8, 11-12 and 14-31 and keeps tab, line feed and carriage return. For
		// example, a, U+0001, b gives ab.
		if (s.length() == 0 || s == null) {
			return s;
		}
		StringBuilder modifiedContent = new StringBuilder();

		for(int i = 0, max = s.length(); i < max; i++) {
			char ch = s.charAt(i);

			if ((ch >= 0 && ch <= 8) || (ch >= 11 && ch <= 12) || (ch >= 14 && ch <= 31)) {
				continue;
			}

			modifiedContent.append(ch);
		}

		return modifiedContent.toString();
	}

	/**
	 * One piece of a source string from markExternalContent; external pieces are copied to the
	 * skeleton untranslated.
	 */
	private static class ExternalMarker {
		String content;
		boolean isExternal;

		public ExternalMarker(String content, boolean isExternal) {
			this.content = content;
			this.isExternal = isExternal;
		}

		public String getContent() {
			return content;
		}

		public boolean isExternal() {
			return isExternal;
		}
	}

	/**
	 * An open tag on a pairing stack. In htmlPairTagsHelper id is the tag id, but in
	 * convertSegmentAsHtml it is the rid.
	 */
	private static class Tag {
		private String tagName;
		private int id;

		public Tag(String tagName, int id) {
			this.tagName = tagName;
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public boolean isSameTagName(String newTagName) {
			return StringUtils.equals(tagName, newTagName);
		}

		public String getIdToString() {
			return String.valueOf(id);
		}
	}

	/**
	 * Must be set before convertDocument, which passes it to the builder and to the extraction
	 * support factory.
	 */
	public void setSourceLocale(final Locale locale) {
		sourceLocale = locale;
	}

	/**
	 * A null target locale leaves the builder's target locale unset.
	 */
	public void setTargetLocale(final Locale locale) {
		targetLocale = locale;
	}

	public void setParagraphsPerPage(final int paraPerPage) {
		paragraphsPerPage = paraPerPage;
	}

	// Translated content implementation
	private class TranslatedContentImpl implements TranslatedContent {

		/**
		 * The source and target pair handed to addParagraph. The target is null when msgstr was
		 * blank, which isEmptyTargetContent reports.
		 */
		private TranslatableContentBuilder.TranslatableContent _sourceContent;
		private TranslatableContentBuilder.TranslatableContent _targetContent;

		private TranslatedContentImpl(TranslatableContentBuilder.TranslatableContent sourceContent,
				TranslatableContentBuilder.TranslatableContent targetContent) {
			this._sourceContent = sourceContent;
			this._targetContent = targetContent;
		}

		public TranslatableContentBuilder.TranslatableContent getSourceContent() {
			return _sourceContent;
		}

		public TranslatableContentBuilder.TranslatableContent getTargetContent() {
			return _targetContent;
		}

		/**
		 * Fixed at -1, the same score set on the segment target in convertSegment.
		 */
		public int getTmScore() {
			return -1;
		}

		public boolean isEmptySourceContent() {
			return _sourceContent == null;
		}

		public boolean isEmptyTargetContent() {
			return _targetContent == null;
		}
	}
}
