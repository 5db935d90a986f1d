/*
 * Converts sentence-segmented TXML files into XLIFF documents built with DefaultXliffBuilder,
 * keeping the original file text as the skeleton. convertDocument checks the root element and the
 * locales, then passes each translatable element to convertParagraph and convertSegment. There,
 * source and target markup becomes text plus standalone placeables, and segment flags become the
 * target state, the state qualifier and the edit status. Reviews, comments and revisions are
 * attached to each segment, and then tools, phases and the original word count go into the header
 * before the document is saved a second time. The phase fields hold per-document state shared by
 * convertRevisions and getNextPhaseName, so they must be reset before each document, as the public
 * entry points do.
 */
package org.brarimex.filters3.txml.filter;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.UTC;
import org.brarimex.foundation3.encoding.CharsetPrinter;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.qamodel.QAModel;
import org.brarimex.foundation3.qamodel.QAModelHelper;
import org.brarimex.foundation3.txml.ElementNames;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.model.EditorOptions;
import org.brarimex.foundation3.xliff.model.XliffAltTranslation;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffHeader;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffReview;
import org.brarimex.foundation3.xliff.model.XliffSegInfoAttributeHelper;
import org.brarimex.foundation3.xliff.model.XliffSegInfoEnum;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNoteType;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationTypeEnum;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlParser;

public class TxmlConverter {

	/**
	 * Data type name passed to the builder and returned by getDatatype.
	 */
	private static final String DATATYPE = "txml";

	/**
	 * Tag types that isBR treats as a line break whatever their content.
	 */
	private static final String[] DEFAULT_BREAKTYPES = { "break", "br", "lb",
			"pb", "x-break", "x-br" };

	/**
	 * Tag types that count as a break only when their trimmed text matches
	 * NONDEFAULT_BREAK_CONTENT.
	 */
	private static final String[] NONDEFAULT_BREAKTYPES = { "content",
			"x-content" };

	/**
	 * Matches text that contains an opening or closing br or linefeed tag, with br in any letter
	 * case. The tag may be written with raw angle brackets or escaped once or twice, may be
	 * self-closing, and may have any text around it.
	 */
	private static final Pattern NONDEFAULT_BREAK_CONTENT = Pattern
			.compile("^.*?(&(amp;)?lt;|<)/?([Bb][Rr]|linefeed)/?(&(amp;)?gt;|>).*$");

	/**
	 * Base for generated phase names; getNextPhaseName appends "-" and a number, for example
	 * "pd-1".
	 */
	private String PHASENAMEBASE = "pd";

	/**
	 * Timestamp used when registering a generated phase; set again at the start of each conversion
	 * run.
	 */
	private Date now;

	/**
	 * Set to the phase base name when any revision had no phase name; convertDocument registers it
	 * in the header after all segments are converted.
	 */
	private String phaseToRegister = null;

	/**
	 * Cached result of getNextPhaseName, so every revision without a phase name in one document
	 * gets the same generated name.
	 */
	private String phaseToUse = null;

	/**
	 * Raw phase-group attribute of the current TXML root, read by getNextPhaseName and
	 * registerAllToolsAndPhases.
	 */
	private String phasesXml = null;

	private String toolsXml = null;

	private XliffNotificationListener xliffListener;

	private ProcessStatusListener listener;

	private Configuration configuration;

	private Locale projectSrcLocale;

	private Locale projectTrgLocale;

	/**
	 * Passed to the builder as paragraphs per page; zero unless set.
	 */
	private int paraPerPage = 0;

	private boolean verbose;

	public static final String getDatatype() {
		return DATATYPE;
	}

	/**
	 * Converts each file in order and writes the result next to the source with ".txlf" appended,
	 * so "a.txml" becomes "a.txml.txlf". Phase state is cleared before each file because the
	 * String overload of convertDocument does not clear it. Each result is disposed right after
	 * saving, and an exception from one file stops the remaining files.
	 */
	public void convert(List<String> fileNames) {
		now = new Date();

		for (String sourceFile : fileNames) {
			if (verbose)
				speak("Converting " + sourceFile);
			phaseToUse = null;
			phaseToRegister = null;
			toolsXml = null;
			phasesXml = null;
			XliffDocument doc = convertDocument(sourceFile, new File(
					sourceFile + ".txlf"));
			doc.dispose();
		}
		speak("Done.");
	}

	/**
	 * Clears per-document phase state and takes a fresh timestamp before delegating, so values
	 * from an earlier document cannot carry over into this one.
	 */
	public XliffDocument convertDocument(File sourceFile, File targetFile) {
		now = new Date();
		phaseToUse = null;
		phaseToRegister = null;
		toolsXml = null;
		phasesXml = null;
		return convertDocument(sourceFile.getAbsolutePath(), targetFile);
	}

	/**
	 * Callers must reset phase state first, as the other entry points do. Throws RuntimeException
	 * when the file cannot be parsed, the root is not txml, the locales differ from the project
	 * locales, or the file is not sentence-segmented.
	 */
	public XliffDocument convertDocument(String fileName, File targetFile) {
		Document txml;
		try {
			txml = XmlParser.parseXmlFile(fileName);
		} catch (Throwable ex) {
			throw new RuntimeException(
					"TXML file `" + fileName + "' is invalid.", ex);
		}
		Element root = txml.getRootElement();

		if (!root.getName().equals("txml"))
			throw new RuntimeException(
					"File `" + fileName + "' is not TXML, root is "
							+ root.getName() + ".");

		String sourceLocale = root.attributeValue("locale");
		String targetLocale = root.attributeValue("targetlocale");
		Locale srcLocale = Locale.makeLocale(sourceLocale);
		// A missing targetlocale attribute falls back to the project target locale, which may
		// itself be null.
		Locale trgLocale = targetLocale == null ? projectTrgLocale : Locale
				.makeLocale(targetLocale);

		// Project locales are checked only when set; a null project locale accepts any locale in
		// the file.
		if (projectSrcLocale != null && !projectSrcLocale.equals(srcLocale))
			throw new RuntimeException("TXML source locale " + srcLocale
					+ " does not match project locale " + projectSrcLocale + ".");

		if (projectTrgLocale != null && !projectTrgLocale.equals(trgLocale))
			throw new RuntimeException("TXML target locale " + trgLocale
					+ " does not match project locale " + projectTrgLocale + ".");

		// A missing segtype defaults to "paragraph", so a file without the attribute is rejected
		// as unsegmented.
		String segType = root.attributeValue("segtype", "paragraph");

		if (!"sentence".equals(segType))
			throw new RuntimeException(
					"TXML file `" + fileName + "' is not segmented.");

		// Kept in fields because convertRevisions, through getNextPhaseName, needs the phase list
		// while segments are still being converted.
		phasesXml = root.attributeValue("phase-group");
		toolsXml = root.attributeValue("tool-group");

		DefaultXliffBuilder result = new DefaultXliffBuilder(srcLocale,
				fileName, DATATYPE);
		result.setParagraphsPerPage(getParaPerPage());

		result.setOutForReview("true".equals(root.attributeValue("outforreview",
				null)));

		EditorOptions editorOptions = EditorOptions.readFromAttribute(root
				.attributeValue("editoroptions"));
		if (editorOptions == null)
			editorOptions = new EditorOptions();
		// Whatever the file's editor options say, adding formatting, merging and source editing
		// are switched off, which matches the one-segment paragraphs built in convertSegment.
		editorOptions.setCanAddFormatting(false);
		editorOptions.setCanMerge(false);
		editorOptions.setCanEditSource(false);
		result.setEditorOptions(editorOptions);

		QAModel qaModel = QAModelHelper.getObjectFromXML(root
				.attributeValue("qamodel"));
		if (qaModel != null)
			result.setQaModel(qaModel);

		if (trgLocale != null)
			result.setTargetLocale(trgLocale);

		Map<String, String> customFileAttributes = getCustomHeaderAttributes(root);
		result.addUserAttributes(customFileAttributes);
		// The whole original file is stored as the skeleton, decoded with the guessed encoding. A
		// leading byte order mark is removed so the skeleton starts with the markup itself.
		try {
			File temp = new File(fileName);
			String encoding = new CharsetPrinter().guessEncoding(temp);
			String skeleton = FileUtils.readFileToString(temp, encoding);
			if (skeleton.startsWith("\uFEFF"))
				skeleton = skeleton.substring(1);
			result.addSkeleton(skeleton);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}

		List<Element> translatables = root.elements("translatable");
		int max = translatables.size();
		// Progress rises from 0 in steps of 100/max, so four translatables report 0, 25, 50 and
		// 75; 100 is never reported here. With no translatables the loop body never runs, so there
		// is no division by zero.
		for (int i = 0; i < max; i++) {
			speakXliff(100 * i / max);
			convertParagraph(result, translatables.get(i));
		}
		// The builder output is saved first. The header changes below are made on the resulting
		// document and written by the second save at the end.
		result.save(targetFile);

		XliffDocument xliffDoc = result.getXliffDocument();

		// Check if tools and phasenames are in the tool-group / phase-group
		// attributes
		// If there is such, register all tools and phases in the XLF file
		// header.
		registerAllToolsAndPhases(xliffDoc, toolsXml, phasesXml);

		// Set only when some revision had no phase name; registers the base name with the
		// conversion timestamp.
		if (StringUtils.isNotBlank(phaseToRegister))
			PhaseHelper.registerPhase(xliffDoc, phaseToRegister, now);

		// Set the original word count
		String wordCount = root.attributeValue("wordcount");
		// A wordcount that is not an integer is ignored and leaves the document count unchanged.
		if (StringUtils.isNotBlank(wordCount))
			try {
				int temp = Integer.parseInt(wordCount);
				xliffDoc.setWordCount(temp);
			} catch (NumberFormatException ex) {
			}

		xliffDoc.save();
		return xliffDoc;
	}

	/**
	 * Each segment of the translatable becomes its own XLIFF paragraph, and every one of them gets
	 * the translatable's maxlen, wordcount and custom attributes. normalize merges adjacent text
	 * nodes before the content is read. A maxlen or wordcount that is not a number throws
	 * NumberFormatException.
	 */
	private void convertParagraph(DefaultXliffBuilder builder,
			Element paragraph) {
		paragraph.normalize();
		List<Element> segments = paragraph.elements("segment");
		int maxlen = Integer.parseInt(paragraph.attributeValue("maxlen", "-1"));
		int wordCount = Integer.parseInt(paragraph.attributeValue("wordcount",
				"-1"));

		// get user extension attributes
		Map<String, String> userAttributes = getCustomParagraphAttributes(paragraph);

		for (Element segment : segments)
			convertSegment(builder, segment, maxlen, wordCount, userAttributes);
	}

	/**
	 * Builds a one-segment paragraph from a TXML segment and adds it to the builder. The target is
	 * optional; without it the score stays -1 and no state, qualifier or leveraged status is set.
	 */
	private void convertSegment(DefaultXliffBuilder builder, Element segment,
			int maxlen, int wordCount, Map<String, String> userAttributes) {
		Element source = segment.element("source");
		Element target = segment.element("target");

		XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
				TranslatableContentType.SEGMENT);
		convertSegmentContent(contentBuilder, source.content());

		XliffParagraph para = XliffParagraph.createEmptyXliffParagraph();
		// A content array with one entry yields exactly one segment, and that is the only segment
		// used below.
		para.updateSegmentation(new TranslatableContent[] { contentBuilder
				.getTranslatableContent() });

		XliffSegment firstSeg = para.getSegmentsIterator().next();
		XliffSource firstSource = firstSeg.getSource();
		firstSource.getSegInfo().setSegInfoAttributes(getSegInfos(source));

		// Target
		int score = -1;
		int segmentWordCount = Integer.parseInt(segment.attributeValue(
				"wordcount", "-1"));
		boolean isGolden = false;
		boolean isSecondary = false;
		boolean isLocked = Boolean.parseBoolean(segment.attributeValue(
				"locked", "false"));
		boolean isMT = Boolean.parseBoolean(segment.attributeValue("gtmt",
				"false"));
		boolean isModified = Boolean.parseBoolean(segment.attributeValue(
				"modified", "false"));
		boolean autopropagated = Boolean.parseBoolean(segment.attributeValue(
				"autoprop", "false"));
		boolean isUnconfirmed = Boolean.parseBoolean(segment.attributeValue(
				"unconfirmed", "false"));
		boolean isRepetition = Boolean.parseBoolean(segment.attributeValue(
				"repetition", "false"));

		if (target != null) {
			contentBuilder = new XliffTranslatableContentBuilder(
					TranslatableContentType.SEGMENT);
			convertSegmentContent(contentBuilder, target.content());
			firstSeg.updateTarget(contentBuilder.getTranslatableContent());
			XliffTarget firstTarget = firstSeg.getTarget();
			Map<String, String> segInfos = getSegInfos(target);
			// The phase name is taken out of the seginfo map and stored through updatePhaseName
			// instead of as a plain seginfo attribute.
			String phaseName = segInfos.remove(XliffSegInfoEnum.PHASENAME
					.getName());
			firstTarget.getSegInfo().setSegInfoAttributes(segInfos);
			firstTarget.updatePhaseName(phaseName);
			isGolden = Boolean.parseBoolean(target.attributeValue("golden",
					"false"));
			isSecondary = Boolean.parseBoolean(target.attributeValue(
					"secondary", "false"));
			score = Integer.parseInt(target.attributeValue("score", "-1"));
			firstTarget.updateScore(score);
			firstTarget.updateSecondaryTmMatch(isSecondary);
			// FINAL needs all three conditions: score 100, golden and not unconfirmed. For
			// example, a golden target with score 100 that is unconfirmed gets TRANSLATED.
			if (score == 100 && isGolden && !isUnconfirmed)
				firstTarget.updateState(XliffTargetStateEnum.FINAL);
			else
				firstTarget.updateState(XliffTargetStateEnum.TRANSLATED);
		}

		firstSeg.setUnconfirmed(isUnconfirmed);
		firstSeg.updateRepetition(isRepetition);

		// Later calls override earlier ones. The qualifier comes from golden, then exact (score
		// 100), fuzzy (above 0) or no match (0), and MT replaces it afterwards. The edit status is
		// then overridden by autoprop and last by modified. For example, a golden, MT, modified
		// segment ends with qualifier MT_SUGGESTION and status MODIFIED. A score of -1 without
		// golden or MT sets no qualifier.
		if (target != null) {
			if (isGolden) {
				firstSeg.getTarget().updateStateQualifier(
						XliffTargetStateQualifierEnum.GOLDEN_MATCH);
				firstSeg.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
			} else if (score == 100) {
				firstSeg.getTarget().updateStateQualifier(
						XliffTargetStateQualifierEnum.EXACT_MATCH);
				firstSeg.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
			} else if (score > 0) {
				firstSeg.getTarget().updateStateQualifier(
						XliffTargetStateQualifierEnum.FUZZY_MATCH);
				firstSeg.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
			} else if (score == 0) {
				firstSeg.getTarget().updateStateQualifier(
						XliffTargetStateQualifierEnum.NO_MATCH);
				firstSeg.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
			}

			if (isMT) {
				firstSeg.getTarget().updateStateQualifier(
						XliffTargetStateQualifierEnum.MT_SUGGESTION);
				firstSeg.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
			}
		}

		if (autopropagated)
			firstSeg.setEditStatus(XliffSegmentEditStatus.AUTO_PROPAGATED);

		if (isModified)
			firstSeg.setEditStatus(XliffSegmentEditStatus.MODIFIED);

		convertSegmentReview(segment, firstSeg);
		convertNotes(segment, firstSeg);
		convertRevisions(segment, firstSeg);

		// The segment word count is used when positive, otherwise the translatable's count; when
		// neither is positive no count is set.
		firstSeg.updateLocked(isLocked);
		if (segmentWordCount > 0)
			firstSeg.setWordCount(segmentWordCount);
		else if (wordCount > 0)
			firstSeg.setWordCount(wordCount);

		if (maxlen > 0)
			para.setMaxlen(maxlen);
		para.setCanMerge(false);

		// Custom attributes of the translatable are added first, then the segment's own.
		para.addUserAttributes(userAttributes);
		para.addUserAttributes(getCustomSegmentAttributes(segment));

		builder.addParagraph(para);
	}

	/**
	 * Collects root attributes not listed in ElementNames.predefinedTxmlAttributes, in document
	 * order, so they are carried as user attributes on the XLIFF file.
	 */
	private Map<String, String> getCustomHeaderAttributes(Element root) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		List<Attribute> attrs = root.attributes();
		int max = attrs.size();
		for (int i = 0; i < max; i++) {
			Attribute attr = attrs.get(i);
			if (!ArrayUtils.contains(ElementNames.predefinedTxmlAttributes,
					attr.getName()))
				result.put(attr.getName(), attr.getValue());
		}
		return result;

	}

	/**
	 * Same filtering for translatable elements, against the predefined translatable attribute
	 * names.
	 */
	private Map<String, String> getCustomParagraphAttributes(Element paragraph) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		List<Attribute> attrs = paragraph.attributes();
		int max = attrs.size();
		for (int i = 0; i < max; i++) {
			Attribute attr = attrs.get(i);
			if (!ArrayUtils.contains(
					ElementNames.predefinedTranslatableAttributes,
					attr.getName()))
				result.put(attr.getName(), attr.getValue());
		}
		return result;
	}

	/**
	 * Same filtering for segment elements, against the predefined segment attribute names.
	 */
	private Map<String, String> getCustomSegmentAttributes(Element segment) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		List<Attribute> attrs = segment.attributes();
		int max = attrs.size();
		for (int i = 0; i < max; i++) {
			Attribute attr = attrs.get(i);
			if (!ArrayUtils.contains(ElementNames.predefinedSegmentAttributes,
					attr.getName()))
				result.put(attr.getName(), attr.getValue());
		}
		return result;
	}

	/**
	 * Reads the seginfo attribute into a map and fills gaps from plain TXML attributes. A
	 * timestamp already present is rewritten in the no-separator UTC form when it parses either
	 * with or without separators; if neither parse works it is kept as it is. creationid supplies
	 * the user name, and creationdate the timestamp, only when seginfo lacks them, and that
	 * creationdate is copied without conversion.
	 */
	private Map<String, String> getSegInfos(Element elem) {
		XliffSegInfoAttributeHelper helper = new XliffSegInfoAttributeHelper(
				elem.attributeValue("seginfo"));
		Map<String, String> result = helper.getSegInfoAttributes();
		// TIMESTAMP getting
		String timestamp = result.get(XliffSegInfoEnum.TIMESTAMP.getName());
		if (StringUtils.isNotBlank(timestamp)) {
			Date date = UTC.parseNoSeparators(timestamp);
			if (date == null)
				date = UTC.parseNoTimezone(timestamp);
			if (date != null)
				result.put(XliffSegInfoEnum.TIMESTAMP.getName(),
						UTC.valueOfNoSeparators(date));
		}
		// USERNAME
		if (result.get(XliffSegInfoEnum.USERNAME.getName()) == null) {
			String username = elem.attributeValue("creationid");
			if (StringUtils.isNotBlank(username))
				result.put(XliffSegInfoEnum.USERNAME.getName(), username);
		}
		if (result.get(XliffSegInfoEnum.TIMESTAMP.getName()) == null) {
			String creationdate = elem.attributeValue("creationdate");
			if (StringUtils.isNotBlank(creationdate))
				result.put(XliffSegInfoEnum.TIMESTAMP.getName(), creationdate);
		}
		return result;
	}

	/**
	 * Text nodes become text, and empty ones are skipped. Every element becomes a standalone
	 * placeable: its content comes from convertTagContent, its type is mapped from the type
	 * attribute, and it carries the x attribute. Other node types, such as XML comments, are
	 * dropped.
	 */
	private void convertSegmentContent(XliffTranslatableContentBuilder builder,
			List<Node> content) {
		for (Node node : content) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				if (StringUtils.isNotEmpty(node.getText()))
					builder.addText(node.getText());
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element tag = (Element) node;
				XliffPlaceableContentBuilder tagBuilder = convertTagContent(tag
						.content());
				TypedPlaceable placeable = new TypedPlaceable(
						PlaceableClosingType.STANDALONE,
						tagBuilder.getPlaceableContent(), mapTxmlTagType(tag
								.attributeValue("type")), tag
								.attributeValue("x"));
				// A break gets a single space as equivalent text, so the words on either side of a
				// line break stay apart when placeables are read as text.
				if (TxmlConverter.isBR(tag))
					placeable.setEquivText(" ");
				builder.addPlaceable(placeable);
			}
		}
	}

	/**
	 * Text is copied as it is, empty text included; nested elements are added as sub elements by
	 * subId, datatype and type.
	 */
	private XliffPlaceableContentBuilder convertTagContent(List<Node> content) {
		XliffPlaceableContentBuilder result = new XliffPlaceableContentBuilder();
		for (Node node : content) {
			if (node.getNodeType() == Node.TEXT_NODE)
				result.addText(node.getText());
			else if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element sub = (Element) node;
				result.addSubElement(sub.attributeValue("subId"),
						sub.attributeValue("datatype"),
						sub.attributeValue("type"), null);
			}
		}
		return result;
	}

	/**
	 * Only the first review child is read. Its comment, if any, becomes the review note with type
	 * important, question or, by default, translation. Grades map each grade name to its score,
	 * and a later duplicate name replaces an earlier one. Phase and tool details are set after
	 * addSegmentReview, on the review that call created.
	 */
	private void convertSegmentReview(Element segment, XliffSegment xliffSegment) {
		Element reviewElement = segment.element("review");
		if (reviewElement == null)
			return;
		String reviewFrom = reviewElement.attributeValue("creationid");
		Date reviewTimestamp = UTC.parseNoSeparators(reviewElement
				.attributeValue("creationdate"));
		String note = null;
		String noteFrom = null;
		Date noteTimestamp = null;
		XliffSegmentNoteType noteType = XliffSegmentNoteType.TRANSLATION;
		Element comment = reviewElement.element("comment");
		if (comment != null) {
			note = comment.getText();
			noteFrom = comment.attributeValue("creationid");
			noteTimestamp = UTC.parseNoSeparators(comment
					.attributeValue("creationdate"));
			String type = comment.attributeValue("type");
			if ("important".equals(type))
				noteType = XliffSegmentNoteType.IMPORTANT;
			else if ("question".equals(type))
				noteType = XliffSegmentNoteType.QUESTION;
		}
		HashMap<String, String> gradesMap = new HashMap<String, String>();
		Element gradesElement = reviewElement.element("grades");
		if (gradesElement != null) {
			List<Element> grades = gradesElement.elements("grade");
			int max = grades.size();
			for (int i = 0; i < max; i++) {
				Element grade = grades.get(i);
				gradesMap.put(grade.attributeValue("grade"),
						grade.attributeValue("score"));
			}
		}

		xliffSegment.addSegmentReview(reviewFrom, reviewTimestamp, gradesMap,
				noteFrom, noteTimestamp, noteType, note);

		String phaseName = reviewElement.attributeValue("phase-name");
		String toolName = reviewElement.attributeValue("tool-name");
		String toolVersion = reviewElement.attributeValue("tool-version");

		XliffReview xliffReview = xliffSegment.getSegmentReview();
		xliffReview.setPhaseName(phaseName);
		xliffReview.setToolName(toolName);
		xliffReview.setToolVersion(toolVersion);
	}

	/**
	 * Builds a standalone review for a revision the same way convertSegmentReview does, and
	 * returns null when the revision has no review element.
	 */
	private XliffReview convertReview(Element reviewElement) {
		if (reviewElement == null)
			return null;
		String reviewFrom = reviewElement.attributeValue("creationid");
		String reviewDateString = reviewElement.attributeValue("creationdate");
		Date reviewTimestamp = UTC.parseNoSeparators(reviewDateString);
		String phaseName = reviewElement.attributeValue("phase-name");
		String toolName = reviewElement.attributeValue("tool-name");
		String toolVersion = reviewElement.attributeValue("tool-version");
		Element comment = reviewElement.element("comment");
		XliffSegmentNoteType noteType = XliffSegmentNoteType.TRANSLATION;
		XliffReview xliffReview = new XliffReview(reviewFrom, reviewTimestamp);
		xliffReview.setPhaseName(phaseName);
		xliffReview.setToolName(toolName);
		xliffReview.setToolVersion(toolVersion);
		if (comment != null) {
			String type = comment.attributeValue("type");
			if ("important".equals(type))
				noteType = XliffSegmentNoteType.IMPORTANT;
			else if ("question".equals(type))
				noteType = XliffSegmentNoteType.QUESTION;
			String note = comment.getText();
			String noteFrom = comment.attributeValue("creationid");
			Date noteTimestamp = UTC.parseNoSeparators(comment
					.attributeValue("creationdate"));
			xliffReview.addNote(noteFrom, noteTimestamp, noteType, note);
		}
		HashMap<String, String> gradesMap = new HashMap<String, String>();
		Element gradesElement = reviewElement.element("grades");
		if (gradesElement != null) {
			List<Element> grades = gradesElement.elements("grade");
			int max = grades.size();
			for (int i = 0; i < max; i++) {
				Element grade = grades.get(i);
				gradesMap.put(grade.attributeValue("grade"),
						grade.attributeValue("score"));
			}
		}
		xliffReview.addGrades(gradesMap);
		return xliffReview;

	}

	/**
	 * Each comment inside the comments element becomes a segment note; any type other than
	 * question or important becomes a translation note.
	 */
	private void convertNotes(Element segment, XliffSegment xliffSegment) {
		Element commentsElement = segment.element("comments");
		if (commentsElement == null)
			return;
		List<Element> comments = commentsElement.elements("comment");
		int max = comments.size();
		for (int i = 0; i < max; i++) {
			Element comment = comments.get(i);
			String from = comment.attributeValue("creationid");
			String type = comment.attributeValue("type");
			String note = comment.getText();
			Date timestamp = UTC.parseNoSeparators(comment
					.attributeValue("creationdate"));
			XliffSegmentNoteType noteType = XliffSegmentNoteType.TRANSLATION;
			if ("question".equals(type))
				noteType = XliffSegmentNoteType.QUESTION;
			else if ("important".equals(type))
				noteType = XliffSegmentNoteType.IMPORTANT;
			xliffSegment.addSegmentNote(from, timestamp, noteType, note);
		}
	}

	/**
	 * Each revision becomes an alternative translation on the segment. When its seginfo has no
	 * phase name, getNextPhaseName supplies a generated one and phaseToRegister is set, so
	 * convertDocument later registers the base phase. A missing target is replaced by an empty
	 * target element, so the revision always gets target content. A score that is not an integer
	 * is ignored.
	 */
	private void convertRevisions(Element segment, XliffSegment xliffSegment) {
		Element revisionsElement = segment.element("revisions");
		if (revisionsElement == null)
			return;
		List<Element> revisions = revisionsElement.elements("revision");
		int max = revisions.size();
		for (int i = 0; i < max; i++) {
			Element revision = revisions.get(i);
			String username = revision.attributeValue("creationid");
			Date timestamp = UTC.parseNoSeparators(revision
					.attributeValue("creationdate"));
			XliffSegInfoAttributeHelper helper = new XliffSegInfoAttributeHelper(
					revision.attributeValue("seginfo"));
			String revisionPhaseName = helper
					.getSegInfoAttribute(XliffSegInfoEnum.PHASENAME.getName());
			if (revisionPhaseName == null) {
				// In this case, generate the phase-name
				phaseToRegister = this.PHASENAMEBASE;
				revisionPhaseName = getNextPhaseName(this.PHASENAMEBASE);
			}
			Element sourceRev = revision.element("source");
			Element targetRev = revision.element("target");
			if (targetRev == null)
				targetRev = DocumentHelper.createElement("target");
			TranslatableContent sourceContent = null;
			TranslatableContent targetContent = null;
			if (sourceRev != null) {
				XliffTranslatableContentBuilder srcBuilder = new XliffTranslatableContentBuilder(
						TranslatableContentType.SEGMENT);
				convertSegmentContent(srcBuilder, sourceRev.content());
				sourceContent = srcBuilder.getTranslatableContent();
			}
			if (targetRev != null) {
				XliffTranslatableContentBuilder trgBuilder = new XliffTranslatableContentBuilder(
						TranslatableContentType.SEGMENT);
				convertSegmentContent(trgBuilder, targetRev.content());
				targetContent = trgBuilder.getTranslatableContent();
			}
			if (sourceContent != null && targetContent == null) {
				// use an empty target content when only the source is present
				XliffTranslatableContentBuilder trgBuilder = new XliffTranslatableContentBuilder(
						TranslatableContentType.SEGMENT);
				targetContent = trgBuilder.getTranslatableContent();
			}

			// Revisions that have a review use the overload that attaches it; the others use the
			// overload without it.
			XliffReview review = convertReview(revision.element("review"));
			XliffAltTranslation xliffRev;
			if (review != null)
				xliffRev = xliffSegment.addSegmentRevision(username, timestamp,
						sourceContent, targetContent, revisionPhaseName,
						review);
			else
				xliffRev = xliffSegment.addSegmentRevision(username, timestamp,
						sourceContent, targetContent, revisionPhaseName);

			if (sourceRev != null) {
				XliffSource xliffSource = xliffRev.getSource();
				xliffSource.getSegInfo().setSegInfoAttributes(
						getSegInfos(sourceRev));
			}
			// As for the segment target, the phase name is moved out of the seginfo map into
			// updatePhaseName.
			if (targetRev != null) {
				XliffTarget xliffTarget = xliffRev.getTarget();
				Map<String, String> segInfos = getSegInfos(targetRev);
				String phaseName = segInfos.remove(XliffSegInfoEnum.PHASENAME
						.getName());
				xliffTarget.getSegInfo().setSegInfoAttributes(segInfos);
				xliffTarget.updatePhaseName(phaseName);
				String temp = targetRev.attributeValue("score");
				if (StringUtils.isNotBlank(temp))
					try {
						xliffRev.setScore(Integer.parseInt(temp));
					} catch (Throwable ex) {
					}
			}
		}
	}

	/**
	 * Does nothing unless both tool-group and phase-group are non-blank. Each tool element adds a
	 * tool by id, name and version. Each phase element adds a phase with its details and a date,
	 * parsed first with a timezone and then without one; the date may end up null.
	 */
	private void registerAllToolsAndPhases(XliffDocument xliffDoc,
			String toolsXml, String phasesXml) {
		if (StringUtils.isBlank(toolsXml) || StringUtils.isBlank(phasesXml))
			return; // need both to do it.
		XliffHeader header = xliffDoc.getHeader();
		Element toolsElem = XmlParser.parseXml(toolsXml).getRootElement();
		List<Element> tools = toolsElem.elements("tool");
		int max = tools.size();
		for (int i = 0; i < max; i++) {
			Element tool = tools.get(i);
			header.addTool(tool.attributeValue("tool-id"),
					tool.attributeValue("tool-name"),
					tool.attributeValue("tool-version"));
		}

		Element phasesElem = XmlParser.parseXml(phasesXml).getRootElement();
		List<Element> phases = phasesElem.elements("phase");
		int max1 = phases.size();
		for (int i = 0; i < max1; i++) {
			Element phase = phases.get(i);
			Date date = UTC.parse(phase.attributeValue("date"));
			if (date == null)
				date = UTC.parseNoTimezone(phase.attributeValue("date"));
			header.addPhase(phase.attributeValue("phase-name"),
					phase.attributeValue("process-name"),
					phase.attributeValue("company-name"),
					phase.attributeValue("contact-name"),
					phase.attributeValue("contact-email"),
					phase.attributeValue("contact-phone"),
					phase.attributeValue("tool-id"),
					phase.attributeValue("job-id"), date);
		}
	}

	/**
	 * Returns the cached name if one was already chosen for this document. Otherwise it takes the
	 * number after the highest existing basename-N phase in phase-group and adds one: phases pd-1
	 * and pd-3 give "pd-4", while no match or a blank phase-group gives "pd-1". A suffix that is
	 * not an integer makes parseInt throw NumberFormatException.
	 */
	private String getNextPhaseName(String basename) {
		if (phaseToUse != null)
			return phaseToUse;

		if (StringUtils.isBlank(this.phasesXml)) {
			phaseToUse = basename + "-1";
			return phaseToUse;
		}
		// Find the highest existing number for this base name and use the
		// next one.
		int nextNum = -1;
		Element phasesElem = XmlParser.parseXml(this.phasesXml)
				.getRootElement();
		List<Element> phases = phasesElem.elements("phase");
		int max = phases.size();
		for (int i = 0; i < max; i++) {
			Element phase = phases.get(i);
			String name = phase.attributeValue("phase-name");
			if (name.startsWith(basename + "-")) {
				String num = name.substring(basename.length() + 1);
				nextNum = Math.max(nextNum, Integer.parseInt(num));
			}
		}
		if (nextNum == -1)
			phaseToUse = basename + "-1";
		else {
			nextNum++;
			phaseToUse = basename + "-" + nextNum;
		}
		return phaseToUse;
	}

	/**
	 * An empty or missing type is treated as "unknown" before it is normalized as a PH tag type.
	 */
	private final PlaceableTypeHolder mapTxmlTagType(String type) {
		if (StringUtils.isEmpty(type))
			type = "unknown";

		return PlaceableTypeHolder.createInstance(DefaultPlaceableTypes
				.normalizeTypeForTagType(PlaceableTagName.PH, type));
	}

	/**
	 * A tag of a break type always counts as a break. Content types count only when the trimmed
	 * text looks like a br or linefeed tag, raw or escaped once or twice, for example
	 * "&lt;br/&gt;".
	 */
	public static boolean isBR(Element node) {
		String type = node.attributeValue("type");
		if (ArrayUtils.contains(DEFAULT_BREAKTYPES, type))
			return true;
		else if (ArrayUtils.contains(NONDEFAULT_BREAKTYPES, type)) {
			String text = node.getTextTrim();
			return NONDEFAULT_BREAK_CONTENT.matcher(text).matches();
		} else
			return false;
	}

	/**
	 * Does nothing when there is no listener. Any exception thrown by the listener is turned into
	 * UserAbortException, which stops the conversion.
	 */
	private void speak(String message) {
		if (listener == null)
			return;
		try {
			listener.listen(0, 0, message);
		} catch (Throwable ignore) {
			throw new UserAbortException();
		}
	}

	/**
	 * Reports creation progress with the current time; a handler that returns false aborts the
	 * conversion with UserAbortException.
	 */
	private void speakXliff(int percentage) {
		if (xliffListener == null)
			return;
		boolean ret = xliffListener.handleEvent(new XliffNotificationInfo(
				XliffNotificationTypeEnum.PERCENTAGE_CREATION, new Date()
						.getTime(), percentage));
		if (!ret)
			throw new UserAbortException();
	}

	/**
	 * Returns defaultStr when str is null, empty or only whitespace.
	 */
	public static String defaultIfBlank(String str, String defaultStr) {
		return StringUtils.isBlank(str) ? defaultStr : str;
	}

	public ProcessStatusListener getListener() {
		return listener;
	}

	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	public void setXliffNotificationListener(
			XliffNotificationListener xliffNotificationListener) {
		this.xliffListener = xliffNotificationListener;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public int getParaPerPage() {
		return paraPerPage;
	}

	public void setParaPerPage(int paraPerPage) {
		this.paraPerPage = paraPerPage;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setProjectSrcLocale(Locale projectSrcLocale) {
		this.projectSrcLocale = projectSrcLocale;
	}

	public void setProjectTrgLocale(Locale projectTrgLocale) {
		this.projectTrgLocale = projectTrgLocale;
	}

}
