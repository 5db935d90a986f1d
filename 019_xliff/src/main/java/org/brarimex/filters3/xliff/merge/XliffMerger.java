/*
 * Merges translated paragraphs from an extracted XLIFF document back into its skeleton XLIFF file
 * and writes the result. mergeFiles calls mergeFile for each file. mergeFile checks the datatype
 * and finds the skeleton, then calls align. align visits every trans-unit in document order and
 * fills its target, either as a whole (alignNormalTransUnit) or slot by slot (alignSdlTransUnit).
 * Every trans-unit that is not skipped takes paragraphs from getNextParagraph in sequence, so the
 * order of visits decides which translation lands where. Fields such as the namespace, target
 * locale, resname lists and the isSdl flag carry state from align into the helper methods and on
 * to writeAlignedDocument.
 */
package org.brarimex.filters3.xliff.merge;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.CharacterData;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.brarimex.filters3.xliff.Messages;
import org.brarimex.filters3.xliff.common.ElementUtils;
import org.brarimex.filters3.xliff.filter.SubRelocator;
import org.brarimex.filters3.xliff.utils.FilterUtils;
import org.brarimex.filters3.xliff.utils.FormatHelper;
import org.brarimex.filters3.xliff.utils.XliffFilterConfigurationConverter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Per-merge state lives in instance fields that align resets or overwrites, so calls on one
 * instance must not overlap.
 */
public class XliffMerger
{
	/**
	 * Datatype values that mergeFile accepts from the extracted document; any other datatype
	 * aborts that file's merge.
	 */
	public static final String[] s_validTypes =
	{ "x-xliff", "x-sdlxliff", "x-mqxliff", "x-mxliff" };

	/**
	 * Configuration key read by setConfiguration; when it is true, alignSdlTransUnit marks the
	 * seg-defs entries of merged segments as Translated.
	 */
	public static final String HANDLE_SDL_TRANSLATED = "filter.xliff.handle.sdl-translated";

	private static final String FILE = XliffTag.FILE.tag();

	private static final String SOURCE = XliffTag.SOURCE.tag();

	private static final String SEGSOURCE = XliffTag.SEGMENTED_SOURCE.tag();

	private static final String TARGET = XliffTag.TARGET.tag();

	private static final String TARGETLOCALE = XliffAttribute.TARGET_LOCALE
			.attribute();

	/**
	 * GT and LE are used to find placeable text that has only one of its two angle-bracket ends.
	 */
	private static final String GT = ">";

	private static final String LE = "<";

	// Bold
	private static final String BOLD = "bold";

	/**
	 * Every marker string is exactly six characters, entity-escaped;
	 * handleConflatedMxliffFormattedTags relies on that fixed width.
	 */
	private static final String MEMSOURCE_BOLD_OPEN_TAG = "{b&gt;";

	private static final String MEMSOURCE_BOLD_CLOSE_TAG = "&lt;b}";

	// Italics
	private static final String ITALICS = "italic";

	private static final String MEMSOURCE_ITALICS_OPEN_TAG = "{i&gt;";

	private static final String MEMSOURCE_ITALICS_CLOSE_TAG = "&lt;i}";

	// Underline
	private static final String UNDERLINE = "underlined";

	private static final String MEMSOURCE_UNDERLINE_OPEN_TAG = "{u&gt;";

	private static final String MEMSOURCE_UNDERLINE_CLOSE_TAG = "&lt;u}";

	// Superscript
	private static final String SUPERSCRIPT = "x-sup";

	private static final String MEMSOURCE_SUPERSCRIPT_OPEN_TAG = "{^&gt;";

	private static final String MEMSOURCE_SUPERSCRIPT_CLOSE_TAG = "&lt;^}";

	// Subscript
	private static final String SUBSCRIPT = "x-sub";

	private static final String MEMSOURCE_SUBSCRIPT_OPEN_TAG = "{_&gt;";

	private static final String MEMSOURCE_SUBSCRIPT_CLOSE_TAG = "&lt;_}";

	// G placeable type
	private static final String X_G_PLACEABLE_TYPE = "x-g";

	/**
	 * Maps a placeable ctype to its marker; only these five ctypes produce markers for placeables
	 * whose text is empty.
	 */
	private static final Map<String, String> OPEN_TAGS = new HashMap<String, String>();

	private static final Map<String, String> CLOSE_TAGS = new HashMap<String, String>();

	static
	{
		OPEN_TAGS.put(BOLD, MEMSOURCE_BOLD_OPEN_TAG);
		OPEN_TAGS.put(ITALICS, MEMSOURCE_ITALICS_OPEN_TAG);
		OPEN_TAGS.put(UNDERLINE, MEMSOURCE_UNDERLINE_OPEN_TAG);
		OPEN_TAGS.put(SUPERSCRIPT, MEMSOURCE_SUPERSCRIPT_OPEN_TAG);
		OPEN_TAGS.put(SUBSCRIPT, MEMSOURCE_SUBSCRIPT_OPEN_TAG);

		CLOSE_TAGS.put(BOLD, MEMSOURCE_BOLD_CLOSE_TAG);
		CLOSE_TAGS.put(ITALICS, MEMSOURCE_ITALICS_CLOSE_TAG);
		CLOSE_TAGS.put(UNDERLINE, MEMSOURCE_UNDERLINE_CLOSE_TAG);
		CLOSE_TAGS.put(SUPERSCRIPT, MEMSOURCE_SUPERSCRIPT_CLOSE_TAG);
		CLOSE_TAGS.put(SUBSCRIPT, MEMSOURCE_SUBSCRIPT_CLOSE_TAG);
	}

	private ProcessStatusListener listener;

	private Configuration configuration;

	/**
	 * When true, mergeFile moves the merged output over the skeleton file instead of leaving a
	 * locale-suffixed copy.
	 */
	private boolean overwriteOriginalFile;

	private boolean verbose;

	/**
	 * Reset at the start of each align and set by alignSdlTransUnit; it selects the lock update
	 * and the CRLF output format.
	 */
	private boolean isSdl;

	/**
	 * Namespace of the skeleton root, used to create missing targets and to parse every XML
	 * fragment.
	 */
	private Namespace xliffNamespace;

	/**
	 * Set by align(String, XliffDocument) from the document; both alignment paths use it to
	 * rewrite the lang attribute of targets.
	 */
	private Locale targetLocale;

	/**
	 * Resname lists are filled by setConfiguration and read by isTransUnitBlock.
	 */
	private ArrayList<String> whitelistGroupResnames = new ArrayList<String>();

	private ArrayList<String> blacklistGroupResnames = new ArrayList<String>();

	private ArrayList<String> whitelistTransUnitResnames = new ArrayList<String>();

	private ArrayList<String> blacklistTransUnitResnames = new ArrayList<String>();

	private boolean handleEktronRequired = false;

	private boolean handleSdlTranslated = false;

	/**
	 * When non-null, getNextParagraph reads from this queue and ignores the iterator and the
	 * unmerge data.
	 */
	private NotificationBlockingQueue<XliffParagraph> paragraphQueue;

	private XliffDocument.XliffParagraphIterator xliffParaIt;

	/**
	 * Holds paragraphs that replace those returned by the iterator, keyed by paragraph id.
	 */
	private Unmerge unmerge;

	/**
	 * Taken from the skeleton's XML declaration; writeAlignedDocument falls back to UTF-8 when it
	 * is empty.
	 */
	private String targetFileEncoding;

	/**
	 * True when the document's configuration marks subsegments as extracted; it switches to the
	 * embedded skeleton and to a final restoreSub pass.
	 */
	private Boolean hasSubs;

	/**
	 * Merges each file in turn. A failure in one file is reported through speak and the loop goes
	 * on to the next file; only a UserAbortException stops the whole run.
	 */
	public void mergeFiles(List<String> filenames)
	{
		int max = filenames.size();
		for (int i = 0; i < max; i++)
		{
			String filename = filenames.get(i);
			try
			{
				if (verbose)
				{
					speak(i, max, "Merging " + filename);
				}

				mergeFile(filename, null);
				// A null message only advances the percentage; for example, with 4 files and i = 1
				// the listener gets 25.
				speak(i, max, null);
			}
			catch (UserAbortException ex)
			{
				// Rethrown before the Throwable clause can catch it, so a listener abort is never
				// reported as an ordinary failure.
				throw ex;
			}
			catch (Throwable ex)
			{
				speak(i, max, "Merging of " + filename + " failed: " + ex
						.getMessage());

				ex.printStackTrace();

				if (verbose)
				{
					ex.printStackTrace();
				}
			}
		}
		// Count 0 with max 100 gives the listener 0 percent along with the final message.
		speak(0, 100, "Done");
	}

	/**
	 * The extracted file's name must be the skeleton's name plus one more extension, for example
	 * "a.xlf.txlf" for the skeleton "a.xlf". With a blank outputFile the result goes to
	 * "a-<locale>.xlf", or to "a-xx.xlf" when no locale is set. If overwriting is on, the result
	 * then replaces "a.xlf".
	 */
	public void mergeFile(String filename, String outputFile)
			throws IOException
	{
		XliffDocument xliffDocument = null;
		try
		{
			// Any parse failure, checked or not, becomes a RuntimeException, which mergeFiles
			// reports before moving on to the next file.
			xliffDocument = new XliffDocument(new File(filename));
		}
		catch (Throwable ex)
		{
			throw new RuntimeException("Invalid TXLF file " + filename
					+ " ignoring (" + ex.getMessage() + ")");
		}

		Configuration config = xliffDocument.getConfiguration(
				new XliffFilterConfigurationConverter());

		// Computed here as well as in align, because the restoreSub step after writing needs it.
		hasSubs = config != null && config.getBoolean("extracted-subsegments",
				false);

		try
		{
			if (!ArrayUtils.contains(s_validTypes, xliffDocument.getDatatype()))
			{
				throw new RuntimeException("File " + filename
						+ " not extracted from XLIFF.");
			}

			String skeletonFile = FilenameUtils.removeExtension(filename);
			if (!new File(skeletonFile).exists())
			{
				throw new RuntimeException("Skeleton file for " + filename
						+ " not found.");
			}

			Document xliff = align(skeletonFile, xliffDocument);
			// Keeping the skeleton's declared encoding makes the output use the same charset as
			// the input.
			targetFileEncoding = xliff.getXMLEncoding();
			String mergedFile = "";
			if (StringUtils.isNotBlank(outputFile))
			{
				writeAlignedDocument(xliff, new File(outputFile));
				mergedFile = outputFile;
			}
			else
			{
				String newFilename = createNewFilename(skeletonFile,
						xliffDocument.getTargetLocale());
				writeAlignedDocument(xliff, new File(newFilename));
				mergedFile = newFilename;
				if (isOverwriteOriginalFile())
				{
					// removeExtension(filename) is the same path as skeletonFile, so the skeleton
					// is deleted and the merged file takes its name.
					String finalFilename = FilenameUtils.removeExtension(
							filename);
					new File(finalFilename).delete();
					FileUtils.moveFile(new File(newFilename),
							new File(finalFilename));
					mergedFile = finalFilename;
				}
			}

			// restoreSub works on the written file on disk, so it must run after
			// writeAlignedDocument and any move.
			if (hasSubs)
			{
				try
				{
					SubRelocator relocator = new SubRelocator();
					relocator.restoreSub(mergedFile);
				}
				catch (DocumentException | IOException e)
				{
					throw new RuntimeException(String.format(
							Messages.getString("XLIFFFilter.8"), mergedFile));
				}
			}
		}
		finally
		{
			// Disposal runs on both success and failure.
			if (xliffDocument != null)
			{
				xliffDocument.dispose();
			}
		}
	}

	/**
	 * This overload takes paragraphs from a queue. It does not unmerge or load the document's
	 * configuration, so resname lists and flags from an earlier setConfiguration still apply. The
	 * targetLocale parameter only sets the file element's attribute, through toString; lang
	 * attributes on targets use the targetLocale field. The queue must supply paragraphs in the
	 * order trans-units are visited.
	 */
	public Document align(String skeletonFile,
			NotificationBlockingQueue<XliffParagraph> paragraphQueue,
			Locale targetLocale)
	{
		isSdl = false;
		Document result = XmlParser.parseXmlFile(skeletonFile);
		Element root = result.getRootElement();
		if (targetLocale != null)
		{
			// Only the first file child of the root gets the target-locale attribute.
			root.element(FILE).addAttribute(TARGETLOCALE,
					targetLocale.toString());
		}

		// find namespace of main document
		xliffNamespace = root.getNamespace();
		if (xliffNamespace == null)
		{
			throw new RuntimeException("XLIFF File " + skeletonFile
					+ " does not declare XLIFF namespace.");
		}

		this.paragraphQueue = paragraphQueue;

		// Matching by name() finds trans-units at any depth and in any namespace, in document
		// order; that order is the order in which paragraphs are taken.
		List<Element> transUnits = (List<Element>) (List<?>) root
				.selectNodes("//*[name()='trans-unit']");

		for (Element transUnit : transUnits)
		{
			alignTransUnit(transUnit);
		}

		// The lock update runs only if at least one trans-unit had a seg-source.
		if (isSdl)
		{
			FilterUtils.updateWorldserverLocks(result);
		}
		return result;
	}

	/**
	 * Unmerges the document so that getNextParagraph can swap in updated paragraphs. It then
	 * parses the skeleton, from the document itself when subsegments were extracted and from the
	 * file otherwise, and applies the configuration stored in the document. Finally it fills every
	 * trans-unit's target in document order.
	 */
	public Document align(String skeletonFile, XliffDocument document)
	{
		isSdl = false;
		unmerge = new Unmerge();
		unmerge.unmergeXliffDocument(document);
		Document result = null;

		try
		{
			Configuration config = document.getConfiguration(
					new XliffFilterConfigurationConverter());

			hasSubs = config != null && config.getBoolean("extracted-subsegments", false);

			SAXReader reader = createSkeletonReader();
			if (hasSubs)
			{
				try
				{
					String skeleton = XliffUtils.getSkeleton(document);
					// With sub-segments the skeleton stored inside the document is used instead of
					// the file on disk. It was read as UTF-8, so it is parsed from its UTF-8 bytes,
					// whatever the platform charset.
					result = reader.read(new ByteArrayInputStream(
							skeleton.getBytes(StandardCharsets.UTF_8)));
				}
				catch (IOException | DocumentException e)
				{
					e.printStackTrace();
					throw new RuntimeException(String.format(
							Messages.getString("XLIFFFilter.6"), skeletonFile));
				}
			}
			else
			{
				result = reader.read(new File(skeletonFile));
			}
		}
		catch (DocumentException e)
		{
			// The parse failure is mapped to a message key, and skeletonFile is formatted into
			// that message.
			String errorMessage = getSaxReaderErrorMessage(e);
			throw new RuntimeException(String.format(Messages
					.getString(errorMessage), skeletonFile));
		}

		Element root = result.getRootElement();
		// Must be set before the loop, because both alignment paths read the field when they
		// rewrite lang attributes.
		this.targetLocale = document.getTargetLocale();

		if (targetLocale != null)
		{
			// The file element gets getCode here, while the queue overload uses toString.
			root.element(FILE).addAttribute(TARGETLOCALE,
					targetLocale.getCode());
		}
		Configuration filterTimeConfig = document.getConfiguration(
				new XliffFilterConfigurationConverter());

		// Must run before the loop: isTransUnitBlock reads the resname lists, and
		// alignSdlTransUnit reads handleSdlTranslated.
		setConfiguration(filterTimeConfig);
		// find namespace of main document
		xliffNamespace = root.getNamespace();
		if (xliffNamespace == null)
		{
			throw new RuntimeException("XLIFF File " + skeletonFile
					+ " does not declare XLIFF namespace.");
		}

		xliffParaIt = document.getParagraphIterator();
		List<Element> transUnits = (List<Element>) (List<?>) root
				.selectNodes("//*[name()='trans-unit']");

		for (Element transUnit : transUnits)
		{
			alignTransUnit(transUnit);
		}

		if (isSdl)
		{
			FilterUtils.updateWorldserverLocks(result);
		}
		return result;
	}

	private static SAXReader createSkeletonReader()
	{
		SAXReader reader = new SAXReader();
		// external DTDs and entities are not loaded; DOCTYPE declarations
		// are still accepted
		reader.setEntityResolver((publicId, systemId) -> new InputSource(
				new StringReader("")));
		return reader;
	}

	/**
	 * Chooses a message key. "XLIFFFilter.9" covers failures to reach external resources (a
	 * matching SAX message or an IOException cause). "XLIFFFilter.10" covers parse errors that
	 * carry a line and column. "XLIFFFilter.7" covers everything else.
	 */
	private static String getSaxReaderErrorMessage(DocumentException e)
	{
		Throwable cause = e.getNestedException();
		String errorMessage;
		if (cause instanceof SAXParseException)
		{
			SAXParseException parseException = (SAXParseException) cause;
			// The keyword test applies only when a system id is present; for example, an "unknown
			// host" message with a null system id falls through to the position test.
			if (parseException.getSystemId() != null && (parseException
					.getMessage().contains("DOCTYPE reference")
					|| parseException.getMessage().contains("Cannot resolve")
					|| parseException.getMessage().contains("Connection refused")
					|| parseException.getMessage().contains("unknown host")
					|| parseException.getMessage().contains("Failed to read external DTD")))
			{
				errorMessage = "XLIFFFilter.9";
			}
			else if (parseException.getLineNumber() != -1 && parseException
					.getColumnNumber() != -1)
			{
				errorMessage = "XLIFFFilter.10";
			}
			else
			{
				errorMessage = "XLIFFFilter.7";
			}
		}
		else if (cause instanceof IOException)
		{
			errorMessage = "XLIFFFilter.9";
		}
		else
		{
			errorMessage = "XLIFFFilter.7";
		}
		return errorMessage;
	}

	/**
	 * A skipped unit takes no paragraph, so the skip rules decide which paragraph every later unit
	 * receives.
	 */
	private void alignTransUnit(Element transUnit)
	{
		if (isTransUnitBlock(transUnit))
		{
			return;
		}

		Element source = transUnit.element(SOURCE);
		Element segsource = transUnit.element(SEGSOURCE);
		Element target = transUnit.element(TARGET);

		// The helper may return a different target element; its result replaces the one found
		// above.
		target = ElementUtils.handleMissingTargetElement(transUnit, segsource,
				target);

		try
		{
			// A seg-source element selects the slot-by-slot path; otherwise the whole target is
			// rebuilt from one paragraph.
			if (segsource != null)
			{
				alignSdlTransUnit(transUnit, segsource, target);
			}
			else
			{
				alignNormalTransUnit(source, target);
			}
		}
		catch (Throwable ex)
		{
			// Any failure is rethrown as a RuntimeException that keeps the original as its cause.
			throw new RuntimeException("Merge error, please run TransCheck.", ex);
		}
	}

	/**
	 * True when the unit cannot be extracted, or when its group or trans-unit resname is excluded
	 * by the configured lists.
	 */
	private boolean isTransUnitBlock(Element transUnit)
	{
		return !FilterUtils.canExtractTransUnit(transUnit)
				|| FilterUtils.isBlackListedGroupResname(transUnit,
						whitelistGroupResnames, blacklistGroupResnames,
						handleEktronRequired)
				|| FilterUtils.isBlackListedTransUnitResname(transUnit,
						whitelistTransUnitResnames, blacklistTransUnitResnames);
	}

	/**
	 * Builds one XML string from the next paragraph's translated content, parses it as a fragment
	 * in the skeleton's namespace, and puts the fragment's nodes into the target. A target whose
	 * only child was a CDATA section gets CDATA again.
	 */
	private void alignNormalTransUnit(Element source, Element target)
	{
		boolean useCdata = false;
		// if there is no slot, insert after source
		if (target == null)
		{
			// A new target is placed right after source among the parent's children.
			target = DocumentFactory.getInstance().createElement("target",
					xliffNamespace.getURI());
			List<Node> parentContent = source.getParent().content();
			parentContent.add(parentContent.indexOf(source) + 1, target);
		}
		// otherwise clear target
		else
		{
			// CDATA is kept only when the old target had exactly one child node and that node was
			// CDATA.
			if (target.hasContent() && target.content().size() == 1)
			{
				Node node = target.content().get(0);
				if (node.getNodeType() == Node.CDATA_SECTION_NODE)
				{
					useCdata = true;
				}
			}
			target.clearContent();

			Attribute lang = target.attribute("lang");
			if (lang != null && targetLocale != null)
			{
				lang.setValue(targetLocale.toString());
			}
		}

		// Get the xliff-paragraphs from the extracted file
		XliffParagraph para = getNextParagraph();

		// first iterate through the translated content and build the target xml
		StringBuffer segmentXml = new StringBuffer();
		AbstractXliffContent.TextHolderIterator it = para
				.getTranslatedParagraphContent().getTextHolderIterator();
		while (it.hasNext())
		{
			TextHolder holder = it.next();
			if (holder instanceof TypedPlaceable)
			{
				TypedPlaceable typePlaceable = (TypedPlaceable) holder;
				String ctype = typePlaceable.getType().getType();

				String text = holder.getText();
				// Placeable text with only one angle-bracket end, such as "<br" or "a>", is
				// encoded and kept as literal text. Null text fails both tests, because
				// StringUtils returns false for null, and goes on to the next check.
				if (StringUtils.startsWith(text, LE) && !StringUtils.endsWith(text, GT)
						|| !StringUtils.startsWith(text, LE) && StringUtils
								.endsWith(text, GT))
				{
					segmentXml.append(XmlUtils.encodeXmlEntities(text));
					continue;
				}

				// Placeables without text stand for formatting, which is written as the mapped
				// markers.
				if (text == null)
				{
					handleMxliffFormattingTagsWithEmptyText(typePlaceable,
							segmentXml);
					continue;
				}
				// Other placeable text is already markup and is appended unencoded; linefeed
				// placeables are decoded first.
				if (!StringUtils.equals("x-linefeed", ctype))
				{
					segmentXml.append(text);
				}
				else
				{
					// Handle Line Feed tag
					segmentXml.append(FormatHelper.decodeString(text));
				}
			}
			else
			{
				// Plain text is entity-encoded so that the fragment parse sees it as character
				// data.
				segmentXml.append(XmlUtils.encodeXmlEntities(holder.getText()));
			}
		}

		// now insert the text into the new document by replacing everything
		// within the target-element with the data we just parsed.
		Element tag = null;
		try
		{
			tag = XmlParser.parseXliffFragment(segmentXml.toString(),
					xliffNamespace.asXML());
		}
		catch (Exception ignored)
		{
			try
			{
				// On a second try the whole string is encoded, so any markup survives only as
				// literal text.
				tag = XmlParser.parseXliffFragment(XmlUtils
						.encodeXmlEntities(segmentXml.toString()), xliffNamespace
								.asXML());
			}
			catch (Exception ex)
			{
				// The failing XML is printed to standard error before the exception propagates to
				// alignTransUnit.
				System.err.println(String.format(Messages
						.getString("XLIFFAligner.1"), segmentXml.toString()));
				throw ex;
			}
		}
		// In the CDATA case the fragment's text becomes one CDATA section instead of copied nodes.
		if (useCdata)
		{
			target.addCDATA(tag.getText());
		}
		else
		{
			target.content().addAll(tag.content());
		}
	}

	/**
	 * A "bx" tag selects the opening markers and an "ex" tag the closing ones. Any other tag name,
	 * or a ctype not in the map, appends nothing. For example, a bx with ctype "bold" appends
	 * "{b&gt;".
	 */
	private void handleMxliffFormattingTagsWithEmptyText(
			TypedPlaceable typedPlaceable, StringBuffer stringBuffer)
	{
		String cType = typedPlaceable.getType().getType();
		String tagName = typedPlaceable.getTagName();
		Map<String, String> tags = tagName.equals("bx")
				? OPEN_TAGS
				: tagName.equals("ex") ? CLOSE_TAGS : null;
		String tag = tags != null ? tags.get(cType) : null;
		if (tag != null)
		{
			handleConflatedMxliffFormattedTags(stringBuffer, tag);
		}
	}

	/**
	 * Merges a marker with a marker of the same kind that ends the buffer, or appends it
	 * otherwise. The test needs at least six characters. A combined marker is not itself a map
	 * value: after "{bi&gt;", the last six characters are "bi&gt;", so a following "{u&gt;" is
	 * appended rather than merged.
	 */
	private void handleConflatedMxliffFormattedTags(StringBuffer stringBuffer,
			String tag)
	{
		String joinedTag = null;
		int length = stringBuffer.length();
		if (length > 5)
		{
			String previous = stringBuffer.substring(length - 6);

			if (OPEN_TAGS.containsValue(previous) && OPEN_TAGS.containsValue(tag))
			{
				// Two adjacent opening tags become one combined tag. For example "{b&gt;" followed
				// by "{i&gt;" becomes "{bi&gt;": index 1 is the format letter of an opening tag.
				joinedTag = "{" + previous.charAt(1) + tag.charAt(1) + "&gt;";
			}
			else if (CLOSE_TAGS.containsValue(previous) && CLOSE_TAGS
					.containsValue(tag))
			{
				// Closing tags are combined in reverse order, new letter first. For example
				// "&lt;i}" followed by "&lt;b}" becomes "&lt;bi}": index 4 is the format letter of
				// a closing tag.
				joinedTag = "&lt;" + tag.charAt(4) + previous.charAt(4) + "}";
			}
		}

		if (joinedTag != null)
		{
			// The previous six-character marker is overwritten in place by the combined one.
			stringBuffer.replace(length - 6, length, joinedTag);
		}
		else
		{
			stringBuffer.append(tag);
		}
	}

	/**
	 * Fills each segment slot of the target separately. Each extractable seg-source segment takes
	 * one paragraph, and each non-extractable one is copied back from the source unchanged.
	 */
	private void alignSdlTransUnit(Element transUnit, Element segsource,
			Element target)
	{
		isSdl = true;
		if (target == null)
		{
			throw new RuntimeException(
					"Cannot merge SDLXLIFF into non-existing target slot.");
		}

		Attribute lang = target.attribute("lang");
		if (lang != null && targetLocale != null)
		{
			lang.setValue(targetLocale.getCode());
		}

		List<Element> segments = FilterUtils.getSegmentSlots(segsource);
		List<Element> targetSlots = FilterUtils.getSegmentSlots(target);
		List<String> translatedIDs = new ArrayList<String>();

		// When the slot counts differ, the target's content is replaced with a copy of
		// seg-source's content, so that slot i matches segment i.
		if (segments.size() != targetSlots.size())
		{
			if (target.hasContent())
			{
				target.clearContent();
			}

			target.appendContent((Element) segsource.clone());
			targetSlots = FilterUtils.getSegmentSlots(target);
		}

		int max = segments.size();
		for (int i = 0; i < max; i++)
		{
			Element segment = segments.get(i);
			Element targetSlot = targetSlots.get(i);
			targetSlot.clearContent();

			// Non-extractable segments took no paragraph at extraction, so none is consumed here.
			if (!FilterUtils.canExtractSegSource(segment))
			{
				// this was not extracted - hence appendContent is correct
				targetSlot.appendContent((Element) segment.clone());
			}
			else
			{
				translatedIDs.add(segment.attributeValue("mid"));

				XliffParagraph para = getNextParagraph();
				// Only the paragraph's first segment is checked; if it has no target, the slot
				// stays empty.
				XliffSegment seg = para.getSegmentsIterator().next();
				XliffTarget xliffTarget = seg.getTarget();
				if (xliffTarget != null)
				{
					XliffTranslatedParagraphContent translatedParaContent = para
							.getTranslatedParagraphContent();
					AbstractXliffContent.TextHolderIterator it = translatedParaContent
							.getTextHolderIterator();
					fillSlot(targetSlot, it);
				}
			}
		}

		if (handleSdlTranslated)
		{
			setSdlSegmentsTranslated(transUnit, translatedIDs);
		}
	}

	/**
	 * Consumes holders from the iterator that the recursive calls share. An opening x-g tag adds
	 * its g element and recurses into it until the matching closing tag returns control. For
	 * example, holders "A", open g, "B", close g, "C" give A, <g>B</g>, C. A closing x-g at the
	 * outermost level also ends the fill, so any later holders are not read.
	 */
	private void fillSlot(Element slot,
			AbstractXliffContent.TextHolderIterator it)
	{
		while (it.hasNext())
		{
			TextHolder holder = it.next();
			if (holder instanceof TypedPlaceable)
			{
				TypedPlaceable tag = (TypedPlaceable) holder;
				String tagXml = holder.getText();
				String type = tag.getType().getType();
				if (type.equals(X_G_PLACEABLE_TYPE))
				{
					if (tag.isOpeningTag())
					{
						Element temp = XmlParser.parseXliffFragment(tagXml,
								xliffNamespace.asXML());
						Element group = temp.element("g");
						slot.content().add(group);

						fillSlot(group, it);
					}
					else
					{
						return;
					}
				}
				else if (type.equals("x-linefeed"))
				{
					Element temp = XmlParser.parseXliffFragment(FormatHelper
							.decodeString(tagXml), xliffNamespace.asXML());
					slot.content().addAll(temp.content());
				}
				else
				{
					// Blank placeable markup adds nothing and is skipped.
					if (StringUtils.isBlank(tagXml))
					{
						continue;
					}
					Element temp = XmlParser.parseXliffFragment(tagXml, xliffNamespace
							.asXML());
					slot.content().addAll(temp.content());
				}
			}
			else
			{
				// Plain text is added as a text node; unlike the normal path it is not encoded
				// first, because dom4j escapes it when the document is written.
				slot.addText(holder.getText());
			}
		}
	}

	/**
	 * For each recorded mid, every seg entry whose id equals the mid, or the mid with "_x0020_"
	 * turned into spaces, is set to Translated. For example, mid "a_x0020_1" matches id "a 1".
	 * Passing null to addAttribute removes origin-system.
	 */
	private void setSdlSegmentsTranslated(Element transUnit,
			List<String> translatedIDs)
	{
		Element segDefs = transUnit.element("seg-defs");
		if (segDefs == null)
		{
			return;
		}

		List<Element> defs = segDefs.elements("seg");
		int max = translatedIDs.size();
		for (int i = 0; i < max; i++)
		{
			String id = translatedIDs.get(i);
			String fixedId = id.replaceAll("_x0020_", " "); // restore blanks
			int maxj = defs.size();
			for (int j = 0; j < maxj; j++)
			{
				Element segDef = defs.get(j);
				if (id.equals(segDef.attributeValue("id")) || fixedId
						.equals(segDef.attributeValue("id")))
				{
					segDef.addAttribute("conf", "Translated");
					segDef.addAttribute("origin", "interactive");
					segDef.addAttribute("origin-system", null);
				}
			}
		}
	}

	/**
	 * Returns the paragraph from the queue when one is set. Otherwise it returns the iterator's
	 * next paragraph, or the unmerged replacement that has the same id.
	 */
	private XliffParagraph getNextParagraph()
	{
		if (paragraphQueue != null)
		{
			return paragraphQueue.get();
		}
		else
		{
			XliffParagraph paragraph = xliffParaIt.next();
			String id = paragraph.getId();
			if (unmerge.isUpdated(id))
			{
				paragraph = unmerge.getUpdatedParagraph(id);
			}

			return paragraph;
		}
	}

	private void writeAlignedDocument(Document doc, File newFile)
			throws IOException
	{
		// delete any existing output file before writing
		new File(newFile.toURI()).delete();

		// An empty value means the skeleton had no encoding declaration.
		if (StringUtils.isEmpty(targetFileEncoding))
		{
			targetFileEncoding = "UTF-8";
		}
		Writer writer = new FileWriterWithEncoding(newFile, targetFileEncoding);
		try
		{
			if (isSdl)
			{
				// SDLXLIFF is written with Windows line endings, so convert
				// \n to \r\n in all text nodes before serializing
				createWindowsLineEndings(doc);

				// Output from seg-source trans-units uses CRLF line separators, together with the
				// text conversion above.
				OutputFormat format = new OutputFormat();
				format.setLineSeparator("\r\n");

				XMLWriter xmlWriter = new XMLWriter(writer, format);
				xmlWriter.write(doc);
			}
			else
			{
				doc.write(writer);
			}
		}
		finally
		{
			// The writer is closed even when serialization fails.
			IOUtils.closeQuietly(writer);
		}
	}

	/**
	 * The optional \r keeps existing CRLF pairs from being doubled; for example "a\r\nb\nc"
	 * becomes "a\r\nb\r\nc".
	 */
	private void createWindowsLineEndings(Document doc)
	{
		// find all text nodes and convert endlines
		List<CharacterData> textNodes = (List<CharacterData>) (List<?>) doc
				.selectNodes("//text()");
		int max = textNodes.size();
		for (int i = 0; i < max; i++)
		{
			CharacterData text = textNodes.get(i);
			text.setText(text.getText().replaceAll("\r?\n", "\r\n"));
		}
	}

	private String createNewFilename(String filename, Locale locale)
	{
		String result = filename;
		String basename = FilenameUtils.removeExtension(result);
		String extension = FilenameUtils.getExtension(result);

		if (locale == null)
		{
			result = basename + "-" + "xx" + "." + extension;
		}
		else
		{
			result = basename + "-" + locale + "." + extension;
		}

		return result;
	}

	/**
	 * The percentage is count*100 divided by max using integer division; for example, count 1 of 3
	 * gives 33, and max 0 gives 0. An IOException from the listener becomes a UserAbortException,
	 * which mergeFiles rethrows.
	 */
	private void speak(int count, int max, String message)
	{
		if (listener == null)
		{
			return;
		}

		int percentage = (max == 0) ? 0 : (int) (count * 100.0) / max;
		try
		{
			listener.listen(count, percentage, message);
		}
		catch (IOException ex)
		{
			throw new UserAbortException();
		}
	}

	public ProcessStatusListener getListener()
	{
		return listener;
	}

	public void setListener(ProcessStatusListener listener)
	{
		this.listener = listener;
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}

	/**
	 * A null configuration is stored but leaves the lists and flags unchanged. Otherwise each list
	 * is replaced from its key, and a missing key gives an empty array that clears the list. The
	 * boolean flags default to their current values, so a missing key keeps the earlier setting.
	 */
	public void setConfiguration(Configuration configuration)
	{
		this.configuration = configuration;

		if (configuration == null)
		{
			return;
		}

		List<String> types = Arrays.stream(configuration.getStringArray(
				"filter.xliff.group.resnames.extract")).collect(Collectors
						.toList());

		if (types != null)
		{
			this.whitelistGroupResnames.clear();
			this.whitelistGroupResnames.addAll(types);
		}

		types = Arrays.stream(configuration.getStringArray(
				"filter.xliff.group.resnames.dontextract")).collect(Collectors
						.toList());

		if (types != null)
		{
			this.blacklistGroupResnames.clear();
			this.blacklistGroupResnames.addAll(types);
		}

		types = Arrays.stream(configuration.getStringArray(
				"filter.xliff.transunit.resnames.extract")).collect(Collectors
						.toList());

		if (types != null)
		{
			this.whitelistTransUnitResnames.clear();
			this.whitelistTransUnitResnames.addAll(types);
		}

		types = Arrays.stream(configuration.getStringArray(
				"filter.xliff.transunit.resnames.dontextract")).collect(
						Collectors.toList());

		if (types != null)
		{
			this.blacklistTransUnitResnames.clear();
			this.blacklistTransUnitResnames.addAll(types);
		}

		this.handleEktronRequired = configuration.getBoolean(
				"filter.xliff.handle.ektron-required", handleEktronRequired);

		this.handleSdlTranslated = configuration.getBoolean(
				HANDLE_SDL_TRANSLATED, handleSdlTranslated);
	}

	public boolean isVerbose()
	{
		return verbose;
	}

	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

	public boolean isOverwriteOriginalFile()
	{
		return overwriteOriginalFile;
	}

	/**
	 * Read by mergeFile only when no output file is given.
	 */
	public void setOverwriteOriginalFile(boolean overwriteOriginalFile)
	{
		this.overwriteOriginalFile = overwriteOriginalFile;
	}
}
