/*
 * Converts XLIFF 1.x documents into DefaultXliffBuilder paragraphs, which convert saves as a
 * ".txlf" file beside each input. convertDocument parses a file and may rewrite it with
 * SubRelocator. It checks the root, namespace and locales, then picks a datatype ("sdlxliff",
 * "mqxliff", "mxliff" or "xliff") from the extension, which switches on tool-specific score, state
 * and formatting branches. Each trans-unit's source and target are walked into text and
 * TypedPlaceable tags. tagMap, tagRefMap, a placeholder queue and MutableInt counters keep target
 * tag ids aligned with the source ones. Per-document state lives in fields, and setConfiguration
 * must run before any conversion.
 */
package org.brarimex.filters3.xliff.filter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.Text;
import org.brarimex.filters3.xliff.Messages;
import org.brarimex.filters3.xliff.common.ElementUtils;
import org.brarimex.filters3.xliff.utils.FilterUtils;
import org.brarimex.filters3.xliff.utils.FormatHelper;
import org.brarimex.filters3.xliff.utils.XliffFilterConfigurationConverter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.placeables.DefaultPlaceableTypes;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTagName;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.placeables.TranslatedContent;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentEditStatus;
import org.brarimex.foundation3.xliff.model.XliffSegmentNoteType;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateEnum;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.xml.sax.SAXException;

/**
 * Fields such as datatype, hasSubs, now, contextMap and the skipped-unit lists are overwritten at
 * the start of each document or file, so one instance converts one document at a time and the
 * fields describe the document most recently started.
 */
public class XliffConverter {

	/**
	 * Returned by the static getDatatype and used as the datatype whenever the file extension
	 * matches none of the three tool-specific types below.
	 */
	private static final String DATATYPE = "xliff";

	// xliff types
	private static final String SDLXLIFF_TYPE = "sdlxliff";

	private static final String MQXLIFF_TYPE = "mqxliff";

	private static final String MXLIFF_TYPE = "mxliff";

	// namespaces
	public static final String NS_XLIFF10 = "urn:oasis:names:tc:xliff:document:1.0";

	public static final String NS_XLIFF11 = "urn:oasis:names:tc:xliff:document:1.1";

	public static final String NS_XLIFF12 = "urn:oasis:names:tc:xliff:document:1.2";

	public static final String NS_XLIFF20 = "urn:oasis:names:tc:xliff:document:2.0";

	public static final String NS_SDLXLIFF = "http://sdl.com/FileTypes/SdlXliff/1.0";

	public static final String NS_MEMOQXLIFF = "MQXliff";

	// common names from the xliff spec
	private static final String FILE = XliffTag.FILE.tag();

	private static final String ROOT = XliffTag.ROOT.tag();

	private static final String SOURCE = XliffTag.SOURCE.tag();

	private static final String SEGSOURCE = XliffTag.SEGMENTED_SOURCE.tag();

	private static final String TARGET = XliffTag.TARGET.tag();

	// common names from the placeables w/o persistency of tag props
	private static final String BPT = PlaceableTagName.BPT.tagName();
	private static final String EPT = PlaceableTagName.EPT.tagName();
	private static final String PH = PlaceableTagName.PH.tagName();
	private static final String IT = PlaceableTagName.IT.tagName();
	private static final String BX = PlaceableTagName.BX.tagName();
	private static final String EX = PlaceableTagName.EX.tagName();
	private static final String X = PlaceableTagName.X.tagName();

	/**
	 * The paired-code tags; when the extract-paired-as-isolated rule is on, extractAsIsolatedTag
	 * routes these four to the it handlers, which mark the placeable isolated and derive OPEN or
	 * CLOSE from the tag name.
	 */
	private static final Set<String> ISOLATED_TAGS = new HashSet<>(Set.of(BPT, BX, EPT, EX));

	// some extra bits
	private static final String G = "g";

	private static final String MRK = "mrk";

	private static final String MTYPE = "mtype";

	// common xliff attributes
	private static final String CTYPE = XliffAttribute.CTYPE.attribute();

	private static final String REF = "ref";

	private static final String ID = XliffAttribute.ID_ATTRIBUTE.attribute();

	private static final String POS = XliffAttribute.POS.attribute();

	private static final String RID = XliffAttribute.REFERENCE_ID.attribute();

	private static final String STATE = XliffAttribute.STATE.attribute();

	private static final String STATE_QUALIFIER = XliffAttribute.STATE_QUALIFIER.attribute();

	/**
	 * maxwidth is applied as a paragraph maximum length only when size-unit equals CHAR; other
	 * units are ignored in updateMaxWidth.
	 */
	private static final String MAX_WIDTH = "maxwidth";

	private static final String SIZE_UNIT = "size-unit";

	private static final String FROM = "from";

	private static final String UNKNOWN = "unknown";

	private static final String PERCENT = "percent";

	/**
	 * Trans-unit attributes read only for the "mxliff" datatype: score is a fraction scaled by
	 * 100, confirmed is a numeric state code, level-edited a boolean and trans-origin marks
	 * machine translation.
	 */
	private static final String MS_SCORE = "score";

	private static final String MS_CONFIRMED = "confirmed";

	private static final String TRANS_ORIGIN = "trans-origin";

	private static final String MS_LEVEL_EDITED = "level-edited";

	private static final String CHAR = "char";

	private static final String OPEN = "open";

	private static final String CLOSE = "close";

	private static final String SPACE = " ";

	private static final String BR = "br";

	/**
	 * Used to turn a rule path that begins with "//" into ".//", so
	 * handleTransUnitAttributesWithPaths searches below the trans-unit's parent instead of from
	 * the document root.
	 */
	private static final String FORWARD_SLASHES = "//";

	private static final String DOT = ".";

	private static final String DASH = "-";

	/**
	 * Placeable types for entities and line breaks; X_UNKNOWN is the fallback type for formatting
	 * matches outside the "mxliff" marker set.
	 */
	private static final String X_NBSP = "x-nbsp";

	private static final String X_ENTITY = "x-entity";

	private static final String X_LINEFEED = "x-linefeed";

	private static final String X_UNKNOWN = "x-unknown";

	// translation origin
	private static final String MT_TRANS_ORIGIN = "mt";

	// memsource-specific formatting tag
	private static final String BOLD = "bold";
	/**
	 * Brace-and-angle formatting markers recognised only for the "mxliff" datatype;
	 * getTypeForFormatting maps each open/close pair to one type name, and
	 * getPlaceableForFormatting turns opens into OPEN and closes into CLOSE placeables.
	 */
	private static final String MEMSOURCE_BOLD_OPEN_TAG = "{b>";
	private static final String MEMSOURCE_BOLD_CLOSE_TAG = "<b}";

	private static final String ITALICS = "italic";
	private static final String MEMSOURCE_ITALICS_OPEN_TAG = "{i>";
	private static final String MEMSOURCE_ITALICS_CLOSE_TAG = "<i}";

	private static final String UNDERLINE = "underlined";
	private static final String MEMSOURCE_UNDERLINE_OPEN_TAG = "{u>";
	private static final String MEMSOURCE_UNDERLINE_CLOSE_TAG = "<u}";

	private static final String SUPERSCRIPT = "x-sup";
	private static final String MEMSOURCE_SUPERSCRIPT_OPEN_TAG = "{^>";
	private static final String MEMSOURCE_SUPERSCRIPT_CLOSE_TAG = "<^}";

	private static final String SUBSCRIPT = "x-sub";
	private static final String MEMSOURCE_SUBSCRIPT_OPEN_TAG = "{_>";
	private static final String MEMSOURCE_SUBSCRIPT_CLOSE_TAG = "<_}";

	// private members
	private ProcessStatusListener listener;

	/**
	 * Must be set before convertDocument, which writes the "extracted-subsegments" property into
	 * it; a null value there raises an exception that is reported as the file being invalid.
	 */
	private Configuration configuration;

	/**
	 * Holds the configured extraction rules and also per-unit working state (extracted attribute
	 * maps and the used flag of each attribute rule) that convertTransUnit resets after each unit.
	 */
	private ExtractionRules extractionRules = new ExtractionRules();

	/**
	 * When non-null, validateLocales requires the document's locale to equal it; projectTrgLocale
	 * also stands in when the file element has no target-language attribute.
	 */
	private Locale projectSrcLocale;

	private Locale projectTrgLocale;

	/**
	 * Zero means no paging: getCurrentParagraphPosition then uses the builder's paragraph count
	 * directly.
	 */
	private int paraPerPage = 0;

	private boolean verbose;

	/**
	 * Set once per document and used as the timestamp of every note created by handleNotes for
	 * that document.
	 */
	private Date now;

	private boolean debug = false;

	/**
	 * Chosen per document from the file extension and consulted by every tool-specific branch,
	 * including the score, state, context and formatting-marker handling.
	 */
	private String datatype = null;

	/**
	 * When true, convert skips a file whose ".txlf" output exists and whose ".errors" file does
	 * not, treating it as already converted.
	 */
	private boolean ignoreSuccessfulConversion = false;

	/**
	 * Set by handleHeaderAttributes when the header's tool element carries a particular tool-id;
	 * handleTargetContent then applies mapWordbeeTargetAttributes to each target.
	 */
	private boolean isWordbeeXliff = false;

	/**
	 * True when SubChecker found sub elements and SubRelocator rewrote the document; drives the
	 * builder skeleton and the "extracted-subsegments" configuration property.
	 */
	private boolean hasSubs;

	private boolean skipInvalidUnits;

	/**
	 * Parallel to skippedReason: entry i of that list holds the exception message for the
	 * trans-unit at index i here. Both lists are created only when skipping invalid units is
	 * enabled.
	 */
	private List<Element> skippedUnits;

	private List<String> skippedReason;

	/**
	 * One entry per trans-unit child of each group, in group order, holding that group's context
	 * elements or null; handleContextAttributes indexes it by paragraph position minus one, so it
	 * lines up only while every unit yields exactly one paragraph.
	 */
	private List<List<Element>> contextMap = new ArrayList<>();

	/**
	 * Group 1 matches a comment with no dash inside, group 2 an opening tag (not starting with
	 * "/"), group 3 a closing tag and group 4 a self-closing tag; the HTML handlers branch on
	 * whichever group is non-null. For "<b>x</b>", "<b>" sets group 2 with "b" and "</b>" sets
	 * group 3 with "b".
	 */
	private static final Pattern patternHTML = Pattern.compile("(<!--[^-]*-->)|<(?!/)([^>]+)>|</([^/>]+)>|<([^/>]+)/>",
			Pattern.CASE_INSENSITIVE);

	/**
	 * The nbsp alternatives come first, so "&nbsp;" and "&amp;nbsp;" match as group 1 and become
	 * X_NBSP; any other named, hex or decimal reference such as "&copy;" or "&#169;" falls to a
	 * later group and becomes X_ENTITY.
	 */
	private static final Pattern patternEntities = Pattern.compile(
			"(&(amp;)?nbsp;)|(&(amp;)?[a-z]+;)|(&#x[0-9A-F]+;)|(&#[0-9]+;)", Pattern.CASE_INSENSITIVE);

	/**
	 * Returns the constant default type, not the datatype field chosen for the last converted
	 * document.
	 */
	public static final String getDatatype() {
		return DATATYPE;
	}

	public XliffConverter() {
		super();
	}

	/**
	 * For each name, writes name + ".txlf" on success and appends stack traces to name + ".errors"
	 * on failure; one failing file does not stop the remaining ones.
	 */
	public void convert(List<String> fileNames) {
		for (String fileName : fileNames) {
			// Missing inputs are reported and skipped before any output file is touched.
			if (!new File(fileName).exists()) {
				speak("File " + fileName + " does not exist, skipping.");
				continue;
			}
			String txlfFileName = fileName + ".txlf";
			String errorsFile = fileName + ".errors";

			// Re-read per file, and the skipped-unit lists are recreated, so reports do not carry
			// over from the previous file.
			skipInvalidUnits = extractionRules.isSkipInvalidUnit();
			if (skipInvalidUnits) {
				skippedUnits = new ArrayList<Element>();
				skippedReason = new ArrayList<String>();
			}

			// Resume mode: an existing output without an errors file counts as a finished earlier
			// run.
			if (ignoreSuccessfulConversion && new File(txlfFileName).exists() && !new File(errorsFile).exists()) {
				continue; // it's already converted
			}
			// Old outputs are removed first because logerror appends to the errors file; without
			// this, a stale errors file would make a now-successful file look failed.
			new File(txlfFileName).delete();
			new File(errorsFile).delete();
			if (verbose)
				speak("Converting " + fileName);

			try {
				DefaultXliffBuilder builder = convertDocument(fileName);
				if (builder == null) {
					continue;
				}
				File txlf = new File(fileName + ".txlf");
				builder.save(txlf);
			} catch (Throwable ex) {
				logerror(ex, errorsFile);
			}

			// Each skipped unit is printed as XML followed by the exception message recorded for
			// it at the same index.
			if (skipInvalidUnits && skippedUnits.size() > 0) {
				speak("\u00a0");
				speak("Translation units were skipped during conversion of " + fileName + ".");
				speak("\u00a0");

				for (int i = 0; i < skippedUnits.size(); i++) {
					if (i == 0) {
						speak("\u00a0");
					} else {
						speak("--------------------------------");
					}

					speak(skippedUnits.get(i).asXML());
					speak("\u00a0");

					speak(skippedReason.get(i));
					speak("\u00a0");
				}
			}

			// File.length returns 0 for a file that does not exist, so this reports only when
			// logerror actually wrote something.
			if (new File(errorsFile).length() > 0) {
				speak("Errors encountered during conversion of " + fileName + ".");
				speak("Check " + errorsFile + ".");
			}
		}
		speak("Done.");
	}

	/**
	 * Converts the source and saves to the given target path, regardless of the source file name;
	 * exceptions from convertDocument propagate to the caller.
	 */
	public void convertDocument(File sourceFile, File targetFile) {
		DefaultXliffBuilder builder = convertDocument(sourceFile.getAbsolutePath());
		builder.save(targetFile);
	}

	// convertFile
	public DefaultXliffBuilder convertDocument(String fileName) {
		if (verbose)
			speak("Parsing " + fileName);
		Document xliff = null;
		try {
			xliff = XmlParser.parseXmlFile(fileName);

			hasSubs = false;
			// SubChecker first decides whether the file has sub elements; only then is the raw
			// text re-read as UTF-8 and replaced by SubRelocator's rewritten document. Failures in
			// this block are only reported, and conversion goes on with the document as first
			// parsed.
			if (extractionRules.isExtractSub()) {
				try {
					SubChecker checker = new SubChecker();
					hasSubs = checker.checkSub(fileName);

					if (hasSubs) {
						File original = new File(fileName);
						String originalSkeleton = FileUtils.readFileToString(original, StandardCharsets.UTF_8);

						SubRelocator relocator = new SubRelocator();
						xliff = relocator.extractSubFromContent(originalSkeleton);
					}
				} catch (ParserConfigurationException | SAXException | IOException | DocumentException e) {
					speak(String.format(Messages.getString("XLIFFFilter.5"), fileName));
				}
			}
			configuration.setProperty("extracted-subsegments", String.valueOf(hasSubs));
		} catch (Throwable ex) {
			// Every parse or setup failure is rethrown with the file name; only the cause's
			// message is carried into the new exception.
			String message = "file `" + fileName + "' is invalid: " + ex.getMessage();
			throw new RuntimeException(message);
		}
		Element root = xliff.getRootElement();
		// Only the local root name is compared here; namespace checking follows separately so
		// XLIFF 2.0 gets its own message.
		if (!root.getName().equals(ROOT)) {
			String message = "File `" + fileName + "' is not XLIFF, root element is " + root.getName();
			throw new RuntimeException(message);
		}

		validateXliffNamespaces(root, fileName);

		now = new Date();
		// Only the first file element supplies the locales and the file-level path rules, while
		// trans-units are later collected from the whole document.
		Element file = root.element(FILE);
		String sourceLocale = file.attributeValue(XliffAttribute.SOURCE_LOCALE.attribute());
		String targetLocale = file.attributeValue(XliffAttribute.TARGET_LOCALE.attribute());

		Locale srcLocale = Locale.makeLocale(sourceLocale);
		// A missing target-language falls back to the project target locale, which may itself be
		// null; setXliffBuilderConfiguration then leaves the builder's target locale unset.
		Locale trgLocale = (targetLocale == null ? projectTrgLocale : Locale.makeLocale(targetLocale));
		validateLocales(srcLocale, trgLocale);

		// Must precede the builder construction because the builder is created with the datatype,
		// and it may also add internal-tag rules that the formatting passes use.
		setXliffDataType(fileName);

		DefaultXliffBuilder result = new DefaultXliffBuilder(srcLocale, fileName, datatype);
		// The skeleton is serialized here, before convertTransUnit detaches each converted unit,
		// so it still holds the full relocated document.
		if (hasSubs) {
			result.addSkeleton(xliff.asXML());
		}
		setXliffBuilderConfiguration(result, trgLocale);

		// File-level path rules run before the header pass; a rule marked used there is skipped by
		// handleHeaderAttributesWithPaths, so each rule is applied by the first pass whose path it
		// fits.
		handleFileAttributesWithPaths(file);
		// name()='header' matches a header element anywhere that has no namespace prefix in its
		// name; null is handled by both header methods.
		Element header = (Element) root.selectSingleNode("//*[name()='header']");
		handleHeaderAttributes(header);

		List<Element> groups = (List<Element>) (List<?>) root.selectNodes("//*[name()='group']");

		getContextAttributes(groups);
		handleHeaderAttributesWithPaths(header);

		convertTransUnits(result, root, fileName);

		return result;
	}

	/**
	 * Builds contextMap only for "mxliff". For groups A (two trans-units, with a context-group)
	 * and B (one trans-unit, none), the map becomes [A contexts, A contexts, null], and paragraphs
	 * 1 to 3 pick their entries by position.
	 */
	private void getContextAttributes(List<Element> groups) {
		if (!StringUtils.equals(MXLIFF_TYPE, datatype)) {
			return; // since only needed for memsource xliff
		}

		contextMap = new ArrayList<List<Element>>();

		for (Element group : groups) {
			Element contextGroup = group.element("context-group");
			if (contextGroup == null) {
				for (int i = 0; i < group.elements("trans-unit").size(); i++) {
					contextMap.add(null);
				}
			} else {
				List<Element> contexts = contextGroup.elements("context");

				for (int i = 0; i < group.elements("trans-unit").size(); i++) {
					contextMap.add(contexts);
				}
			}
		}
	}

	/**
	 * Blank or missing namespace URIs are accepted, which lets namespace-less XLIFF through; any
	 * other URI outside the three 1.x values ends conversion with an exception.
	 */
	private void validateXliffNamespaces(Element root, String fileName) {
		Namespace xliffNamespace = root.getNamespace();
		String nsURI = (xliffNamespace != null ? xliffNamespace.getText() : null);
		
		// only XLIFF 1.x namespaces (or none) are accepted
        if (StringUtils.isNotBlank(nsURI) 
                && !NS_XLIFF10.equals(nsURI) 
                && !NS_XLIFF11.equals(nsURI) 
                && !NS_XLIFF12.equals(nsURI))
        {
            // ok, now we have to decide if this is XLIFF 2.0 or a total junk.
            String message;
            // The 2.0 namespace is told apart only to choose a different message; both branches
            // throw.
            if (NS_XLIFF20.equals(nsURI))
            {
                message = String.format(Messages.getString("XLIFFFilter.0"), fileName);
            }
            else
            {
                message = String.format(Messages.getString("XLIFFFilter.1"), fileName);
            }
            throw new RuntimeException(message);
        }
	}

	/**
	 * A null project locale disables its check. With project source en-US and a file saying de-DE,
	 * the first check throws with both locales in the message.
	 */
	private void validateLocales(Locale srcLocale, Locale trgLocale) {
		if (projectSrcLocale != null && !projectSrcLocale.equals(srcLocale)) {
			throw new RuntimeException(String.format(Messages.getString("XLIFFFilter.2"), srcLocale, projectSrcLocale));
		}
		if (projectTrgLocale != null && !projectTrgLocale.equals(trgLocale)) {
			throw new RuntimeException(String.format(Messages.getString("XLIFFFilter.3"), trgLocale, projectTrgLocale));
		}
	}

	/**
	 * FilenameUtils.getExtension returns the text after the last dot, so "job.en.mqxliff" is
	 * "mqxliff"; both "mqxliff" and "mxliff" add the internal-tag rules to extractionRules.
	 */
	private void setXliffDataType(String fileName) {
		String fileExtension = FilenameUtils.getExtension(fileName);

		if (StringUtils.equals(SDLXLIFF_TYPE, fileExtension)) {
			datatype = SDLXLIFF_TYPE;
		} else if (StringUtils.equals(MQXLIFF_TYPE, fileExtension)) {
			datatype = MQXLIFF_TYPE;
			extractionRules.addMemoQInternalTagRules();
		} else if (StringUtils.equals(MXLIFF_TYPE, fileExtension)) {
			datatype = MXLIFF_TYPE;
			extractionRules.addMemoQInternalTagRules();
		} else {
			datatype = DATATYPE;
		}
	}

	/**
	 * The produced document does not allow adding formatting, merging or editing the source; the
	 * filter configuration is stored with it through XliffFilterConfigurationConverter.
	 */
	private void setXliffBuilderConfiguration(DefaultXliffBuilder result, Locale trgLocale) {
		result.setParagraphsPerPage(getParaPerPage());

		result.setCanAddFormatting(false);
		result.setCanMerge(false);
		result.setCanEditSource(false);

		if (trgLocale != null) {
			result.setTargetLocale(trgLocale);
		}
		result.addFiltersConfiguration(configuration, new XliffFilterConfigurationConverter());
	}

	/**
	 * All trans-units are collected by XPath in document order, including those nested in groups,
	 * before any is converted, so detaching each unit during the loop does not disturb the
	 * iteration.
	 */
	private void convertTransUnits(DefaultXliffBuilder result, Element root, String fileName) {
		Element badTransUnit = null;

		try {
			// for each trans unit we make the paragraph
			List<Element> transUnits = (List<Element>) (List<?>) root.selectNodes("//*[name()='trans-unit']");
			for (Element transUnit : transUnits) {
				try {
					convertTransUnit(result, transUnit);
				} catch (Exception ex) {
					// With skipping enabled, the failing unit and its message are recorded and the
					// loop continues; otherwise the unit is kept for the report and the exception
					// is rethrown to the outer handler, which wraps it.
					if (skipInvalidUnits) {
						skippedUnits.add(transUnit);
						skippedReason.add(ex.getMessage());
						continue;
					}
					badTransUnit = transUnit; // save it for error reporting
					throw ex;
				}
			}
		} catch (Throwable ex) {
			String message = "Error: " + fileName + ": " + ex.getMessage();
			speak(message);
			if (verbose)
				ex.printStackTrace();
			speak("Error transunit: " + badTransUnit.getStringValue());
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Applies only rules whose path text contains "file", evaluated relative to the file element;
	 * values found here are stored as header attributes, so they reach every paragraph.
	 */
	private void handleFileAttributesWithPaths(Element file) {
		if ((file == null) || extractionRules.isAttributeRulesEmpty()) {
			return;
		}
		for (AttributeRule attributeRule : extractionRules.getAttributeRules()) {
			if (attributeRule.isUsed()) {
				continue;
			}
			try {
				String path = attributeRule.getPath();
				String name = attributeRule.getName();
				if (!path.contains("file")) {
					continue;
				}
				Node node = file.selectSingleNode(path);
				extractAttributeNode(node, attributeRule, name, true);
				attributeRule.setType("file");
			} catch (InvalidXPathException ex) {
				String message = "Error: " + ex.getMessage();
				speak(message);
				if (verbose)
					ex.printStackTrace();
			}
		}
	}

	/**
	 * Reads the tool element to set isWordbeeXliff, then copies header attributes into
	 * extractionRules' extracted header attributes, which handleExtractedHeaderAttributes later
	 * adds to every paragraph.
	 */
	private void handleHeaderAttributes(Element header) {
		if (header == null) {
			return;
		}

		Element tool = (Element) header.selectSingleNode(".//*[name()='tool']");
		if (tool != null) {
			String toolIdAttribute = tool.attributeValue("tool-id");
			if (toolIdAttribute != null && toolIdAttribute.equals("Wordbee")) {
				isWordbeeXliff = true;
			}
		}

		Map<String, String> customHeaderAttributes = extractionRules.getCustomHeaderAttributesMap();
		Iterator<org.dom4j.Attribute> iterator = header.attributeIterator();
		while (iterator.hasNext()) {
			org.dom4j.Attribute attribute = iterator.next();
			String attributeName = attribute.getName();
			// An attribute already known as an extracted header key is stored under its own name
			// and the custom map is not consulted for it.
			if (extractionRules.isExtractedHeaderAttributesContainsKey(attributeName)) {
				CustomAttribute customAttribute = new CustomAttribute(attributeName, attribute.getText());
				extractionRules.addExtractedHeaderAttribute(attributeName, customAttribute);

				continue;
			}

			// The custom map gives the name to store under: with an entry "project" to "Project"
			// and header project="X", the value "X" is stored under "Project".
			if (customHeaderAttributes.containsKey(attributeName)) {
				String rewrite = customHeaderAttributes.get(attributeName);
				CustomAttribute customAttribute = new CustomAttribute(attributeName, attribute.getText());
				extractionRules.addExtractedHeaderAttribute(rewrite, customAttribute);
			}
		}
	}

	/**
	 * Same path-rule pass as for the file element, restricted to paths containing "header" and
	 * evaluated relative to the header; unlike the file pass it does not set the rule type.
	 */
	private void handleHeaderAttributesWithPaths(Element header) {
		if ((header == null) || extractionRules.isAttributeRulesEmpty()) {
			return;
		}
		for (AttributeRule attributeRule : extractionRules.getAttributeRules()) {
			if (attributeRule.isUsed()) {
				continue;
			}
			try {
				String path = attributeRule.getPath();
				String name = attributeRule.getName();
				if (!path.contains("header")) {
					continue;
				}
				Node node = header.selectSingleNode(path);
				extractAttributeNode(node, attributeRule, name, true);
			} catch (InvalidXPathException ex) {
				String message = "Error: " + ex.getMessage();
				speak(message);
				if (verbose)
					ex.printStackTrace();
			}
		}
	}

	// convertTransUnit
	private void convertTransUnit(DefaultXliffBuilder builder, Element transUnit) {
		if (isTransUnitBlocked(transUnit)) {
			transUnit.detach();
			return;
		}

		handleTransUnitAttribute(transUnit);
		// Must run after handleTransUnitAttribute and before conversion so that the extracted
		// trans-unit attributes are in place when the paragraph is built.
		handleTransUnitAttributesWithPaths(transUnit);

		Element source = transUnit.element(SOURCE);
		Element segsource = transUnit.element(SEGSOURCE);
		Element target = transUnit.element(TARGET);

		// A unit without a source element yields no paragraph, and it is also not detached and its
		// rule state is not reset.
		if (source == null) {
			// that's strange, nothing to convert
			return;
		}

		// May return a different target element than the one read above; the returned one is what
		// both conversion paths receive.
		target = ElementUtils.handleMissingTargetElement(transUnit, segsource, target);

		// ok, we got a valid translatable unit
		if (segsource != null) {
			convertSdlTransUnit(builder, transUnit, segsource, target);
		} else {
			convertNormalTransUnit(builder, transUnit, source, target);
		}

		// Clears the used flags of attribute rules so the path rules are evaluated again for the
		// next trans-unit.
		extractionRules.resetTransUnitAttributesUsedStatus();

		transUnit.detach();
	}

	/**
	 * A unit is blocked when FilterUtils says it cannot be extracted, or when its group or its own
	 * resname is rejected by the white and black lists held in extractionRules.
	 */
	private boolean isTransUnitBlocked(Element transUnit) {
		// check if this unit is translatable regardless of its blacklist-i-ness
		return (!FilterUtils.canExtractTransUnit(transUnit)
				|| FilterUtils.isBlackListedGroupResname(transUnit, extractionRules.getWhitelistGroupResnames(),
						extractionRules.getBlacklistGroupResnames(), extractionRules.isHandleEktronRequired())
				|| FilterUtils.isBlackListedTransUnitResname(transUnit, extractionRules.getWhitelistTransUnitResnames(),
						extractionRules.getBlacklistTransUnitResnames()));
	}

	/**
	 * Copies the unit's attributes into the extracted trans-unit attributes, using the same rule
	 * as the header: known extracted keys keep their name, names in the custom map are stored
	 * under the mapped name.
	 */
	private void handleTransUnitAttribute(Element transUnit) {
		if (transUnit == null) {
			return;
		}

		Map<String, String> customTransUnitAttributes = extractionRules.getCustomTransUnitAttributesMap();
		Iterator<org.dom4j.Attribute> iterator = transUnit.attributeIterator();
		while (iterator.hasNext()) {
			org.dom4j.Attribute attribute = iterator.next();
			String attributeName = attribute.getName();
			if (extractionRules.isExtractedTransUnitAttributesContainsKey(attributeName)) {
				CustomAttribute customAttribute = new CustomAttribute(attributeName, attribute.getText());
				extractionRules.addExtractedTransUnitAttribute(attributeName, customAttribute);

				continue;
			}

			if (customTransUnitAttributes.containsKey(attributeName)) {
				String rewrite = customTransUnitAttributes.get(attributeName);
				CustomAttribute customAttribute = new CustomAttribute(attributeName, attribute.getText());
				extractionRules.addExtractedTransUnitAttribute(rewrite, customAttribute);
			}
		}
	}

	/**
	 * Path rules are evaluated relative to the unit's parent, so a path can reach sibling units;
	 * the first matching node wins. A path "//note" becomes ".//note" and finds the first note
	 * anywhere under that parent.
	 */
	private void handleTransUnitAttributesWithPaths(Element transUnit) {
		if ((transUnit == null) || extractionRules.isAttributeRulesEmpty()) {
			return;
		}
		for (AttributeRule attributeRule : extractionRules.getAttributeRules()) {
			if (attributeRule.isUsed()) {
				continue;
			}
			try {
				String path = attributeRule.getPath();
				String name = attributeRule.getName();

				if (path.startsWith(FORWARD_SLASHES)) {
					path = DOT + path;
				}

				Node node = transUnit.getParent().selectSingleNode(path);
				extractAttributeNode(node, attributeRule, name, false);
				// Keeps a type already set by the file pass; only rules without a type become
				// "trans-unit" rules.
				if (StringUtils.isEmpty(attributeRule.getType())) {
					attributeRule.setType("trans-unit");
				}
			} catch (InvalidXPathException ex) {
				String message = "Error: " + ex.getMessage();
				speak(message);
				if (verbose)
					ex.printStackTrace();
			}
		}
	}

	/**
	 * Group attributes listed in the custom group map go straight onto the paragraph under their
	 * mapped name; only the nearest group found by FilterUtils is read.
	 */
	private void handleGroupAttributes(Element transUnit, XliffParagraph para) {
		Element group = FilterUtils.findParentGroupElement(transUnit);
		if (group == null) {
			return;
		}

		Map<String, String> customGroupAttributes = extractionRules.getCustomGroupAttributesMap();
		Iterator<org.dom4j.Attribute> iterator = group.attributeIterator();
		while (iterator.hasNext()) {
			org.dom4j.Attribute attribute = iterator.next();
			String attributeName = attribute.getName();
			if (customGroupAttributes.containsKey(attributeName)) {
				String rewrite = customGroupAttributes.get(attributeName);
				para.addUserAttribute(rewrite, attribute.getText());
			}
		}
	}

	/**
	 * An element contributes its text, an attribute its value; a null node or any other node type
	 * leaves the rule unused so a later pass can still apply it.
	 */
	private void extractAttributeNode(Node node, AttributeRule attributeRule, String name,
			boolean isHeaderAttribute) {
		if (node == null) {
			return;
		}
		CustomAttribute customAttribute = null;
		if (node instanceof Element) {
			handleCustomAttributeInElement(attributeRule, customAttribute, node, name, isHeaderAttribute);
		} else if (node instanceof org.dom4j.Attribute) {
			handleCustomAttributeInAttribute(attributeRule, customAttribute, node, name, isHeaderAttribute);
		}

	}

	private void handleCustomAttributeInElement(AttributeRule attributeRule, CustomAttribute customAttribute,
			Node node, String name, boolean isHeaderAttribute) {
		Element element = (Element) node;
		customAttribute = new CustomAttribute(name, element.getText());

		handleCustomAttribute(attributeRule, customAttribute, name, isHeaderAttribute);
	}

	private void handleCustomAttributeInAttribute(AttributeRule attributeRule, CustomAttribute customAttribute,
			Node node, String name, boolean isHeaderAttribute) {
		org.dom4j.Attribute attribute = (org.dom4j.Attribute) node;
		customAttribute = new CustomAttribute(name, attribute.getValue());

		handleCustomAttribute(attributeRule, customAttribute, name, isHeaderAttribute);
	}

	/**
	 * Copies the rule's rewrite regexp and replacement onto the value when rewriting is enabled,
	 * stores it as a header or trans-unit attribute, and marks the rule used so later passes for
	 * the same unit skip it.
	 */
	private void handleCustomAttribute(AttributeRule attributeRule, CustomAttribute customAttribute, String name,
			boolean isHeaderAttribute) {
		if (attributeRule.isRewriteEnabled()) {
			customAttribute.setRewriteRegexp(attributeRule.getRewriteRegexp());
			customAttribute.setRewriteReplacement(attributeRule.getRewriteReplacement());
		}

		if (isHeaderAttribute) {
			extractionRules.addExtractedHeaderAttribute(name, customAttribute);
		} else {
			extractionRules.addExtractedTransUnitAttribute(name, customAttribute);
		}
		attributeRule.setUsed(true);
	}

	// convertNormalTransUnit
	private void convertNormalTransUnit(DefaultXliffBuilder builder, Element transUnit, Element source,
			Element target) {

		Map<String, Integer> tagMap = new HashMap<>();
		Map<String, Integer> tagRefMap = new HashMap<>();

		// make the builder
		Queue<GenericPlaceholder> queue = new LinkedList<GenericPlaceholder>();
		XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
				TranslatableContentBuilder.TranslatableContentType.SEGMENT);
		Set<String> tagSet = new HashSet<>();

		// source next
		MutableInt maxId = new MutableInt(1);
		MutableInt maxRefId = new MutableInt(1);

		// HTML mode applies to the source when either HTML flag is set, but to the target only
		// with the content flag. HTML mode never fills tagMap, so in that mode target ids restart
		// at 1.
		if (extractionRules.isHandleSourceHtml() || extractionRules.isHandleContentHtml()) {
			convertSegmentAsHtml(contentBuilder, source, maxId, maxRefId);
		} else {
			// Source ids and reference ids both start at 1 for every unit.
			convertSourceSegmentContent(contentBuilder, source, tagMap, tagRefMap, new MutableInt(1),
					new MutableInt(1), false, queue, tagSet);
		}

		List<TranslatedContent> translatedContents = new ArrayList<>();
		TranslatableContent sourceTranslatedContent = contentBuilder.getTranslatableContent();
		TranslatableContent targetTranslatedContent = null;

		// target next
		// in case there's no target to start with
		if (target != null && target.hasContent()) {
			contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
			// Target-only tags get ids after those the source produced: with three source tag keys
			// in tagMap, a target tag with no source match gets id 4.
			maxId = new MutableInt(tagMap.size() + 1);
			maxRefId = new MutableInt(tagRefMap.size() + 1);
			tagSet = new HashSet<>();

			if (extractionRules.isHandleContentHtml()) {
				convertSegmentAsHtml(contentBuilder, target, maxId, maxRefId);
			} else {
				convertTargetSegmentContent(contentBuilder, target, tagMap, tagRefMap, maxId, maxRefId, false, queue,
						tagSet);
			}

			targetTranslatedContent = contentBuilder.getTranslatableContent();
		}

		// that's it
		translatedContents.add(new TranslatedContentImpl(sourceTranslatedContent, targetTranslatedContent));
		// Each normal unit becomes one paragraph holding a single segment whose source is the
		// converted content.
		XliffParagraph para = builder.addParagraph(translatedContents);

		// The position is taken after the paragraph has been added, so the first paragraph maps to
		// contextMap index 0.
		handleContextAttributes(para, getCurrentParagraphPosition(builder));

		para.updateSegmentation(new TranslatableContent[] { sourceTranslatedContent });

		// make sure we mark translated parts
		handleTargetContent(contentBuilder, para, transUnit, target);

		// set TU attributes
		updateMaxWidth(para, transUnit);
		handleEmcSid(para, transUnit);
		handleExtractedHeaderAttributes(para);
		handleGroupAttributes(transUnit, para);
		handleExtractedTransUnitAttributes(para);
		handleNotes(transUnit, para);

		// Called after all attributes and notes are set so the paragraph reflects them.
		para.update();
	}

	/**
	 * Later steps override earlier ones: the target state attribute first, then score-based state
	 * and qualifier, lock, "mxliff" confirmed code, edit flag and trans-origin, then alt-trans and
	 * state-qualifier values, and the tool-specific mapping last.
	 */
	private void handleTargetContent(XliffTranslatableContentBuilder contentBuilder, XliffParagraph para,
			Element transUnit, Element target) {
		if (target == null || !target.hasContent()) {
			return;
		}
		XliffSegment firstSeg = para.getSegmentsIterator().next();
		firstSeg.updateTarget(contentBuilder.getTranslatableContent());

		XliffTarget xliffTarget = firstSeg.getTarget();

		// Get state from target.
		String state = target.attributeValue(STATE);
		xliffTarget.updateState(mapXliffTargetState(state));

		// Returns -1 when no score applies, and updateXliffTargetScore then leaves state and
		// qualifier as set from the state attribute.
		int score = getSdlXliffOrMemoQScore(transUnit);
		updateXliffTargetScore(firstSeg, xliffTarget, score);

		// mark locked trans-units
		boolean isLocked = FilterUtils.isLockedMemoQTransUnit(transUnit);
		if (isLocked) {
			firstSeg.updateLocked(true);
		}

		// A missing or non-numeric confirmed attribute gives -1, which the "mxliff" state mapping
		// treats as NEEDS_TRANSLATION.
		int confirmed = getMemsourceConfirmed(transUnit);
		updateXliffTargetStateForMemsource(xliffTarget, confirmed);

		boolean isEdited = getMemsourceEdited(transUnit);
		updateXliffTargetEditStatusForMemsource(firstSeg, isEdited);

		updateXliffTargetStateQualifierForMemsource(transUnit, xliffTarget);

		// Get score, state and qualifier from XTM
		mapXtmAttributes(transUnit, target, xliffTarget, firstSeg);

		// wordbee extension
		if(isWordbeeXliff) {
			mapWordbeeTargetAttributes(xliffTarget,firstSeg,target);
		}
		firstSeg.update();
	}

	/**
	 * Reads match-quality from the first alt-trans, with any percent sign removed, and uses the
	 * target's state-qualifier to refine the status; an unknown qualifier leaves everything
	 * unchanged.
	 */
	private void mapXtmAttributes(Element transUnit, Element target, XliffTarget xliffTarget,
			XliffSegment firstSegment) {

		int xtmScore = getXtmScore(transUnit);
		if (xtmScore != -1) {
			xliffTarget.updateScore(xtmScore);
		}

		org.dom4j.Attribute attribute;
		if ((attribute = target.attribute("state-qualifier")) != null) {
			String stateQualifier = attribute.getValue();
			switch (stateQualifier) {
			// fuzzy-match also marks the segment LEVERAGED; leveraged-tm becomes EXACT_MATCH only
			// at score exactly 100; mt-suggestion becomes MT_SUGGESTION only at score 0, so a
			// missing alt-trans (score -1) leaves the qualifier untouched.
			case "fuzzy-match":
				firstSegment.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.FUZZY_MATCH);
				break;
			case "leveraged-tm":
				if (xtmScore == 100) {
					xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.EXACT_MATCH);
				}
				break;
			case "mt-suggestion":
				if (xtmScore == 0) {
					xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.MT_SUGGESTION);
				}
				break;
			}
		}
	}

	/**
	 * An exact-match qualifier is refined by state: "translated" becomes IN_CONTEXT_MATCH and
	 * TRANSLATED, "needs-review-translation" EXACT_MATCH and NEEDS_TRANSLATION, anything else
	 * EXACT_MATCH and TRANSLATED. A fuzzy-match qualifier becomes FUZZY_MATCH and
	 * NEEDS_TRANSLATION.
	 */
	private void mapWordbeeTargetAttributes(XliffTarget xliffTarget, XliffSegment firstSeg, Element target) {
	
		String state = target.attributeValue(STATE);
		String stateQualifier = target.attributeValue(STATE_QUALIFIER);
		if(stateQualifier != null && stateQualifier.equals(XliffTargetStateQualifierEnum.EXACT_MATCH.getQualifier()) ) {
			switch(state) {
			case "translated":
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH);
				xliffTarget.updateState(XliffTargetStateEnum.TRANSLATED);
				break;
			case "needs-review-translation":
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.EXACT_MATCH);
				xliffTarget.updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
				break;
			default:
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.EXACT_MATCH);
				xliffTarget.updateState(XliffTargetStateEnum.TRANSLATED);
				break;
				
			}
		} else if(stateQualifier != null && stateQualifier.equals(XliffTargetStateQualifierEnum.FUZZY_MATCH.getQualifier())) {
			xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.FUZZY_MATCH);
			xliffTarget.updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
		}
		// The lastEditor attribute is read in the namespace bound to the "wb" prefix; the value
		// "Human" marks the segment MODIFIED, any other value LEVERAGED.
		Namespace wordbee = target.getNamespaceForPrefix("wb");
		String lastEditor = target.attributeValue(QName.get("lastEditor",wordbee));
		if(lastEditor.equals("Human")) {
			firstSeg.setEditStatus(XliffSegmentEditStatus.MODIFIED);
		}else {
			firstSeg.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
		}
	}
	
	/**
	 * For match-quality="95%" the percent sign is stripped and 95 is returned; "abc" gives -1.
	 */
	private int getXtmScore(Element transUnit) {
		/*
		 * No explicit null checks: a missing element or attribute ends up in the
		 * catch block and yields -1.
		 */
		try {
			org.dom4j.Attribute attribute = transUnit.element("alt-trans").attribute("match-quality");
			return Integer.parseInt(attribute.getValue().replace("%", ""));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Only for "mxliff": trans-origin="mt" on the unit sets the MT_SUGGESTION qualifier; other
	 * values leave it unchanged.
	 */
	private void updateXliffTargetStateQualifierForMemsource(Element transUnit, XliffTarget xliffTarget) {
		if (!StringUtils.equals(MXLIFF_TYPE, datatype)) {
			return;
		}

		org.dom4j.Attribute transOriginAttribute = transUnit.attribute(TRANS_ORIGIN);
		if (transOriginAttribute != null && transOriginAttribute.getValue().equals(MT_TRANS_ORIGIN)) {
			xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.MT_SUGGESTION);
		}
	}

	/**
	 * With paging, the position is global across pages: at 50 paragraphs per page, page 3 and a
	 * count of 7, the result is 2 * 50 + 7 = 107. This treats the builder's paragraph count as the
	 * count on the current page.
	 */
	private int getCurrentParagraphPosition(DefaultXliffBuilder builder) {
		int paragraphCount = builder.getParagraphCount();
		if (paraPerPage == 0) {
			return paragraphCount;
		}

		int pageCount = builder.getPageCount();
		int paragraphsPerPage = builder.getParagraphsPerPage();

		return (pageCount - 1) * paragraphsPerPage + paragraphCount;
	}

	/**
	 * Only for "mxliff": an x-key context becomes the user attribute "key" and x-max-len sets the
	 * maximum length; a non-numeric x-max-len throws, which fails the whole unit.
	 */
	private void handleContextAttributes(XliffParagraph transUnit, int paragraphCount) {
		if (!StringUtils.equals(MXLIFF_TYPE, datatype)) {
			return; // since only needed for memsource xliff
		}

		List<Element> contexts = contextMap.get(paragraphCount - 1);
		if (contexts == null) {
			return;
		}

		for (Element context : contexts) {
			org.dom4j.Attribute contextType = context.attribute("context-type");
			if (contextType != null) {
				switch (contextType.getValue()) {
				case "x-key":
					transUnit.addUserAttribute("key", context.getText());
					break;
				case "x-max-len":
					transUnit.setMaxlen(Integer.parseInt(context.getText()));
					break;
				}
			}
		}
	}

	/**
	 * An iws segment-metadata child takes priority whatever the datatype; otherwise "mqxliff"
	 * reads the percent attribute, "mxliff" the score attribute, and other types have no score
	 * (-1).
	 */
	private int getSdlXliffOrMemoQScore(Element transUnit) {
		if (isContainWorldServerScore(transUnit)) {
			return getWorldServerScore(transUnit);
		} else if (StringUtils.equals(MQXLIFF_TYPE, datatype)) {
			return getMemoQScore(transUnit);
		} else if (StringUtils.equals(MXLIFF_TYPE, datatype)) {
			return getMemsourceScore(transUnit);
		}
		return -1;
	}

	/**
	 * Negative means no score and changes nothing. For types other than "mxliff": 101 gives
	 * TRANSLATED with IN_CONTEXT_MATCH and is stored as 100; 100 gives TRANSLATED with
	 * EXACT_MATCH; 75 gives NEEDS_TRANSLATION with FUZZY_MATCH; 0 gives NO_MATCH. Each of these
	 * also marks the segment LEVERAGED.
	 */
	private void updateXliffTargetScore(XliffSegment firstSeg, XliffTarget xliffTarget, int score) {
		if (score < 0) {
			return;
		}

		// "mxliff" takes its state and edit status from the confirmed and level-edited attributes
		// instead, so only the qualifier and score are set here.
		if (StringUtils.equals(MXLIFF_TYPE, datatype)) {
			updateXliffTargetScoreForMemsource(xliffTarget, score);
			return;
		}

		firstSeg.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
		if (score >= 100) {
			xliffTarget.updateState(XliffTargetStateEnum.TRANSLATED);
			if (score > 100) {
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH);
				score = 100;
			} else {
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.EXACT_MATCH);
			}
		} else {
			if (score > 0) {
				xliffTarget.updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.FUZZY_MATCH);
			} else {
				xliffTarget.updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.NO_MATCH);
			}
		}

		xliffTarget.updateScore(score);
	}

	/**
	 * Only for "mxliff": confirmed 0 means NEEDS_TRANSLATION, 1 TRANSLATED, 4 TSRREVIEWED, 5
	 * SIGNED_OFF, and any other value, including -1 for a missing attribute, NEEDS_TRANSLATION.
	 */
	private void updateXliffTargetStateForMemsource(XliffTarget xliffTarget, int confirmed) {
		if (!StringUtils.equals(MXLIFF_TYPE, datatype)) {
			return;
		}

		switch (confirmed) {
		case 0:
			xliffTarget.updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
			break;
		case 1:
			xliffTarget.updateState(XliffTargetStateEnum.TRANSLATED);
			break;
		case 4:
			xliffTarget.updateState(XliffTargetStateEnum.TSRREVIEWED);
			break;
		case 5:
			xliffTarget.updateState(XliffTargetStateEnum.SIGNED_OFF);
			break;
		default:
			xliffTarget.updateState(XliffTargetStateEnum.NEEDS_TRANSLATION);
			break;
		}
	}

	/**
	 * Only for "mxliff": level-edited="true" marks the segment MODIFIED, anything else LEVERAGED.
	 */
	private void updateXliffTargetEditStatusForMemsource(XliffSegment firstSeg, boolean edited) {
		if (!StringUtils.equals(MXLIFF_TYPE, datatype)) {
			return;
		}

		if (edited) {
			firstSeg.setEditStatus(XliffSegmentEditStatus.MODIFIED);
		} else {
			firstSeg.setEditStatus(XliffSegmentEditStatus.LEVERAGED);
		}
	}

	/**
	 * Uses the same thresholds as updateXliffTargetScore but sets only the qualifier and score: a
	 * score of 100 gives EXACT_MATCH, above 100 gives IN_CONTEXT_MATCH capped to 100, 1 to 99
	 * gives FUZZY_MATCH, and 0 gives NO_MATCH.
	 */
	private void updateXliffTargetScoreForMemsource(XliffTarget xliffTarget, int score) {
		if (score < 0) {
			return;
		}

		if (score >= 100) {
			if (score > 100) {
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH);
				score = 100;
			} else {
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.EXACT_MATCH);
			}
		} else {
			if (score > 0) {
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.FUZZY_MATCH);
			} else {
				xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.NO_MATCH);
			}
		}

		xliffTarget.updateScore(score);
	}

	/**
	 * maxwidth="40" with size-unit="char" sets the maximum length to 40; any other unit, or a
	 * value that is not an integer, leaves it unchanged.
	 */
	private void updateMaxWidth(XliffParagraph para, Element transUnit) {
		String maxwidth = transUnit.attributeValue(MAX_WIDTH);
		if (StringUtils.isNotBlank(maxwidth) && CHAR.equals(transUnit.attributeValue(SIZE_UNIT))) {
			try {
				para.setMaxlen(Integer.parseInt(maxwidth));
			} catch (NumberFormatException ex) {
				// ok, it's not an integer.
			}
		}
	}

	/**
	 * A SID attribute on the unit wins; otherwise the SID of an iws segment-metadata child is
	 * used, and a blank result adds nothing.
	 */
	private void handleEmcSid(XliffParagraph para, Element transUnit) {
		if (!extractionRules.isHandleEmcSid()) {
			return;
		}

		String sid = transUnit.attributeValue("SID");
		if (StringUtils.isBlank(sid)) {
			sid = getEmcSid(transUnit);
		}
		if (StringUtils.isNotBlank(sid)) {
			para.addUserAttribute("SID", sid);
		}
	}

	/**
	 * Header attributes are not cleared after use, so every paragraph of the document receives the
	 * same header values, optionally rewritten by their regexp.
	 */
	private void handleExtractedHeaderAttributes(XliffParagraph para) {
		if (extractionRules.isExtractedHeaderAttributesEmpty()) {
			return;
		}

		for (String attributeName : extractionRules.getExtractedHeaderAttributes().keySet()) {
			if (extractionRules.isExtractedHeaderAttributesContainsKey(attributeName)) {
				CustomAttribute customAttribute = extractionRules
						.getAttributeFromExtractedHeaderAttributes(attributeName);
				if (customAttribute != null) {
					String attributeValue = getRewriteAttributeValue(customAttribute);
					handlePossibleMaxLenAttribute(para, attributeName, attributeValue);
				}
			}
		}
	}

	/**
	 * Each value is used once and then replaced by null, so the next unit does not inherit it
	 * unless its own attributes store it again; null entries are skipped by the check below.
	 */
	private void handleExtractedTransUnitAttributes(XliffParagraph para) {
		if (extractionRules.isExtractedTransUnitAttributesEmpty()) {
			return;
		}

		for (String attributeName : extractionRules.getExtractedTransUnitAttributes().keySet()) {
			if (extractionRules.isExtractedTransUnitAttributesContainsKey(attributeName)) {
				CustomAttribute customAttribute = extractionRules
						.getAttributeFromExtractedTransUnitAttributes(attributeName);
				if (customAttribute == null) {
					continue;
				}

				String attributeValue = getRewriteAttributeValue(customAttribute);
				handlePossibleMaxLenAttribute(para, attributeName, attributeValue);

				extractionRules.addExtractedTransUnitAttribute(attributeName, null);
			}
		}
	}

	/**
	 * A name matching the configured pattern with an integer value sets the maximum length; a
	 * non-matching name, a non-integer value or no pattern at all adds a user attribute instead.
	 * For a pattern matching "maxlen", "maxlen"="25" sets 25 and "maxlen"="abc" becomes a user
	 * attribute.
	 */
	private void handlePossibleMaxLenAttribute(XliffParagraph para, String attributeName, String attributeValue) {

		Pattern maxLenNamePattern = extractionRules.getMaxLengthAttriNamePattern();
		if (maxLenNamePattern == null) {
			para.addUserAttribute(attributeName, attributeValue);
			return;
		}
		Matcher matcher = maxLenNamePattern.matcher(attributeName);
		try {
			if (matcher.matches()) {
				int maxLen = Integer.valueOf(attributeValue);
				para.setMaxlen(maxLen);
			} else {
				para.addUserAttribute(attributeName, attributeValue);
			}
		} catch (NumberFormatException ex) {
			// ok, it's not an integer.
			para.addUserAttribute(attributeName, attributeValue);
		}
	}

	/**
	 * Every note with non-empty text becomes a TRANSLATION note on the paragraph's first segment,
	 * authored by its from attribute or "unknown" and stamped with the document's conversion time.
	 * For seg-source units this runs per paragraph, so each segment receives all of the unit's
	 * notes.
	 */
	private void handleNotes(Element transUnit, XliffParagraph para) {
		List<Element> notes = transUnit.elements("note");
		for (int i = 0, max = notes.size(); i < max; i++) {
			Element note = notes.get(i);
			String noteText = note.getText();
			if (!StringUtils.isEmpty(noteText)) {
				XliffSegment firstSeg = para.getSegmentsIterator().next();

				String from = StringUtils.defaultIfBlank(note.attributeValue(FROM), UNKNOWN);
				Date timestamp = now;
				XliffSegmentNoteType noteType = XliffSegmentNoteType.TRANSLATION;

				firstSeg.addSegmentNote(from, timestamp, noteType, noteText);
			}
		}
	}

	// convertSdlTransUnit
	private void convertSdlTransUnit(DefaultXliffBuilder builder, Element transUnit, Element segsource,
			Element target) {

		Map<String, Integer> tagMap = new HashMap<>();
		Map<String, Integer> tagRefMap = new HashMap<>();

		// sdl source is made of segment slots with references to the target.
		Queue<GenericPlaceholder> queue = new LinkedList<GenericPlaceholder>();
		Set<String> tagSet = new HashSet<>();
		List<Element> segments = FilterUtils.getSegmentSlots(segsource);
		for (int i = 0, max = segments.size(); i < max; i++) {
			Element segment = segments.get(i);
			String mid = segment.attributeValue("mid");

			// must we skip this segment?
			if (!FilterUtils.canExtractSegSource(segment)) {
				continue;
			}

			XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(
					TranslatableContentBuilder.TranslatableContentType.SEGMENT);
			convertSourceSegmentContent(contentBuilder, segment, tagMap, tagRefMap, new MutableInt(1),
					new MutableInt(1), true, queue, tagSet);

			List<TranslatedContent> translatedContents = new ArrayList<>();
			TranslatableContent sourceTranslatedContent = contentBuilder.getTranslatableContent();
			TranslatableContent targetTranslatedContent = null;

			// The target segment is found anywhere inside the target by its mid; when none is
			// found the paragraph has no target content.
			Element targetSegment = (Element) target.selectSingleNode(".//*[name()='mrk' and @mid='" + mid + "']");

			if (targetSegment != null && targetSegment.hasContent()) {
				contentBuilder = new XliffTranslatableContentBuilder(
						TranslatableContentBuilder.TranslatableContentType.SEGMENT);
				MutableInt maxId = new MutableInt(tagMap.size() + 1);
				MutableInt maxRefId = new MutableInt(tagRefMap.size() + 1);
				// tagSet is cleared so that a g or mrk id seen in the source is not counted as a
				// duplicate when the target uses it once.
				tagSet.clear();

				// Any failure during structured target conversion falls back to
				// convertTargetSegmentText, which keeps only the text and drops all tags.
				try {
					convertTargetSegmentContent(contentBuilder, targetSegment, tagMap, tagRefMap, maxId, maxRefId, true,
							queue, tagSet);
				} catch (Throwable ex) { // in case of truly malformed targets
					contentBuilder = new XliffTranslatableContentBuilder(
							TranslatableContentBuilder.TranslatableContentType.SEGMENT);
					convertTargetSegmentText(contentBuilder, targetSegment);
				}

				targetTranslatedContent = contentBuilder.getTranslatableContent();
			}

			translatedContents.add(new TranslatedContentImpl(sourceTranslatedContent, targetTranslatedContent));
			XliffParagraph para = builder.addParagraph(translatedContents);
			para.updateSegmentation(new TranslatableContent[] { sourceTranslatedContent });

			// target in case it does not come with the source
			handleSDLXliffTargetContent(contentBuilder, para, transUnit, targetSegment, mid);

			handleNotes(transUnit, para);

			// The cleared maps give the next slot independent ids; the queue is not cleared and
			// carries any unmatched placeholders forward.
			tagMap.clear();
			tagRefMap.clear();
			tagSet.clear();

			para.update();
		}
	}

	/**
	 * The lock flag from the unit is applied even when the target segment is empty; the score and
	 * seg-defs values are applied only when the segment ends up with an XliffTarget.
	 */
	private void handleSDLXliffTargetContent(XliffTranslatableContentBuilder contentBuilder, XliffParagraph para,
			Element transUnit, Element targetSegment, String mid) {
		if (targetSegment == null) {
			return;
		}
		// mark sdl:locked trans-units
		boolean isLocked = FilterUtils.isLockedTransUnit(transUnit, mid);

		/* grab the status out of the sdl data */
		XliffSegment firstSeg = para.getSegmentsIterator().next();

		if (targetSegment.hasContent()) {
			firstSeg.updateTarget(contentBuilder.getTranslatableContent());
		}
		firstSeg.updateLocked(isLocked);

		// get the xliff target so we can improve it from our data
		XliffTarget xliffTarget = firstSeg.getTarget();
		if (xliffTarget == null) {
			return;
		}

		Element segdef = extractSegdef(transUnit, mid);
		updateXliffTargetWithSDLScoreAndUpdateSegdef(segdef, firstSeg, xliffTarget);

		firstSeg.update();
	}

	/**
	 * Looks up the seg-defs entry for the mid, first as given and then with each "_x0020_"
	 * replaced by a space, so a mid of "a_x0020_b" also finds an entry with id "a b".
	 */
	private Element extractSegdef(Element transUnit, String mid) {
		String xPath = "./*[name()='seg-defs' or name()='sdl:seg-defs']/*[name()='seg' or name()='sdl:seg' and @id='"
				+ mid + "']";
		Element segdef = (Element) transUnit.selectSingleNode(xPath);

		if (segdef == null) {
			xPath = "./*[name()='seg-defs' or name()='sdl:seg-defs']/*[name()='seg' or name()='sdl:seg' and @id='"
					+ mid.replaceAll("_x0020_", " ") + "']";
			segdef = (Element) transUnit.selectSingleNode(xPath);
		}
		return segdef;
	}

	/**
	 * origin "mt" sets MT_SUGGESTION; origin "tm" or "document-match" with struct-match "true" and
	 * score 100 sets IN_CONTEXT_MATCH; conf "Translated" sets TRANSLATED; origin "interactive"
	 * marks the segment MODIFIED.
	 */
	private void handleSegdef(Element segdef, XliffSegment firstSeg, XliffTarget xliffTarget, int score) {
		if (segdef == null) {
			return;
		}
		// scan the segdef for some driving values
		if (MT_TRANS_ORIGIN.equals(segdef.attributeValue("origin"))) {
			xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.MT_SUGGESTION);
		} else if (("tm".equals(segdef.attributeValue("origin"))
				|| "document-match".equals(segdef.attributeValue("origin")))
				&& Boolean.valueOf(segdef.attributeValue("struct-match")) && score == 100) {
			xliffTarget.updateStateQualifier(XliffTargetStateQualifierEnum.IN_CONTEXT_MATCH);
		}

		if (!"Draft".equals(segdef.attributeValue("conf")) && "Translated".equals(segdef.attributeValue("conf"))) {
			xliffTarget.updateState(XliffTargetStateEnum.TRANSLATED);
		}

		if ("interactive".equals(segdef.attributeValue("origin"))) {
			firstSeg.setEditStatus(XliffSegmentEditStatus.MODIFIED);
		}
	}

	/**
	 * The score is applied first and seg-defs second, so seg-defs can override: percent 100 gives
	 * EXACT_MATCH, and origin "tm" with struct-match "true" then upgrades it to IN_CONTEXT_MATCH.
	 */
	private void updateXliffTargetWithSDLScoreAndUpdateSegdef(Element segdef, XliffSegment firstSeg,
			XliffTarget xliffTarget) {
		int score = getSDLScore(segdef);
		updateXliffTargetScore(firstSeg, xliffTarget, score);

		handleSegdef(segdef, firstSeg, xliffTarget, score);
	}

	// convertSourceSegmentContent
	private void convertSourceSegmentContent(XliffTranslatableContentBuilder builder, Element source,
			Map<String, Integer> tagMap, Map<String, Integer> tagRefMap, MutableInt maxId, MutableInt maxRefId,
			boolean forSDL, Queue<GenericPlaceholder> queue, Set<String> tagSet) {
		// Without preserve-mrk, every mrk is removed and its content pulled up, so only the
		// preserve-mrk setting lets the mrk handler be reached.
		if (!extractionRules.isPreserveMrk()) {
			removeMrk(source);
		}

		StringBuffer sb = new StringBuffer();
		List<Node> content = source.content();
		for (Node node : content) {
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				handleTextOrCDataNode(builder, sb, node);
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				// The buffered text is flushed before the tag so text and placeables keep their
				// document order.
				if (sb.length() > 0) {
					runFormattingRegexp(builder, sb.toString(), maxId, maxRefId);
					sb.setLength(0);
				}

				Element tag = (Element) node;
				XliffPlaceableContentBuilder tagBuilder = new XliffPlaceableContentBuilder();
				// This holds the whole element with its children as XML; the g and mrk handlers
				// build their own content instead, because their children are converted
				// separately.
				tagBuilder.addText(tag.asXML());

				MutableBoolean isolated = new MutableBoolean(false);
				String name = tag.getName();

				TypedPlaceable placeable;
				// The isolated-tag rule is checked first, so with that rule on, bpt, bx, ept and
				// ex never reach their paired handlers.
				if (extractAsIsolatedTag(name)) {
					placeable = handleSourceItTagElement(tagBuilder, tag, tagMap, tagRefMap, maxId, maxRefId, isolated,
							name);
				} else if (name.equals(BPT) || name.equals(BX)) {
					placeable = handleSourceBptOrBxTagElement(tagBuilder, tag, source, tagMap, tagRefMap, maxId,
							maxRefId, isolated, name);
				} else if (name.equals(EPT) || name.equals(EX)) {
					placeable = handleSourceEptOrExTagElement(tagBuilder, tag, source, tagMap, tagRefMap, maxId,
							maxRefId, isolated, name);
				} else if (name.equals(PH) || name.equals(X)) {
					placeable = handleSourcePhOrXTagElement(tagBuilder, tag, tagMap, maxId, name);
				} else if (name.equals(IT)) {
					placeable = handleSourceItTagElement(tagBuilder, tag, tagMap, tagRefMap, maxId, maxRefId, isolated,
							name);
				} else if (name.equals(G)) {
					// Adds its opening placeable and its converted children to the builder itself
					// and returns only the closing placeable for the call below.
					placeable = handleSourceGenericTagElement(builder, tagBuilder, tag, source, tagMap, tagRefMap, maxId,
							maxRefId, isolated, name, forSDL, queue, tagSet);
				} else if (name.equals(MRK)) {
					placeable = handleSourceMrkTagElement(builder, tagBuilder, tag, tagMap, tagRefMap, maxId, maxRefId,
							forSDL, queue, tagSet);
				} else {
					placeable = handleSourceOtherTagElement(tagBuilder, tag, tagMap, maxId, name);
				}

				addPlaceableToBuilder(builder, placeable, isolated);
			}
		}

		// the remaining text until the next tag
		if (sb.length() > 0) {
			runFormattingRegexp(builder, sb.toString(), maxId, maxRefId);
			sb.setLength(0);
		}

		if (debug && tagMap.size() > 0) {
			System.err.println("-----------------------------");
			System.err.println("Source tagMap = " + tagMap);
			System.err.println("Source tagRefMap = " + tagRefMap);
		}
	}

	/**
	 * True only when the extract-paired-as-isolated rule is on and the name is one of
	 * ISOLATED_TAGS.
	 */
	public boolean extractAsIsolatedTag(String tagType) {
		return (extractionRules.isExtractPairedTagsAsIsolated() && ISOLATED_TAGS.contains(tagType));
	}

	/**
	 * Whitespace-only text is kept. It is buffered when formatting rules exist so markers split
	 * across text and CDATA nodes can still match, and added directly otherwise.
	 */
	private void handleTextOrCDataNode(XliffTranslatableContentBuilder builder, StringBuffer sb, Node node) {
		if (StringUtils.isNotEmpty(node.getText())) {
			if (!extractionRules.isFormattingRulesEmpty()) {
				sb.append(node.getText());
			} else {
				builder.addText(node.getText());
			}
		}
	}

	/**
	 * When ctype is blank, the partner ept or ex is searched by rid, or by id when there is no
	 * rid; without a partner the tag becomes isolated. Example: bpt id="3" without rid, with maxId
	 * 5 and maxRefId 2, gives id "5" and reference "2", stores BPT+"3-open" as 5 and ID+"3" as 2,
	 * and leaves the counters at 6 and 3.
	 */
	private TypedPlaceable handleSourceBptOrBxTagElement(XliffPlaceableContentBuilder tagBuilder, Element tag,
			Element source, Map<String, Integer> tagMap, Map<String, Integer> tagRefMap, MutableInt maxId,
			MutableInt maxRefId, MutableBoolean isolated, String name) {
		TypedPlaceable placeable;
		String tagId = tag.attributeValue(ID);
		String tagRefId = tag.attributeValue(RID);
		String ctype = tag.attributeValue(CTYPE);

		if (StringUtils.isBlank(ctype)) {
			Element ept = null;
			String searchName = (name.equals(BPT)) ? EPT : EX;
			if (StringUtils.isNotBlank(tagRefId)) {
				ept = (Element) source
						.selectSingleNode(".//*[name() = '" + searchName + "' and @rid='" + tagRefId + "']");
			} else {
				ept = (Element) source.selectSingleNode(".//*[name() = '" + searchName + "' and @id='" + tagId + "']");
			}
			if (ept == null) {
				isolated.setValue(true);
			}
		}

		placeable = new TypedPlaceable(PlaceableClosingType.OPEN, tagBuilder.getPlaceableContent(),
				mapXliffTagType(tag.attributeValue(CTYPE)), String.valueOf(maxId.intValue()));

		// The "-open" suffix is used only without a rid, keeping a bpt's key apart from the
		// matching ept's "-close" key when both share the same id.
		if (StringUtils.isNotBlank(tagId)) {
			if (StringUtils.isNotBlank(tagRefId)) {
				tagMap.put(name + tagId, maxId.intValue());
			} else {
				tagMap.put(name + tagId + "-open", maxId.intValue());
			}
		}

		maxId.increment();

		if (StringUtils.isNotBlank(tagRefId)) {
			tagRefMap.put(REF + tagRefId, maxRefId.intValue());
		} else {
			tagRefMap.put(ID + tagId, maxRefId.intValue());
		}

		placeable.setReferenceId(String.valueOf(maxRefId.intValue()));
		maxRefId.increment();

		return placeable;
	}

	/**
	 * A blank ctype is taken from the partner bpt or bx; with no partner the tag is isolated and
	 * typed "unknown". The reference id is read back from the opener's tagRefMap entry, so no new
	 * reference id is consumed.
	 */
	private TypedPlaceable handleSourceEptOrExTagElement(XliffPlaceableContentBuilder tagBuilder, Element tag,
			Element source, Map<String, Integer> tagMap, Map<String, Integer> tagRefMap, MutableInt maxId,
			MutableInt maxRefId, MutableBoolean isolated, String name) {
		TypedPlaceable placeable;
		String tagId = tag.attributeValue(ID);
		String tagRefId = tag.attributeValue(RID);
		String ctype = tag.attributeValue(CTYPE);

		if (StringUtils.isBlank(ctype)) {
			Element bpt = null;
			String searchName = (name.equals(EPT)) ? BPT : BX;
			if (StringUtils.isNotBlank(tagRefId)) {
				bpt = (Element) source
						.selectSingleNode(".//*[name() = '" + searchName + "' and @rid='" + tagRefId + "']");
			} else {
				bpt = (Element) source.selectSingleNode(".//*[name() = '" + searchName + "' and @id='" + tagId + "']");
			}
			if (bpt != null) {
				ctype = bpt.attributeValue(CTYPE);
			} else {
				isolated.setValue(true);
				ctype = UNKNOWN;
			}
		}

		placeable = new TypedPlaceable(PlaceableClosingType.CLOSE, tagBuilder.getPlaceableContent(),
				mapXliffTagType(ctype), String.valueOf(maxId.intValue()));

		if (StringUtils.isNotBlank(tagId)) {
			if (StringUtils.isNotBlank(tagRefId)) {
				tagMap.put(name + tagId, maxId.intValue());
			} else {
				tagMap.put(name + tagId + "-close", maxId.intValue());
			}
		}

		maxId.increment();

		String effectiveRefId = null;
		if (StringUtils.isNotBlank(tagRefId)) {
			effectiveRefId = String.valueOf(tagRefMap.get(REF + tagRefId));
		} else {
			effectiveRefId = String.valueOf(tagRefMap.get(ID + tagId));
		}

		if (debug) {
			System.err.println("T tagRefMap = " + tagRefMap);
			System.err.println(
					"T EPT type " + mapXliffTagType(ctype).getType() + " id=" + maxId + " refid=" + maxRefId);
		}

		placeable.setReferenceId(effectiveRefId);

		return placeable;
	}

	/**
	 * Standalone placeholders consume one placeable id and no reference id; the tagMap entry lets
	 * a target ph with the same id reuse it.
	 */
	private TypedPlaceable handleSourcePhOrXTagElement(XliffPlaceableContentBuilder tagBuilder, Element tag,
			Map<String, Integer> tagMap, MutableInt maxId, String name) {

		TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagBuilder.getPlaceableContent(),
				mapXliffTagType(tag.attributeValue(CTYPE)), String.valueOf(maxId.intValue()));

		String tagId = tag.attributeValue(ID);
		if (StringUtils.isNotBlank(tagId)) {
			tagMap.put(name + tagId, maxId.intValue());
		}

		maxId.increment();

		return placeable;
	}

	/**
	 * Always isolated. The closing type comes from the pos attribute, or from the tag name when a
	 * paired tag is routed here by the isolated-tag rule; the reference id is stored under the raw
	 * rid, or the id when rid is blank.
	 */
	private TypedPlaceable handleSourceItTagElement(XliffPlaceableContentBuilder tagBuilder, Element tag,
			Map<String, Integer> tagMap, Map<String, Integer> tagRefMap, MutableInt maxId, MutableInt maxRefId,
			MutableBoolean isolated, String name) {

		PlaceableClosingType closingType = getItTagPlaceableClosingType(name, tag);

		TypedPlaceable placeable = new TypedPlaceable(closingType, tagBuilder.getPlaceableContent(),
				mapXliffTagType(tag.attributeValue(CTYPE)), String.valueOf(maxId.intValue()));

		isolated.setValue(true);

		String tagId = tag.attributeValue(ID);
		if (StringUtils.isNotBlank(tagId)) {
			tagMap.put(name + tagId, maxId.intValue());
		}

		maxId.increment();

		String tagRefId = StringUtils.defaultIfBlank(tag.attributeValue(RID), tag.attributeValue(ID));
		tagRefMap.put(tagRefId, maxRefId.intValue());
		placeable.setReferenceId(String.valueOf(maxRefId.intValue()));
		maxRefId.increment();

		return placeable;
	}

	/**
	 * The reference id is reserved before recursing, so nested tags get higher reference ids. For
	 * <g id="1">a</g><g id="1">b</g> starting at 1: the first g gets open 1, close 2, reference 1;
	 * the second gets open 3, close 4, reference 2 and is queued as a placeholder with those ids.
	 */
	private TypedPlaceable handleSourceGenericTagElement(XliffTranslatableContentBuilder builder,
			XliffPlaceableContentBuilder tagBuilder, Element tag, Element source, Map<String, Integer> tagMap,
			Map<String, Integer> tagRefMap, MutableInt maxId, MutableInt maxRefId, MutableBoolean isolated, String name,
			boolean forSDL, Queue<GenericPlaceholder> queue, Set<String> tagSet) {
		GenericPlaceholder genericGroupPlaceHolder = null;
		String tagId = tag.attributeValue(ID);
		boolean isDuplicatedGenericGroupPlaceHolder = false;
		if (!tagSet.contains(tagId)) {
			tagSet.add(tagId);
		} else {
			isDuplicatedGenericGroupPlaceHolder = true;
		}

		int thisRefId = maxRefId.intValue();
		maxRefId.increment();

		// The copy without content gives an empty element string for the opening placeable; the
		// "sdlxliff" path serializes it without namespace declarations.
		Element gTag = tag.createCopy();
		gTag.clearContent();
		tagBuilder = new XliffPlaceableContentBuilder();
		if (forSDL) {
			tagBuilder.addText(XmlUtils.asXmlNoNamespace(gTag));
		} else {
			tagBuilder.addText(XmlUtils.elementToString(gTag));
		}

		TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.OPEN, tagBuilder.getPlaceableContent(),
				mapXliffTagType(G), String.valueOf(maxId.intValue()));
		placeable.setReferenceId(String.valueOf(thisRefId));
		builder.addPlaceable(placeable);

		String key = tagId + "-open";
		// Only the first occurrence of an id is stored, so a repeated id keeps pointing at the
		// first element; repeats are tracked through the queue instead.
		if (!tagMap.containsKey(key)) {
			tagMap.put(key, maxId.intValue());
		}

		key = tagId + "-ref";
		if (!tagRefMap.containsKey(key)) {
			tagRefMap.put(key, thisRefId);
		}

		if (isDuplicatedGenericGroupPlaceHolder) {
			genericGroupPlaceHolder = new GenericPlaceholder();
			genericGroupPlaceHolder.setTagId(tagId);
			genericGroupPlaceHolder.setOpenId(maxId.intValue());
			genericGroupPlaceHolder.setRefId(thisRefId);
		}

		maxId.increment();
		convertSourceSegmentContent(builder, tag, tagMap, tagRefMap, maxId, maxRefId, forSDL, queue, tagSet);
		tagBuilder = new XliffPlaceableContentBuilder();
		tagBuilder.addText("</g>");
		placeable = new TypedPlaceable(PlaceableClosingType.CLOSE, tagBuilder.getPlaceableContent(),
				mapXliffTagType(G), String.valueOf(maxId.intValue()));
		placeable.setReferenceId(String.valueOf(thisRefId));

		key = tagId + "-close";
		if (!tagMap.containsKey(key)) {
			tagMap.put(key, maxId.intValue());
		}

		if (isDuplicatedGenericGroupPlaceHolder) {
			genericGroupPlaceHolder.setCloseId(maxId.intValue());
			queue.add(genericGroupPlaceHolder);
		}

		maxId.increment();

		return placeable;
	}

	/**
	 * Same id bookkeeping as g, but allowed only with preserve-mrk; the type comes from mtype with
	 * an "x-" prefix removed, so mtype="x-term" gives "mrk-term".
	 */
	private TypedPlaceable handleSourceMrkTagElement(XliffTranslatableContentBuilder builder,
			XliffPlaceableContentBuilder tagBuilder, Element tag, Map<String, Integer> tagMap,
			Map<String, Integer> tagRefMap, MutableInt maxId, MutableInt maxRefId, boolean forSDL,
			Queue<GenericPlaceholder> queue, Set<String> tagSet) {
		if (!extractionRules.isPreserveMrk()) {
			throw new RuntimeException(Messages.getString("XLIFFFilter.4"));
		}

		GenericPlaceholder genericMrkPlaceHolder = null;
		String tagId = tag.attributeValue(ID);
		boolean isDuplicatedMrkPlaceHolder = false;
		if (!tagSet.contains(tagId)) {
			tagSet.add(tagId);
		} else {
			isDuplicatedMrkPlaceHolder = true;
		}

		int thisRefId = maxRefId.intValue();
		maxRefId.increment();

		Element mrkTag = tag.createCopy();
		mrkTag.clearContent();
		tagBuilder = new XliffPlaceableContentBuilder();

		if (forSDL) {
			tagBuilder.addText(XmlUtils.asXmlNoNamespace(mrkTag));
		} else {
			tagBuilder.addText(XmlUtils.elementToString(mrkTag));
		}

		String mtype = tag.attributeValue(MTYPE);
		if (StringUtils.startsWith(mtype, "x-")) {
			mtype = mtype.substring(2);
		}

		mtype = "mrk-" + mtype;

		TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.OPEN, tagBuilder.getPlaceableContent(),
				mapXliffTagType(mtype), String.valueOf(maxId.intValue()));
		placeable.setReferenceId(String.valueOf(thisRefId));
		builder.addPlaceable(placeable);

		String key = tagId + "-open";
		if (!tagMap.containsKey(key)) {
			tagMap.put(key, maxId.intValue());
		}

		key = tagId + "-ref";
		if (!tagRefMap.containsKey(key)) {
			tagRefMap.put(key, thisRefId);
		}

		if (isDuplicatedMrkPlaceHolder) {
			genericMrkPlaceHolder = new GenericPlaceholder();
			genericMrkPlaceHolder.setOpenId(maxId.intValue());
			genericMrkPlaceHolder.setRefId(thisRefId);
		}

		maxId.increment();
		convertSourceSegmentContent(builder, tag, tagMap, tagRefMap, maxId, maxRefId, forSDL, queue, tagSet);
		tagBuilder = new XliffPlaceableContentBuilder();
		tagBuilder.addText("</mrk>");
		placeable = new TypedPlaceable(PlaceableClosingType.CLOSE, tagBuilder.getPlaceableContent(),
				mapXliffTagType(mtype), String.valueOf(maxId.intValue()));
		placeable.setReferenceId(String.valueOf(thisRefId));

		key = tagId + "-close";
		if (!tagMap.containsKey(key)) {
			tagMap.put(key, maxId.intValue());
		}

		if (isDuplicatedMrkPlaceHolder) {
			genericMrkPlaceHolder.setCloseId(maxId.intValue());
			queue.add(genericMrkPlaceHolder);
		}

		maxId.increment();

		return placeable;
	}

	/**
	 * Unrecognised inline elements become standalone placeholders holding their full XML, keyed in
	 * tagMap by name and id like ph.
	 */
	private TypedPlaceable handleSourceOtherTagElement(XliffPlaceableContentBuilder tagBuilder, Element tag,
			Map<String, Integer> tagMap, MutableInt maxId, String name) {
		TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, tagBuilder.getPlaceableContent(),
				mapXliffTagType(tag.attributeValue(CTYPE)), String.valueOf(maxId.intValue()));

		String tagId = tag.attributeValue(ID);
		if (StringUtils.isNotBlank(tagId)) {
			tagMap.put(name + tagId, maxId.intValue());
		}

		maxId.increment();
		return placeable;
	}

	private void addPlaceableToBuilder(XliffTranslatableContentBuilder builder, TypedPlaceable placeable,
			MutableBoolean isolated) {
		if (isolated.isTrue()) {
			builder.addIsolatedPlaceable(placeable);
		} else {
			builder.addPlaceable(placeable);
		}
	}

	/**
	 * Two passes over the same nodes: pairTagsClassifier marks which tag positions form pairs and
	 * then restores maxId; the conversion pass reads that map by the same counter values. The
	 * lookups therefore rely on both passes advancing maxId at the same points.
	 */
	private void convertSegmentAsHtml(XliffTranslatableContentBuilder builder, Element element, MutableInt maxId,
			MutableInt maxRefId) {
		Map<Integer, Boolean> pairTagMap = new LinkedHashMap<>();
		ArrayDeque<Tag> pairTagStack = new ArrayDeque<>();

		List<Node> contents = combineTextNodes(element.content());
		pairTagsClassifier(contents, pairTagMap, pairTagStack, maxId);

		// The stack was used to classify pairs; the conversion pass reuses it to carry reference
		// ids from openers to closers, so it must start empty.
		pairTagStack.clear();

		iterateNodesAndParseContentAsHtml(builder, contents, pairTagMap, pairTagStack, maxId, maxRefId);
	}

	/**
	 * Adjacent text nodes are merged into one clone of the first, so "a<" followed by "b>" becomes
	 * "a<b>" and can match as one tag; elements and CDATA stay separate, and other node types are
	 * not added.
	 */
	private List<Node> combineTextNodes(List<Node> contents) {
		List<Node> result = new ArrayList<>();
		List<Object> groups = new ArrayList<Object>();// List of Text or Node
		List<Text> textNodes = null;
		for (Node node : contents) {
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
			case Node.CDATA_SECTION_NODE:
				if (textNodes != null) {
					groups.add(textNodes);
					textNodes = null;
				}
				groups.add(node);
				break;
			case Node.TEXT_NODE:
				if (textNodes == null) {
					textNodes = new ArrayList<Text>();
				}
				textNodes.add((Text) node);
				break;
			}
		}
		if (textNodes != null) {
			groups.add(textNodes);
			textNodes = null;
		}

		for (Object obj : groups) {
			if (obj instanceof Node) {
				Node node = (Node) obj;
				result.add(node);
			} else if (obj instanceof List<?>) {
				textNodes = (List<Text>) obj;
				StringBuffer sb = new StringBuffer();
				for (Text textNode : textNodes) {
					sb.append(textNode.getText());
				}
				Text mergedText = (Text) textNodes.get(0).clone();
				mergedText.setText(sb.toString());
				result.add(mergedText);
			}
		}
		return result;
	}

	/**
	 * Elements count as one id each, and text and CDATA are scanned by htmlPairTagsHelper; maxId
	 * is reset to its starting value afterwards so the conversion pass reuses the same ids.
	 */
	private void pairTagsClassifier(List<Node> contents, Map<Integer, Boolean> pairTagMap,
			ArrayDeque<Tag> pairTagStack, MutableInt maxId) {
		int startId = maxId.intValue();

		for (Node node : contents) {
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				maxId.increment();
				break;
			case Node.TEXT_NODE:
				Text textNode = (Text) node;
				String line = textNode.getText();
				htmlPairTagsHelper(line, pairTagMap, pairTagStack, maxId);
				break;
			case Node.CDATA_SECTION_NODE:
				CDATA cdata = (CDATA) node;
				line = cdata.getText();
				htmlPairTagsHelper(line, pairTagMap, pairTagStack, maxId);
				break;
			}
		}

		maxId.setValue(startId);

	}

	private void iterateNodesAndParseContentAsHtml(XliffTranslatableContentBuilder builder, List<Node> contents,
			Map<Integer, Boolean> pairTagMap, ArrayDeque<Tag> pairTagStack, MutableInt maxId, MutableInt maxRefId) {
		for (Node node : contents) {
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element subElem = (Element) node;
				handleElemInHTML(builder, subElem, maxId);
				break;
			case Node.TEXT_NODE:
				Text textNode = (Text) node;
				String line = textNode.getText();
				convertSegmentAsHtml(builder, line, maxId, maxRefId, pairTagMap, pairTagStack);
				break;
			case Node.CDATA_SECTION_NODE:
				CDATA cdata = (CDATA) node;
				line = cdata.getText();
				convertSegmentAsHtml(builder, line, maxId, maxRefId, pairTagMap, pairTagStack);
				break;
			}
		}
	}

	/**
	 * A real child element in HTML mode becomes one standalone placeholder typed from its ctype,
	 * consuming one id.
	 */
	private void handleElemInHTML(XliffTranslatableContentBuilder builder, Element subElem, MutableInt maxId) {

		String ctype = subElem.attributeValue(CTYPE);
		if (StringUtils.isEmpty(ctype)) {
			ctype = "";
		}

		// Some formatting rules may need to kick in here.
		XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
		xPlaceableBuilder.addText(subElem.asXML());

		PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();

		TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content,
				mapHtmlTagType(PlaceableTagName.PH, ctype), String.valueOf(maxId.intValue()));
		maxId.increment();
		builder.addPlaceable(tag);

	}

	// convertSegmentAsHtml
	private void convertSegmentAsHtml(XliffTranslatableContentBuilder builder, String line, MutableInt maxId,
			MutableInt maxRefId, Map<Integer, Boolean> pairTagMap, ArrayDeque<Tag> pairTagStack) {
		int pos = 0;
		Matcher matcher = patternHTML.matcher(line);
		while (matcher.find(pos)) {
			// The part before the matched tag.
			if (matcher.start() > pos) {
				convertEntities(builder, line.substring(pos, matcher.start()), maxId, maxRefId);
			}

			// Some formatting rules may need to kick in here.
			XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
			String text = matcher.group();
			xPlaceableBuilder.addText(XmlUtils.encodeXmlEntities(text));
			PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();

			TypedPlaceable tag = null;
			if (matcher.group(1) != null) { // comments
				tag = handleCommentTag(content, maxId);
			} else if (matcher.group(2) != null) { // html starting tag
				tag = handleHtmlOpeningTags(content, matcher, maxId, maxRefId, pairTagMap, pairTagStack);
			} else if (matcher.group(3) != null) { // html ending tag
				tag = handleHtmlClosingTags(content, matcher, maxId, pairTagMap, pairTagStack);
			} else if (matcher.group(4) != null) {// xml alike
				tag = handleHtmlStandaloneTags(content, matcher, maxId);
			}

			maxId.increment();
			builder.addPlaceable(tag);
			pos = matcher.end();
		}

		// Anything leftover should be checked for entities
		if (pos < line.length()) {
			convertEntities(builder, line.substring(pos), maxId, maxRefId);
		}
	}

	private TypedPlaceable handleCommentTag(PlaceableContentBuilder.PlaceableContent content, MutableInt maxId) {
		TypedPlaceable tag;
		tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content,
				mapHtmlTagType(PlaceableTagName.PH, ""), String.valueOf(maxId.intValue()));
		return tag;
	}

	/**
	 * The tag name is the text before the first space, so "a href=x" gives "a". A paired opener
	 * pushes its reference id for the closer to reuse; maxRefId advances even for an unpaired
	 * opener.
	 */
	private TypedPlaceable handleHtmlOpeningTags(PlaceableContentBuilder.PlaceableContent content, Matcher matcher,
			MutableInt maxId, MutableInt maxRefId, Map<Integer, Boolean> pairTagMap, Deque<Tag> tagStack) {
		TypedPlaceable tag;
		String tagName;
		String group = matcher.group(2);
		if (StringUtils.contains(group, SPACE)) {
			tagName = StringUtils.substringBefore(group, SPACE).trim();
		} else {
			tagName = group.trim();
		}

		boolean paired = pairTagMap.getOrDefault(maxId.toInteger(), false);

		if (paired) {
			tag = new TypedPlaceable(PlaceableClosingType.OPEN, content, mapHtmlTagType(PlaceableTagName.BPT, tagName),
					String.valueOf(maxId.intValue()));
			tag.setReferenceId(String.valueOf(maxRefId.toInteger()));
			tagStack.push(new Tag(tagName, -1, maxRefId.toInteger()));
		} else {
			tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, mapHtmlTagType(PlaceableTagName.PH, tagName),
					String.valueOf(maxId.intValue()));
		}
		maxRefId.increment();

		return tag;
	}

	/**
	 * Whether paired or not, a closer takes the reference id of the most recent opener on the
	 * stack when one is there.
	 */
	private TypedPlaceable handleHtmlClosingTags(PlaceableContentBuilder.PlaceableContent content, Matcher matcher,
			MutableInt maxId, Map<Integer, Boolean> pairTagMap, Deque<Tag> tagStack) {
		TypedPlaceable tag;
		String tagName = matcher.group(3).trim();

		boolean paired = pairTagMap.getOrDefault(maxId.toInteger(), false);

		if (paired) {
			tag = new TypedPlaceable(PlaceableClosingType.CLOSE, content, mapHtmlTagType(PlaceableTagName.EPT, tagName),
					String.valueOf(maxId.intValue()));
		} else {
			tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, mapHtmlTagType(PlaceableTagName.PH, tagName),
					String.valueOf(maxId.intValue()));
		}
		if (!tagStack.isEmpty()) {
			Tag prevTag = tagStack.pop();
			tag.setReferenceId(String.valueOf(prevTag.getRefId()));
		}

		return tag;
	}

	/**
	 * A br placeholder gets a space as equivalent text, keeping words on either side apart in
	 * plain-text views.
	 */
	private TypedPlaceable handleHtmlStandaloneTags(PlaceableContentBuilder.PlaceableContent content, Matcher matcher,
			MutableInt maxId) {
		TypedPlaceable tag;
		String matchText = matcher.group(4);

		String tagName;
		if (StringUtils.contains(matchText, SPACE)) {
			tagName = StringUtils.substringBefore(matchText, SPACE).trim();
		} else {
			tagName = matchText.trim();
		}

		tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, mapHtmlTagType(PlaceableTagName.PH, tagName),
				String.valueOf(maxId.intValue()));

		if (StringUtils.equalsIgnoreCase(tagName, BR)) {
			tag.setEquivText(SPACE);
		}

		return tag;
	}

	/**
	 * Mirrors the conversion pass: each match occupies one counter value, and text between matches
	 * is scanned for formatting and entity matches so the counter stays aligned with
	 * convertEntities.
	 */
	private void htmlPairTagsHelper(String line, Map<Integer, Boolean> pairTagMap, ArrayDeque<Tag> pairTagStack, MutableInt tagId) {
		int pos = 0;
		Matcher matcher = patternHTML.matcher(line);
		while (matcher.find(pos)) {
			// The part before the matched tag.
			if (matcher.start() > pos) {
				htmlPairEntityHelper(line.substring(pos, matcher.start()), pairTagMap, tagId);
			}

			if (matcher.group(2) != null) { // html starting tag
				htmlOpeningTagsHelper(matcher, tagId, pairTagMap, pairTagStack);
			} else if (matcher.group(3) != null) { // html ending tag
				htmlClosingTagsHelper(matcher, tagId, pairTagMap, pairTagStack);
			} else {
				// comments and standalone tags
				pairTagMap.put(tagId.toInteger(), false);
			}
			tagId.increment();
			pos = matcher.end();
		}
		// Anything leftover should be checked for entities
		if (pos < line.length()) {
			htmlPairEntityHelper(line.substring(pos), pairTagMap, tagId);
		}
	}

	/**
	 * Every opener starts as unpaired; htmlClosingTagsHelper marks it paired when a closer with
	 * the same name arrives.
	 */
	private void htmlOpeningTagsHelper(Matcher matcher, MutableInt maxId, Map<Integer, Boolean> pairTagMap,
			ArrayDeque<Tag> pairTagStack) {
		String group = matcher.group(2);

		String tagName;
		if (StringUtils.contains(group, SPACE)) {
			tagName = StringUtils.substringBefore(matcher.group(2), SPACE).trim();
		} else {
			tagName = group.trim();
		}
		pairTagStack.push(new Tag(tagName, maxId.toInteger(), -1));
		pairTagMap.put(maxId.toInteger(), false);
	}

	private void htmlClosingTagsHelper(Matcher matcher, MutableInt maxId, Map<Integer, Boolean> pairTagMap,
			ArrayDeque<Tag> pairTagStack) {
		String tagName = matcher.group(3).trim();

		if (!pairTagStack.isEmpty()) { // unmatched tags
			ArrayDeque<Tag> tempStack = pairTagStack.clone();
			// Openers above the first one with the closer's name are popped and stay unpaired. For
			// "<b><i></b>" with ids 1, 2, 3, the i opener is popped, and b at 1 and the closer at
			// 3 are marked paired.
			while (!pairTagStack.isEmpty() && !StringUtils.equals(pairTagStack.peek().getTagName(), tagName)) {
				pairTagStack.pop();
			}

			if (!pairTagStack.isEmpty()) {
				Tag prevTag = pairTagStack.pop();
				// mark pair status
				pairTagMap.put(prevTag.getId(), true);
				pairTagMap.put(maxId.toInteger(), true);
			} else { // UNPAIRED
				// No opener with this name was found, so the closer's position is recorded as
				// unpaired.
				pairTagMap.put(maxId.toInteger(), false);
				pairTagStack = tempStack.clone();
			}
			tempStack.clear();
		} else { // html ending with empty stack
			pairTagMap.put(maxId.toInteger(), false);
		}
	}

	// to record the unpair entities and formatting tags and skip them
	private void htmlPairEntityHelper(String line, Map<Integer, Boolean> pairTagMap, MutableInt maxId) {
		int pos = 0;
		StringBuilder sb = new StringBuilder();
		// combine all patterns together
		for (Rule rule : extractionRules.getFormattingRules()) {
			sb.append("(").append(rule.getPrefix()).append(")|");
		}
		if (StringUtils.equals(MXLIFF_TYPE, datatype)) {
			sb.append(extractionRules.getMemsourceTextFormattingPattern()).append("|");
		}
		sb.append(patternEntities);

		Pattern internalTagRegexp = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
		Matcher matcher = internalTagRegexp.matcher(line);
		while (matcher.find(pos)) {
			pairTagMap.put(maxId.toInteger(), false);
			maxId.increment();
			pos = matcher.end();
		}
	}

	/**
	 * Text between entities goes through runFormattingRegexp when formatting rules exist; each
	 * entity becomes a standalone placeable. "&#169;" gets its decoded character as equivalent
	 * text, while "&#7;" decodes to a control character not allowed in XML and gets none.
	 */
	private void convertEntities(XliffTranslatableContentBuilder builder, String line, MutableInt maxId,
			MutableInt maxRefId) {
		int pos = 0;
		Matcher matcher = patternEntities.matcher(line);
		while (matcher.find(pos)) {
			// The part before the matched tag.
			if (matcher.start() > pos) {
				String subtext = line.substring(pos, matcher.start());
				if (!extractionRules.isFormattingRulesEmpty()) {
					runFormattingRegexp(builder, subtext, maxId, maxRefId);
				} else {
					builder.addText(subtext);
				}
			}

			// Some formatting rules may need to kick in here.
			XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
			String text = matcher.group();
			xPlaceableBuilder.addText(XmlUtils.encodeXmlEntities(text));
			PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();

			PlaceableTypeHolder type;
			if (matcher.group(1) != null) { // nbsp
				type = PlaceableTypeHolder.createInstance(X_NBSP);
			} else { // entities
				type = PlaceableTypeHolder.createInstance(X_ENTITY);
			}
			TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type,
					String.valueOf(maxId.intValue()));
			String decodedEntity = StringEscapeUtils.unescapeHtml(text);
			boolean validXmlChar = true;
			for (int i = 0, max = decodedEntity.length(); i < max; i++) {
				char ch = decodedEntity.charAt(i);
				if ((ch >= 0x0) && (ch <= 0x8) 
				        || (ch >= 0xB) && (ch <= 0xC) 
				        || (ch >= 0xE) && (ch <= 0x1F)) {
					validXmlChar = false;
					break;
				}
			}
			if (validXmlChar) {
				tag.setEquivText(decodedEntity);
			}
			builder.addPlaceable(tag);
			maxId.increment();
			pos = matcher.end();
		}
		// Anything leftover should be checked for formatting tags
		if (pos < line.length()) {
			String subtext = line.substring(pos);
			if (!extractionRules.isFormattingRulesEmpty()) {
				runFormattingRegexp(builder, subtext, maxId, maxRefId);
			} else {
				builder.addText(subtext);
			}
		}
	}

	// convertTargetSegmentContent
	private void convertTargetSegmentContent(XliffTranslatableContentBuilder builder, Element target,
			Map<String, Integer> tagMap, Map<String, Integer> tagRefMap, MutableInt maxId, MutableInt maxRefId,
			boolean forSDL, Queue<GenericPlaceholder> queue, Set<String> tagSet) {
		if (!extractionRules.isPreserveMrk()) {
			removeMrk(target);
		}

		StringBuffer sb = new StringBuffer();
		List<Node> content = target.content();
		for (Node node : content) {
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				handleTextOrCDataNode(builder, sb, node);
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (sb.length() > 0) {
					runFormattingRegexp(builder, sb.toString(), maxId, maxRefId);
					sb.setLength(0);
				}

				// Element type
				Element tag = (Element) node;
				XliffPlaceableContentBuilder tagBuilder = new XliffPlaceableContentBuilder();
				tagBuilder.addText(tag.asXML());

				TypedPlaceable placeable = null;

				MutableBoolean isolated = new MutableBoolean(false);
				String name = tag.getName();

				if (extractAsIsolatedTag(name)) {
					placeable = handleTargetItTagElement(tagBuilder, tag, tagMap, tagRefMap, maxId, isolated, name);
				} else if (name.equals(BPT) || name.equals(BX)) {
					placeable = handleTargetBptOrBxTagElement(tagBuilder, tag, tagMap, tagRefMap, maxId, maxRefId,
							isolated, name);
				} else if (name.equals(EPT) || name.equals(EX)) {
					placeable = handleTargetEptOrExTagElement(tagBuilder, tag, target, tagMap, tagRefMap, maxId,
							maxRefId, isolated, name);
				} else if (name.equals(PH) || name.equals(X)) {
					placeable = handleTargetPhOrXTagElement(tagBuilder, tag, tagMap, maxId, name);
				} else if (name.equals(IT)) {
					placeable = handleTargetItTagElement(tagBuilder, tag, tagMap, tagRefMap, maxId, isolated, name);
				} else if (name.equals(G)) {
					placeable = handleTargetGenericTagElement(builder, tagBuilder, tag, target, tagMap, tagRefMap,
							maxId, maxRefId, isolated, name, forSDL, queue, tagSet);
				} else if (name.equals(MRK)) {
					placeable = handleTargetMrkTagElement(builder, tagBuilder, tag, tagMap, tagRefMap, maxId, maxRefId,
							forSDL, queue, tagSet);
				} else {
					placeable = handleTargetOtherTagElement(tagBuilder, tag, tagMap, maxId, name);
				}

				addPlaceableToBuilder(builder, placeable, isolated);
			}
		}

		// the remaining text until the next tag
		if (sb.length() > 0) {
			runFormattingRegexp(builder, sb.toString(), maxId, maxRefId);
			sb.setLength(0);
		}
	}

	/**
	 * Looks up name+id, replaced by the "-open" key when there is no rid; a miss takes a new id. A
	 * reference id not found is allocated and stored, so a matching ept later in the same target
	 * finds it.
	 */
	private TypedPlaceable handleTargetBptOrBxTagElement(XliffPlaceableContentBuilder tagBuilder, Element tag,
			Map<String, Integer> tagMap, Map<String, Integer> tagRefMap, MutableInt maxId, MutableInt maxRefId,
			MutableBoolean isolated, String name) {
		TypedPlaceable placeable;

		String tagId = tag.attributeValue(ID);
		String tagRefId = tag.attributeValue(RID);

		Integer id = tagMap.get(name + tagId);
		if (StringUtils.isBlank(tagRefId)) {
			id = tagMap.get(name + tagId + "-open");
		}
		if (id == null) {
			id = maxId.intValue();
			maxId.increment();
		}
		Integer refId = getRefIdFromTagRefMap(tagRefMap, tagRefId, tagId);
		if (refId == null) { // Not able to resolve by id
			refId = maxRefId.intValue();
			maxRefId.increment();

			if (StringUtils.isNotBlank(tagRefId)) {
				tagRefMap.put(REF + tagRefId, refId);
			} else {
				tagRefMap.put(ID + tagId, refId);
			}
		}

		if (debug) {
			System.err.println("T tagMap = " + tagMap);
			System.err.println("T tagRefMap = " + tagRefMap);
			System.err.println("T BPT type " + mapXliffTagType(tag.attributeValue(CTYPE)).getType() + " id=" + id
					+ " refId=" + refId);
		}

		placeable = new TypedPlaceable(PlaceableClosingType.OPEN, tagBuilder.getPlaceableContent(),
				mapXliffTagType(tag.attributeValue(CTYPE)), String.valueOf(id));
		placeable.setReferenceId(String.valueOf(refId));
		return placeable;
	}

	/**
	 * Like the source closer, a blank ctype is taken from the partner bpt or bx within the target,
	 * or becomes "unknown"; the reference id is only looked up, never allocated.
	 */
	private TypedPlaceable handleTargetEptOrExTagElement(XliffPlaceableContentBuilder tagBuilder, Element tag,
			Element target, Map<String, Integer> tagMap, Map<String, Integer> tagRefMap, MutableInt maxId,
			MutableInt maxRefId, MutableBoolean isolated, String name) {
		String tagId = tag.attributeValue(ID);
		String tagRefId = tag.attributeValue(RID);
		String ctype = tag.attributeValue(CTYPE);

		if (StringUtils.isBlank(ctype)) {
			Element bpt = null;
			String searchName = (name.equals(EPT)) ? BPT : BX;
			if (StringUtils.isNotBlank(tagRefId)) {
				bpt = (Element) target
						.selectSingleNode(".//*[name() = '" + searchName + "' and @rid='" + tagRefId + "']");
			} else {
				bpt = (Element) target.selectSingleNode(".//*[name() = '" + searchName + "' and @id='" + tagId + "']");
			}
			if (bpt != null) {
				ctype = bpt.attributeValue(CTYPE);
			} else {
				ctype = UNKNOWN;
			}
		}

		Integer id = tagMap.get(name + tagId);
		if (StringUtils.isBlank(tagRefId)) {
			id = tagMap.get(name + tagId + "-close");
		}
		if (id == null) {
			id = maxId.intValue();
			maxId.increment();
		}
		Integer refId = getRefIdFromTagRefMap(tagRefMap, tagRefId, tagId);

		TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.CLOSE, tagBuilder.getPlaceableContent(),
				mapXliffTagType(ctype), String.valueOf(id));
		placeable.setReferenceId(String.valueOf(refId));
		return placeable;
	}

	/**
	 * Reuses the source id for the same name and id, otherwise takes the next free id.
	 */
	private TypedPlaceable handleTargetPhOrXTagElement(XliffPlaceableContentBuilder tagBuilder, Element tag,
			Map<String, Integer> tagMap, MutableInt maxId, String name) {
		Integer id;
		id = tagMap.get(name + tag.attributeValue(ID));
		if (id == null) {
			id = maxId.intValue();
			maxId.increment();
		}
		return new TypedPlaceable(PlaceableClosingType.STANDALONE, tagBuilder.getPlaceableContent(),
				mapXliffTagType(tag.attributeValue(CTYPE)), String.valueOf(id));
	}

	/**
	 * Always isolated; the id and reference id are reused from the source when present, and the
	 * closing type follows the same rule as the source it handler.
	 */
	private TypedPlaceable handleTargetItTagElement(XliffPlaceableContentBuilder tagBuilder, Element tag,
			Map<String, Integer> tagMap, Map<String, Integer> tagRefMap, MutableInt maxId, MutableBoolean isolated,
			String name) {
		String tagId = tag.attributeValue(ID);
		String tagRefId = tag.attributeValue(RID);
		Integer id = tagMap.get(name + tagId);
		if (id == null) {
			id = maxId.intValue();
			maxId.increment();
		}
		Integer refId = getRefIdFromTagRefMap(tagRefMap, tagRefId, tagId);
		PlaceableClosingType closingType = getItTagPlaceableClosingType(name, tag);
		TypedPlaceable placeable = new TypedPlaceable(closingType, tagBuilder.getPlaceableContent(),
				mapXliffTagType(tag.attributeValue(CTYPE)), String.valueOf(id));
		placeable.setReferenceId(String.valueOf(refId));
		isolated.setValue(true);
		return placeable;
	}

	/**
	 * bpt and bx give OPEN, ept and ex give CLOSE; for it tags, pos="open" gives OPEN and any
	 * other value, including a missing pos, gives CLOSE.
	 */
	private PlaceableClosingType getItTagPlaceableClosingType(String name, Element tag) {
		if (ISOLATED_TAGS.contains(name)) {
			return (name.equals(BPT) || name.equals(BX)) ? PlaceableClosingType.OPEN : PlaceableClosingType.CLOSE;
		} else {
			return (OPEN.equals(tag.attributeValue(POS)) ? PlaceableClosingType.OPEN : PlaceableClosingType.CLOSE);
		}
	}

	/**
	 * Uses the REF-prefixed key when a rid exists and the ID-prefixed key otherwise, matching the
	 * keys the bpt and ept handlers store.
	 */
	private Integer getRefIdFromTagRefMap(Map<String, Integer> tagRefMap, String tagRefId, String tagId) {
		Integer refId;
		if (StringUtils.isNotBlank(tagRefId)) {
			refId = tagRefMap.get(REF + tagRefId);
		} else {
			refId = tagRefMap.get(ID + tagId);
		}
		return refId;
	}

	/**
	 * A repeated id takes its opening and reference ids from the queued source placeholder and a
	 * fresh closing id; a first occurrence reuses the source's "-open", "-ref" and "-close"
	 * entries, allocating fresh ids only on a miss.
	 */
	private TypedPlaceable handleTargetGenericTagElement(XliffTranslatableContentBuilder builder,
			XliffPlaceableContentBuilder tagBuilder, Element tag, Element target, Map<String, Integer> tagMap,
			Map<String, Integer> tagRefMap, MutableInt maxId, MutableInt maxRefId, MutableBoolean isolated, String name,
			boolean forSDL, Queue<GenericPlaceholder> queue, Set<String> tagSet) {
		String tagId = tag.attributeValue(ID);
		boolean isDuplicatedGenericGroupPlaceHolder = false;

		if (!tagSet.contains(tagId)) {
			tagSet.add(tagId);
		} else {
			isDuplicatedGenericGroupPlaceHolder = true;
		}

		Integer idOpen;
		Integer refId;
		GenericPlaceholder genericGroupPlaceholder = null;

		if (isDuplicatedGenericGroupPlaceHolder) {
			Integer[] result = findGenericPlaceholderWithSameId(queue, genericGroupPlaceholder, maxId, tagId);
			idOpen = result[0];
			refId = result[1];
		} else {
			idOpen = tagMap.get(tagId + "-open");
			if (idOpen == null) {
				idOpen = maxId.intValue();
				maxId.increment();
			}
			refId = tagRefMap.get(tagId + "-ref");
			if (refId == null) {
				refId = maxRefId.intValue();
				maxRefId.increment();
			}
		}

		Element gTag = tag.createCopy();
		gTag.clearContent();

		tagBuilder = new XliffPlaceableContentBuilder();

		if (forSDL) {
			tagBuilder.addText(XmlUtils.asXmlNoNamespace(gTag));
		} else {
			tagBuilder.addText(XmlUtils.elementToString(gTag));
		}
		TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.OPEN, tagBuilder.getPlaceableContent(),
				mapXliffTagType(G), String.valueOf(idOpen));
		placeable.setReferenceId(String.valueOf(refId));
		builder.addPlaceable(placeable);

		// Children are converted before the closing id is chosen, so nested tags allocate any new
		// ids ahead of it.
		convertTargetSegmentContent(builder, tag, tagMap, tagRefMap, maxId, maxRefId, forSDL, queue, tagSet);
		Integer idClose = null;
		if (isDuplicatedGenericGroupPlaceHolder) {
			idClose = maxId.intValue();
			maxId.increment();
		} else {
			idClose = tagMap.get(tagId + "-close");
			if (idClose == null) {
				idClose = maxId.intValue();
				maxId.increment();
			}
		}
		tagBuilder = new XliffPlaceableContentBuilder();
		tagBuilder.addText("</g>");
		placeable = new TypedPlaceable(PlaceableClosingType.CLOSE, tagBuilder.getPlaceableContent(), mapXliffTagType(G),
				String.valueOf(idClose));

		placeable.setReferenceId(String.valueOf(refId));

		return placeable;
	}

	/**
	 * Mirrors the target g handler for mrk, allowed only with preserve-mrk, with the type built
	 * from mtype as on the source side.
	 */
	private TypedPlaceable handleTargetMrkTagElement(XliffTranslatableContentBuilder builder,
			XliffPlaceableContentBuilder tagBuilder, Element tag, Map<String, Integer> tagMap,
			Map<String, Integer> tagRefMap, MutableInt maxId, MutableInt maxRefId, boolean forSDL,
			Queue<GenericPlaceholder> queue, Set<String> tagSet) {
		if (!extractionRules.isPreserveMrk()) {
			throw new RuntimeException(Messages.getString("XLIFFFilter.4"));
		}

		String tagId = tag.attributeValue(ID);
		boolean isDuplicatedGenericMrkPlaceHolder = false;
		if (!tagSet.contains(tagId)) {
			tagSet.add(tagId);
		} else {
			isDuplicatedGenericMrkPlaceHolder = true;
		}

		Integer idOpen = null;
		Integer refId = null;
		GenericPlaceholder genericMrkPlaceholder = null;

		if (!isDuplicatedGenericMrkPlaceHolder) {
			idOpen = tagMap.get(tagId + "-open");
			if (idOpen == null) {
				idOpen = maxId.intValue();
				maxId.increment();
			}

			refId = tagRefMap.get(tagId + "-ref");
			if (refId == null) {
				refId = maxRefId.intValue();
				maxRefId.increment();
			}
		} else {
			Integer[] result = findGenericPlaceholderWithSameId(queue, genericMrkPlaceholder, maxId, tagId);
			idOpen = result[0];
			refId = result[1];
		}

		Element mrkTag = tag.createCopy();
		mrkTag.clearContent();

		tagBuilder = new XliffPlaceableContentBuilder();

		if (forSDL) {
			tagBuilder.addText(XmlUtils.asXmlNoNamespace(mrkTag));
		} else {
			tagBuilder.addText(XmlUtils.elementToString(mrkTag));
		}

		String mtype = tag.attributeValue(MTYPE);
		if (StringUtils.startsWith(mtype, "x-")) {
			mtype = mtype.substring(2);
		}

		mtype = "mrk-" + mtype;

		TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.OPEN, tagBuilder.getPlaceableContent(),
				mapXliffTagType(mtype), String.valueOf(idOpen));
		placeable.setReferenceId(String.valueOf(refId));
		builder.addPlaceable(placeable);

		convertTargetSegmentContent(builder, tag, tagMap, tagRefMap, maxId, maxRefId, forSDL, queue, tagSet);

		Integer idClose = null;
		if (isDuplicatedGenericMrkPlaceHolder) {
			idClose = maxId.intValue();
			maxId.increment();
		} else {
			idClose = tagMap.get(tagId + "-close");
			if (idClose == null) {
				idClose = maxId.intValue();
				maxId.increment();
			}
		}
		tagBuilder = new XliffPlaceableContentBuilder();
		tagBuilder.addText("</mrk>");
		placeable = new TypedPlaceable(PlaceableClosingType.CLOSE, tagBuilder.getPlaceableContent(), mapXliffTagType(mtype),
				String.valueOf(idClose));

		placeable.setReferenceId(String.valueOf(refId));

		return placeable;
	}

	private TypedPlaceable handleTargetOtherTagElement(XliffPlaceableContentBuilder tagBuilder, Element tag,
			Map<String, Integer> tagMap, MutableInt maxId, String name) {
		Integer id;
		id = tagMap.get(name + tag.attributeValue(ID));
		if (id == null) {
			id = maxId.intValue();
			maxId.increment();
		}
		return new TypedPlaceable(PlaceableClosingType.STANDALONE, tagBuilder.getPlaceableContent(),
				mapXliffTagType(tag.attributeValue(CTYPE)), String.valueOf(id));
	}

	/**
	 * The first queued placeholder with the same tag id is removed, so repeated target elements
	 * consume source placeholders in order. Without a match a new opening id is taken and the
	 * reference id stays null.
	 */
	private Integer[] findGenericPlaceholderWithSameId(Queue<GenericPlaceholder> queue,
			GenericPlaceholder genericPlaceholder, MutableInt maxId, String tagId) {
		Integer[] result = new Integer[2];
		Integer idOpen = null;
		Integer refId = null;
		boolean isFound = false;
		for (GenericPlaceholder item : queue) {
			if (StringUtils.equals(tagId, item.getTagId())) {
				isFound = true;
				try {
					genericPlaceholder = (GenericPlaceholder) item.clone();
				} catch (CloneNotSupportedException e) {
				}
				// Remove the item from the queue
				queue.remove(item);
				break;
			}
		}

		if (!isFound) {
			// no previous source open placeholder
			idOpen = maxId.intValue();
			maxId.increment();
		} else {
			idOpen = genericPlaceholder.getOpenId();
			refId = genericPlaceholder.getRefId();
		}

		result[0] = idOpen;
		result[1] = refId;
		return result;
	}

	/**
	 * Builds one case-insensitive alternation from the formatting rule prefixes plus, for
	 * "mxliff", the marker pattern. Callers pass text here only when formatting rules exist, so at
	 * least one branch remains after the trailing bar is dropped.
	 */
	private void runFormattingRegexp(XliffTranslatableContentBuilder builder, String text, MutableInt maxId,
			MutableInt maxRefId) {
		// In here we are running the known formatting codes through some regular expressions.
		// This is a very basic parser
		// but it'll work for our purposes
		StringBuffer sb = new StringBuffer();
		for (Rule rule : extractionRules.getFormattingRules()) {
			sb.append("(").append(rule.getPrefix()).append(")|");
		}
		if (StringUtils.equals(MXLIFF_TYPE, datatype)) {
			sb.append(extractionRules.getMemsourceTextFormattingPattern()).append("|");
		}
		sb.setLength(sb.length() - 1);
		int pos = 0;

		Pattern internalTagRegexp = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
		Matcher matcher = internalTagRegexp.matcher(text);

		Map<Integer, Boolean> pairTagMap = new LinkedHashMap<>();
		ArrayDeque<Tag> pairTagStack = new ArrayDeque<>();

		// Pre-scans the whole text to decide which markers pair up; both pre-scans restore maxId
		// and maxRefId, so the loop below assigns the same ids the map was keyed by.
		computeMemoQFixedInternalTagPairMap(text, matcher, pairTagMap, pairTagStack, maxId, maxRefId);
		computeMemsourceTextFormattingTagPairMap(matcher, pairTagMap, pairTagStack, maxId, maxRefId);
		// Emptied because the loop below pushes reference ids onto it for closers to pop.
		pairTagStack.clear();

		// Counts the "mxliff" open and close markers handled so far and is added to maxId for
		// those placeables.
		MutableInt formattingTagOffset = new MutableInt(0);

		while (matcher.find(pos)) {
			// The part before the matched tag.
			if (matcher.start() > pos) {
				builder.addText(text.substring(pos, matcher.start()));
			}

			// The matched formatting tag. Could be more than one tag
			String content = matcher.group();
			// Markers naming two formats at once, such as "{bi>", are split into one placeable per
			// format.
			if (content.length() > 3
					&& content.matches(".*\\{([a-zA-Z_^]){2}>|<([a-zA-Z_^]){2}\\}.*")) {
				handleConflatedFormattingTags(builder, content, matcher, pairTagMap, pairTagStack, maxId, maxRefId,
						formattingTagOffset);
			} else {
				PlaceableTypeHolder type;
				// Exact newline sequences become linefeed placeables with their content encoded by
				// FormatHelper; other matches are typed by getTypeForFormatting.
				if (isNewLine(content)) {
					content = FormatHelper.encodeString(content);
					type = PlaceableTypeHolder.createInstance(X_LINEFEED);
				} else {
					type = getTypeForFormatting(content);
				}

				TypedPlaceable placeable = getPlaceableForFormatting(content, matcher, type, pairTagMap, pairTagStack,
						maxId, maxRefId, formattingTagOffset);
				builder.addPlaceable(placeable);
			}
			pos = matcher.end();
		}

		if (pos < text.length()) {
			builder.addText(text.substring(pos));
		}
	}

	/**
	 * "{bi>" yields "{b>" then "{i>"; "<ib}" is stripped to "ib", reversed to "bi", and yields
	 * "<b}" then "<i}".
	 */
	private void handleConflatedFormattingTags(XliffTranslatableContentBuilder builder, String content, Matcher matcher,
			Map<Integer, Boolean> pairTagMap, ArrayDeque<Tag> pairTagStack, MutableInt maxId, MutableInt maxRefId, MutableInt offset) {
		boolean isOpen = content.contains("{");
		boolean isClose = content.contains("}");
		String parsedTag = content.replaceAll("[{><}]", "");

		if (isClose) {
			parsedTag = new StringBuilder(parsedTag).reverse().toString();
		}

		for (char tagType : parsedTag.toCharArray()) {
			String newTag = createTag(tagType, isOpen, isClose);
			PlaceableTypeHolder type = getTypeForFormatting(newTag);
			TypedPlaceable placeable = getPlaceableForFormatting(newTag, matcher, type, pairTagMap, pairTagStack,
					maxId, maxRefId, offset);
			builder.addPlaceable(placeable);
		}
	}

	/**
	 * Opening wins when both flags are set; with neither, the result is empty.
	 */
	private String createTag(char tagType, boolean isOpen, boolean isClose) {
		if (isOpen) {
			return "{" + tagType + ">";
		} else if (isClose) {
			return "<" + tagType + "}";
		}
		return "";
	}

	/**
	 * Outside "mxliff" every match is X_UNKNOWN; inside, each known open or close marker maps to
	 * its format, and anything else is X_UNKNOWN.
	 */
	private PlaceableTypeHolder getTypeForFormatting(String content) {
		if (!StringUtils.equals(MXLIFF_TYPE, datatype)) {
			return PlaceableTypeHolder.createInstance(X_UNKNOWN);
		}

		switch (content) {
		case MEMSOURCE_BOLD_OPEN_TAG:
		case MEMSOURCE_BOLD_CLOSE_TAG:
			return PlaceableTypeHolder.createInstance(BOLD);
		case MEMSOURCE_ITALICS_OPEN_TAG:
		case MEMSOURCE_ITALICS_CLOSE_TAG:
			return PlaceableTypeHolder.createInstance(ITALICS);
		case MEMSOURCE_UNDERLINE_OPEN_TAG:
		case MEMSOURCE_UNDERLINE_CLOSE_TAG:
			return PlaceableTypeHolder.createInstance(UNDERLINE);
		case MEMSOURCE_SUPERSCRIPT_OPEN_TAG:
		case MEMSOURCE_SUPERSCRIPT_CLOSE_TAG:
			return PlaceableTypeHolder.createInstance(SUPERSCRIPT);
		case MEMSOURCE_SUBSCRIPT_OPEN_TAG:
		case MEMSOURCE_SUBSCRIPT_CLOSE_TAG:
			return PlaceableTypeHolder.createInstance(SUBSCRIPT);
		default:
			return PlaceableTypeHolder.createInstance(X_UNKNOWN);
		}
	}

	/**
	 * Outside "mxliff" every match goes through createTypePlaceable with no offset. Inside, known
	 * markers get empty content and advance the offset, and other matches use createTypePlaceable
	 * with the current offset.
	 */
	private TypedPlaceable getPlaceableForFormatting(String content, Matcher matcher, PlaceableTypeHolder type,
			Map<Integer, Boolean> pairTagMap, ArrayDeque<Tag> pairTagStack, MutableInt maxId, MutableInt maxRefId, MutableInt offset) {
		if (!StringUtils.equals(MXLIFF_TYPE, datatype)) {
			return createTypePlaceable(content, type, pairTagMap, pairTagStack, maxId, maxRefId, 0);
		}

		switch (content) {
		case MEMSOURCE_BOLD_OPEN_TAG:
		case MEMSOURCE_ITALICS_OPEN_TAG:
		case MEMSOURCE_UNDERLINE_OPEN_TAG:
		case MEMSOURCE_SUPERSCRIPT_OPEN_TAG:
		case MEMSOURCE_SUBSCRIPT_OPEN_TAG:
			TypedPlaceable placeable = createOpenTypePlaceable("", matcher, type, pairTagMap, pairTagStack, maxId, maxRefId, offset.intValue());
			offset.increment();
			return placeable;
		case MEMSOURCE_BOLD_CLOSE_TAG:
		case MEMSOURCE_ITALICS_CLOSE_TAG:
		case MEMSOURCE_UNDERLINE_CLOSE_TAG:
		case MEMSOURCE_SUPERSCRIPT_CLOSE_TAG:
		case MEMSOURCE_SUBSCRIPT_CLOSE_TAG:
			placeable = createClosedTypePlaceable("", type, pairTagStack, maxId, offset.intValue());
			offset.increment();
			return placeable;
		default:
			return createTypePlaceable(content, type, pairTagMap, pairTagStack, maxId, maxRefId, offset.intValue());
		}
	}

	/**
	 * Returns at once when the text has no match. Matches the sub-pattern rejects consume one id;
	 * openers push one Tag per letter, and closers pop to the same letter and mark both ends
	 * paired. An opener "bi" at id 5 takes ids 5 and 6, and the next match starts at 7.
	 */
	private void computeTagPairMap(Matcher matcher, Map<Integer, Boolean> pairTagMap,
			ArrayDeque<Tag> pairTagStack, MutableInt maxId, MutableInt maxRefId, Pattern subPattern) {
		if (!matcher.find()) {
			return;
		}

		int startId = maxId.intValue();
		int startRefId = maxRefId.intValue();
		int pos = 0;
		Pattern isolatedMQNumTagPattern = null;

		while (matcher.find(pos)) {
			String group = matcher.group();
			Matcher subMatcher = subPattern.matcher(group);
			if (!subMatcher.find()) {
				// Retrieve all Num tags
				if (subPattern == extractionRules.getMQNumTagPattern()) {
					isolatedMQNumTagPattern = extractionRules.getMQNumTagPattern();
					Matcher isolatedMQNumTagMatcher = isolatedMQNumTagPattern.matcher(group);
					if (isolatedMQNumTagMatcher.find()) {
						pos = matcher.end();
						continue;
					}
				}

				// IsolatedTagPlaceHolder, (eIT, bIT, other placeholder)
				maxId.increment();
				pos = matcher.end();
				continue;
			}

			if (subMatcher.group(1) != null) { // bpt, bx tags
				String tagName = subMatcher.group(2);
				if (tagName.length() > 1) {
						for (int i = 0; i < tagName.length(); i++) {
							pairTagStack.push(new Tag(tagName.substring(i, i + 1), maxId.intValue(), -1));
							pairTagMap.put(maxId.intValue(), false);
							maxId.increment();
						}
						maxId.decrement();
				} else {
					pairTagStack.push(new Tag(tagName, maxId.intValue(), -1));
					pairTagMap.put(maxId.intValue(), false);
				}
			} else if (subMatcher.group(3) != null) { // ept, ex tags
				String tagName = subMatcher.group(4);

				if (pairTagStack.isEmpty()) { // html ending with empty stack
					pairTagMap.put(maxId.intValue(), false);
				} else {
					ArrayDeque<Tag> tempStack = pairTagStack.clone();
					if (tagName.length() > 1) {
						tagName = new StringBuilder(tagName).reverse().toString();
					}
					for (int i = 0; i < tagName.length(); i++) {
						while (!pairTagStack.isEmpty() && !StringUtils.equals(pairTagStack.peek().getTagName(),
								tagName.substring(i, i + 1))) {
							pairTagStack.pop();
						}

						if (!pairTagStack.isEmpty()) {
							Tag prevTag = pairTagStack.pop();
							// mark pair status
							pairTagMap.put(prevTag.getId(), true);
							pairTagMap.put(maxId.toInteger(), true);
						} else { // UNPAIRED
							pairTagMap.put(maxId.toInteger(), false);
							// For a single-letter closer with no matching opener, the local stack
							// is replaced by the copy taken before the search, so openers it
							// popped stay available to later closers in the same text.
							pairTagStack = tempStack.clone();
						}
						if (tagName.length() > 1 && i != tagName.length() - 1) {
							maxId.increment();
						}
						tempStack.clear();
					}
				}
			}
			maxId.increment();
			pos = matcher.end();
		}

		// Restores both counters so the conversion loop assigns the same ids the pair map was
		// keyed by.
		maxId.setValue(startId);
		maxRefId.setValue(startRefId);

	}

	private void computeMemoQFixedInternalTagPairMap(String text, Matcher matcher, Map<Integer, Boolean> pairTagMap,
			ArrayDeque<Tag> pairTagStack, MutableInt maxId, MutableInt maxRefId) {
		computeTagPairMap(matcher, pairTagMap, pairTagStack, maxId, maxRefId, extractionRules.getMQNumTagPattern());
	}

	private void computeMemsourceTextFormattingTagPairMap(Matcher matcher, Map<Integer, Boolean> pairTagMap,
			ArrayDeque<Tag> pairTagStack, MutableInt maxId, MutableInt maxRefId) {
		if (!StringUtils.equals(MXLIFF_TYPE, datatype)) {
			return;
		}

		computeTagPairMap(matcher, pairTagMap, pairTagStack, maxId, maxRefId, extractionRules.getMemsourceTextFormattingPattern());
	}

	/**
	 * Placeables matched by the internal-tag pattern become OPEN or CLOSE (group 1 openers, group
	 * 3 closers); anything else stays standalone. maxId advances by one in both cases.
	 */
	private TypedPlaceable createTypePlaceable(String content, PlaceableTypeHolder type,
			Map<Integer, Boolean> pairTagMap, ArrayDeque<Tag> pairTagStack, MutableInt maxId, MutableInt maxRefId, int offset) {
		Matcher matcher = extractionRules.getMQNumTagPattern().matcher(content);

		TypedPlaceable placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type,
				String.valueOf(maxId.intValue() + offset));

		if (!matcher.find()) {
			// IsolatedTagPlaceHolder, (eIT, bIT, other placeholder)
			maxId.increment();
		} else {
			if (matcher.group(1) != null) { // bpt,bx fixed internal tags
				placeable = createOpenTypePlaceable(content, matcher, type, pairTagMap, pairTagStack, maxId, maxRefId, offset);
			} else if (matcher.group(3) != null) { // ept,ex fixed internal tags
				placeable = createClosedTypePlaceable(content, type, pairTagStack, maxId, offset);
			}
			maxId.increment();
		}

		return placeable;
	}

	/**
	 * A paired opener pushes its reference id so the next closer can reuse it; maxRefId advances
	 * even for an unpaired opener, mirroring the pre-scan.
	 */
	private TypedPlaceable createOpenTypePlaceable(String content, Matcher matcher, PlaceableTypeHolder type,
			Map<Integer, Boolean> pairTagMap, ArrayDeque<Tag> pairTagStack, MutableInt maxId, MutableInt maxRefId, int offset) {
		TypedPlaceable placeable;

		String tagName = matcher.group(2);
		boolean paired = pairTagMap.getOrDefault(maxId.toInteger(), false);

		if (paired) {
			placeable = new TypedPlaceable(PlaceableClosingType.OPEN, content, type, String.valueOf(maxId.intValue() + offset));
			placeable.setReferenceId(String.valueOf(maxRefId.toInteger()));
			pairTagStack.push(new Tag(tagName, -1, maxRefId.toInteger()));
		} else {
			placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type, String.valueOf(maxId.intValue() + offset));
		}
		maxRefId.increment();

		return placeable;
	}

	private TypedPlaceable createOpenTypePlaceable(String content, Matcher matcher, PlaceableTypeHolder type,
			Map<Integer, Boolean> pairTagMap, ArrayDeque<Tag> pairTagStack, MutableInt maxId, MutableInt maxRefId) {
		TypedPlaceable placeable;
		String tagName = matcher.group(2);

		boolean paired = pairTagMap.getOrDefault(maxId.toInteger(), false);

		if (paired) {
			placeable = new TypedPlaceable(PlaceableClosingType.OPEN, content, type, String.valueOf(maxId.intValue()));
			placeable.setReferenceId(String.valueOf(maxRefId.toInteger()));
			pairTagStack.push(new Tag(tagName, -1, maxRefId.toInteger()));
		} else {
			placeable = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type, String.valueOf(maxId.intValue()));
		}
		maxRefId.increment();

		return placeable;
	}

	/**
	 * A closer takes the reference id of the most recent opener on the stack, whatever its name,
	 * and becomes standalone only when the stack is empty.
	 */
	private TypedPlaceable createClosedTypePlaceable(String content, PlaceableTypeHolder type, ArrayDeque<Tag> pairTagStack,
			MutableInt maxId, int offset) {
		TypedPlaceable tag;
		if (!pairTagStack.isEmpty()) {
			tag = new TypedPlaceable(PlaceableClosingType.CLOSE, content, type, String.valueOf(maxId.intValue() + offset));
			Tag prevTag = pairTagStack.pop();
			tag.setReferenceId(String.valueOf(prevTag.getRefId()));
		} else { // unpaired tag
			tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type, String.valueOf(maxId.intValue() + offset));
		}
		return tag;
	}

	private TypedPlaceable createClosedTypePlaceable(String content, PlaceableTypeHolder type,
			Map<Integer, Boolean> pairTagMap, ArrayDeque<Tag> pairTagStack, MutableInt maxId) {
		TypedPlaceable tag;
		boolean paired = pairTagMap.getOrDefault(maxId.toInteger(), false);
		if (paired) {
			tag = new TypedPlaceable(PlaceableClosingType.CLOSE, content, type, String.valueOf(maxId.intValue()));
		} else {
			tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type, String.valueOf(maxId.intValue()));
		}
		if (!pairTagStack.isEmpty()) {
			Tag prevTag = pairTagStack.pop();
			tag.setReferenceId(String.valueOf(prevTag.getRefId()));
		}
		return tag;
	}

	// convertTargetSegmentText
	private void convertTargetSegmentText(XliffTranslatableContentBuilder builder, Element target) {
		List<org.dom4j.Node> content = target.content();
		for (org.dom4j.Node node : content) {
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) { // Text or CDATA
				if (StringUtils.isNotBlank(node.getText())) {
					builder.addText(node.getText());
				}
			}
		}
	}

	// mapXliffTagType
	private PlaceableTypeHolder mapXliffTagType(String type) {
		if (StringUtils.isEmpty(type))
			type = UNKNOWN;

		// normalize
		return PlaceableTypeHolder.createInstance(org.brarimex.foundation3.placeables.DefaultPlaceableTypes.normalizeType(type));
	}

	// mapXliffTargetState
	private XliffTargetStateEnum mapXliffTargetState(String state) {
		if (StringUtils.isEmpty(state))
			return XliffTargetStateEnum.NEW;

		for (XliffTargetStateEnum value : XliffTargetStateEnum.values()) {
			if (value.getState().equals(state)) {
				return value;
			}
		}
		return XliffTargetStateEnum.NEW;
	}

	/**
	 * Requires the iws prefix to be declared in scope for the unit and a segment-metadata child;
	 * otherwise it returns null.
	 */
	private String getEmcSid(Element transUnit) {
		Namespace ns = transUnit.getNamespaceForPrefix("iws");
		if (ns != null) {
			Element iwsMetadata = transUnit.element("segment-metadata");
			if (iwsMetadata != null) {
				return iwsMetadata.attributeValue("SID");
			}
		}
		return null;
	}

	private boolean isContainWorldServerScore(Element transUnit) {
		Namespace ns = transUnit.getNamespaceForPrefix("iws");
		if (ns == null) {
			return false;
		}
		Element iwsMetadata = transUnit.element("segment-metadata");
		if (iwsMetadata == null) {
			return false;
		}
		return true;
	}

	/**
	 * The tm_score value is parsed as a float and truncated, so "87.5" gives 87 and a non-numeric
	 * value gives -1.
	 */
	private int getWorldServerScore(Element transUnit) {
		Namespace ns = transUnit.getNamespaceForPrefix("iws");
		if (ns != null) {
			Element iwsMetadata = transUnit.element("segment-metadata");
			if (iwsMetadata != null) {
				String temp = iwsMetadata.attributeValue("tm_score");
				try {
					float result = Float.parseFloat(temp);
					return (int) result;
				} catch (NumberFormatException ex) {
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * A missing or non-integer percent attribute gives -1, meaning no score.
	 */
	private int getMemoQScore(Element transUnit) {
		org.dom4j.Attribute percentAttribute = transUnit.attribute(PERCENT);
		if (percentAttribute == null) {
			return -1;
		}
		try {
			int score = Integer.parseInt(percentAttribute.getValue());
			return score;
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * A missing score gives 0, which later maps to NO_MATCH; "0.95" gives 95, and a non-numeric
	 * value gives -1.
	 */
	private int getMemsourceScore(Element transUnit) {
		org.dom4j.Attribute scoreAttribute = transUnit.attribute(MS_SCORE);
		if (scoreAttribute == null) {
			return 0;
		}
		try {
			float score = Float.parseFloat(scoreAttribute.getValue());
			return (int)(score * 100);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}
	
	/**
	 * A missing or non-integer value gives -1, which falls into the default NEEDS_TRANSLATION
	 * case.
	 */
	private int getMemsourceConfirmed(Element transUnit) {
		org.dom4j.Attribute confirmedAttribute = transUnit.attribute(MS_CONFIRMED);
		if (confirmedAttribute == null) {
			return -1;
		}
		try {
			return Integer.parseInt(confirmedAttribute.getValue());
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * Only the text "true", in any case, counts as edited.
	 */
	private boolean getMemsourceEdited(Element transUnit) {
		org.dom4j.Attribute confirmedAttribute = transUnit.attribute(MS_LEVEL_EDITED);
		if (confirmedAttribute == null) {
			return false;
		}
		return Boolean.parseBoolean(confirmedAttribute.getValue());
	}

	/**
	 * A null segdef, a missing percent or a non-integer value all end in the catch and give -1.
	 */
	private int getSDLScore(Element segdef) {
		try {
			return Integer.parseInt(segdef.attributeValue(PERCENT));
		} catch (Throwable e) {
			return -1;
		}
	}

	// removeMrk
	private void removeMrk(Element elem) {
		List<Element> victims = (List<Element>) (List<?>) elem.selectNodes(".//*[local-name()='mrk']");
		for (int i = 0, max = victims.size(); i < max; i++) {
			/* force the content into the stream.. */
			XmlUtils.removeElementPullupContent(victims.get(i));
		}
	}

	/**
	 * The name is lower-cased first, so "STRONG" becomes "strong" and maps to the bold type;
	 * unlisted names are normalized and then adjusted for the tag kind.
	 */
	private PlaceableTypeHolder mapHtmlTagType(PlaceableTagName tagName, String type) {
		if (StringUtils.isEmpty(type))
			type = UNKNOWN;
		type = StringUtils.lowerCase(type, java.util.Locale.ROOT);

		switch (type) {
		case "a":
			type = "link";
			break;
		case "i":
		case "em":
			type = ITALICS;
			break;
		case "b":
		case "strong":
			type = BOLD;
			break;
		case BR:
			type = "lb";
			break;
		case "u":
			type = UNDERLINE;
			break;
		case "sub":
			type = SUBSCRIPT;
			break;
		case "sup":
			type = SUPERSCRIPT;
			break;
		default:
			type = DefaultPlaceableTypes.normalizeType(type);
		}

		// normalize
		return PlaceableTypeHolder.createInstance(org.brarimex.foundation3.placeables.DefaultPlaceableTypes.normalizeTypeForTagType(tagName, type));
	}

	/**
	 * convertDocument overwrites this field from the file extension, so a value set here is
	 * replaced by the next conversion.
	 */
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	// speak
	private void speak(String message) {
		if (listener == null)
			return;
		try {
			listener.listen(0, 0, message);
		} catch (Throwable ignore) {
			throw new UserAbortException();
		}
	}

	public ProcessStatusListener getListener() {
		return listener;
	}

	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Also passes the configuration to extractionRules, which reads its rules from it; call this
	 * before converting.
	 */
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		extractionRules.setConfiguration(configuration);
	}

	/**
	 * A null target marks untranslated content, and the TM score is always -1 because scores are
	 * set on the segment target afterwards.
	 */
	private class TranslatedContentImpl implements TranslatedContent {

		private TranslatableContent _sourceContent;

		private TranslatableContent _targetContent;

		private TranslatedContentImpl(TranslatableContent sourceContent, TranslatableContent targetContent) {
			_sourceContent = sourceContent;
			_targetContent = targetContent;
		}

		@Override
		public TranslatableContent getSourceContent() {
			return _sourceContent;
		}

		@Override
		public TranslatableContent getTargetContent() {
			return _targetContent;
		}

		@Override
		public int getTmScore() {
			return -1;
		}

		@Override
		public boolean isEmptySourceContent() {
			return (_sourceContent == null);
		}

		@Override
		public boolean isEmptyTargetContent() {
			return (_targetContent == null);
		}
	}

	// logerror
	private void logerror(Throwable exception, String errorsFile) {
		String message = ExceptionUtils.getStackTrace(exception);

		try {
			PrintWriter w = new PrintWriter(
					new OutputStreamWriter(new FileOutputStream(errorsFile, true), "UTF8"));
			w.println(message);
			w.close();
		} catch (IOException ignore) {
		}
	}

	/**
	 * Only these exact strings count: "\n", "\n\n", "\r" and "\r\n"; longer runs such as
	 * "\r\n\r\n" are handled as ordinary formatting matches.
	 */
	private static boolean isNewLine(String s) {
		if (s.length() == 0 || s == null) {
			return false;
		}
		return StringUtils.equals(s, "\n") || StringUtils.equals(s, "\n\n") || StringUtils.equals(s, "\r")
				|| StringUtils.equals(s, "\r\n");
	}

	public int getParaPerPage() {
		return paraPerPage;
	}

	/**
	 * Read by setXliffBuilderConfiguration and getCurrentParagraphPosition, so it must be set
	 * before converting a document.
	 */
	public void setParaPerPage(int paraPerPage) {
		this.paraPerPage = paraPerPage;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Null disables the source-locale check in validateLocales.
	 */
	public void setProjectSrcLocale(Locale projectSrcLocale) {
		this.projectSrcLocale = projectSrcLocale;
	}

	/**
	 * Null disables the target-locale check, and then a file without target-language leaves the
	 * builder's target locale unset.
	 */
	public void setProjectTrgLocale(Locale projectTrgLocale) {
		this.projectTrgLocale = projectTrgLocale;
	}

	/**
	 * Empty values give "", and values are rewritten only when rewriting is enabled and the text
	 * matches the pattern. A regexp "(\d+)px" with replacement "$1" turns "40px" into "40"; if
	 * replaceAll throws, the original value is returned.
	 */
	protected String getRewriteAttributeValue(CustomAttribute customAttribute) {
		String value = customAttribute.getValue();
		if (StringUtils.isEmpty(value)) {
			return "";
		}

		if (!customAttribute.isRewriteEnabled()) {
			return value;
		}

		if (!customAttribute.isTextMatchesRewritePattern(value)) {
			return value;
		}

		String replacement = customAttribute.getRewriteReplacement();
		try {
			value = customAttribute.getRewritePatternMarcher(value).replaceAll(replacement);
		} catch (Exception e) {
			return value;
		}

		return value;
	}

	public boolean isIgnoreSuccessfulConversion() {
		return ignoreSuccessfulConversion;
	}

	/**
	 * Read by convert at each file, so it can be changed between calls.
	 */
	public void setIgnoreSuccessfulConversion(boolean ignoreSuccessfulConversion) {
		this.ignoreSuccessfulConversion = ignoreSuccessfulConversion;
	}

}
