/*
 * Rebuilds a translated InDesign INX file from an XLIFF document or from a queue of XLIFF
 * paragraphs. align() has IndesignFilter write a skeleton to a temp file and collects the
 * translated text of each paragraph, split into parts and keyed by its original block id. It then
 * streams the skeleton line by line, replacing each [%n%] marker with the next part for block n.
 * If a font-mapping stream was set, handleFonts then rewrites font names in the finished file
 * through a temp copy. The languages, the INX stream, and either an XliffDocument or a paragraph
 * queue must be set before align; on any failure the output file is deleted.
 */
package org.brarimex.filters3.inx.merge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.filters3.inx.config.INXXliffConfigurationConverter;
import org.brarimex.filters3.inx.filter.IndesignFilter;
import org.brarimex.filters3.inx.util.FileUtil;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.PhantomTagConverter;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;
import org.brarimex.foundation3.xml.XmlParser;
import org.brarimex.foundation3.xml.XmlUtils;

public class IndesignAligner {
    private static final Log _logger = LogFactory
	    .getLog(IndesignAligner.class);

    public static final String KEY_FONTMAPPINGFILE = "inx.fontmapping.file";

    /**
     * Prefix of the temp file that holds the skeleton during align; the file is deleted in align's
     * finally block.
     */
    private static final String TEMP_SKL = "tmpSkl";

    private Locale sourceLang;

    private Locale targetLang;

    private XliffDocument _txlfDocument = null;

    /**
     * Built from the document in setXliffDocument; the document path asks it for an updated
     * paragraph in place of the one iterated, whenever it reports that id as updated.
     */
    private Unmerge _unmerge = null;

    private InputStream fontMapStream = null;

    /**
     * Block id to the remaining text parts of that block; align consumes the parts by removing
     * them from the lists, so the map is rebuilt on every align run.
     */
    private HashMap<Integer, LinkedList<String>> values = null;

    private InputStream inxFileStream = null;

    private String inxFileName = null;

    private String targetInxFileName = null;

    private Configuration config;

    public void setConfiguration(Configuration config) {
	this.config = config;
    }

    private HashMap<Integer, LinkedList<String>> getTranslatedMixSegments(
	    XliffDocument xliffDocument, String targetLocale, boolean isUnicode) {
    	HashMap<Integer, LinkedList<String>> result = new HashMap<Integer, LinkedList<String>>();

    	Iterator iterator = xliffDocument.getParagraphIterator().iterator();
    	while (iterator.hasNext()) {
        	XliffParagraph txlfTranslatable = (XliffParagraph)iterator.next();
        	String id = txlfTranslatable.getId();
        	if (_unmerge.isUpdated(id)) {
            	txlfTranslatable = _unmerge.getUpdatedParagraph(id);
        	}

        	txlfTranslatable.updateFEWhitespace();
            new PhantomTagConverter().unbreakIsolated(txlfTranslatable);

        	String translatedText = getSegmentText(txlfTranslatable);
        	if (translatedText != null) {
        	    translatedText = translatedText.replace("\u0080", "\n");
        	    // Paragraphs sharing an original block overwrite each other in the map, so only
        	    // the last one iterated for a block is kept.
        	    Integer blockId = new Integer(txlfTranslatable.getOriginalBlock());
        	translatedText = translatedText.replace("\u2011", "\\x15 ");
        	LinkedList<String> translatedList = new LinkedList<String>();

        	// Non line-break placeables separate the parts of a block
        	String[] translatedSegs = translatedText.split("\u0081");
        	for (String seg : translatedSegs) {
        	    translatedList.add(seg);
        	}
        	result.put(blockId, translatedList);
        	}
    	}

	return result;
    }

    /**
     * Queue path: blocks on get() until a null element marks the end of input, then builds entries
     * the same way as the document path but without any Unmerge lookup. consumerDone is signalled
     * in finally even when processing throws.
     */
    private HashMap<Integer, LinkedList<String>> getTranslatedMixSegments(
    	    NotificationBlockingQueue<XliffParagraph> paragraphsQueue, String targetLocale, boolean isUnicode) {
        	HashMap<Integer, LinkedList<String>> result = new HashMap<Integer, LinkedList<String>>();

        	try {
	        	while (true) {
		        	XliffParagraph txlfTranslatable = paragraphsQueue.get(); //waits for next element
		        	if (null == txlfTranslatable) { //finished
		        		break;
		        	}
		        	txlfTranslatable.updateFEWhitespace();
		            new PhantomTagConverter().unbreakIsolated(txlfTranslatable);

		        	String translatedText = getSegmentText(txlfTranslatable);
		        	if (translatedText != null) {
		        	    translatedText = translatedText.replace("\u0080", "\n");
		        	    Integer blockId = new Integer(txlfTranslatable.getOriginalBlock());
		        	translatedText = translatedText.replace("\u2011", "\\x15 ");
		        	LinkedList<String> translatedList = new LinkedList<String>();

		        	// Non line-break placeables separate the parts of a block
		        	String[] translatedSegs = translatedText.split("\u0081");
		        	for (String seg : translatedSegs) {
		        	    translatedList.add(seg);
		        	}
		        	result.put(blockId, translatedList);
		        	}
	        	}
        	}
        	finally {
        		paragraphsQueue.consumerDone();
        		paragraphsQueue = null;
        	}

    	return result;
    }

	private String getSegmentText(XliffParagraph txlfTranslatable) {
		StringBuffer result = new StringBuffer();
		Iterator iterator = txlfTranslatable.getSegmentsIterator().iterator();
		while (iterator.hasNext()) {
		    XliffSegment txlfSegment = (XliffSegment)iterator.next();
		    // Segments are unsimplified first so that their placeables are present as text holders
		    // when iterated.
		    txlfSegment.unsimplify();
		    Iterator<TextHolder> iter = null;
		    XliffTarget xliffTarget = txlfSegment.getTarget();
		    if (xliffTarget == null || xliffTarget.isEmpty()) {
		    	XliffSource xliffSource = txlfSegment.getSource();
		    	iter = xliffSource.getTextHolderIterator();
		    }
		    else {
		    	iter = xliffTarget.getTextHolderIterator();
		    }
		    while (iter.hasNext()) {
		        TextHolder textHolder = iter.next();
		        if (textHolder instanceof TypedPlaceable) {
		            if (((TypedPlaceable)textHolder).getType().getType().equals("lb")) {
		                result.append(((TypedPlaceable)textHolder).getText().replace(
		        		"\\", ""));
		            } else {
		        	result.append("\u0081");
		            }
		        } else {
		            result.append(XmlUtils.encodeXmlEntities(textHolder.getText()));
		        }
		    }
		}
	
		return result.toString();
	}

    /**
     * Unmerge processes the document right here, so this setter must run before align when the
     * document path is used.
     */
    public void setXliffDocument(XliffDocument doc) {
    	_txlfDocument = doc;
        _unmerge = new Unmerge();
        _unmerge.unmergeXliffDocument(doc);
    }

    public XliffDocument getXliffDocument() {
    	return _txlfDocument;
    }

    public void setInxFileName(String filename) {
	inxFileName = filename;
    }

    public void setTargetInxFileName(String filename) {
	targetInxFileName = filename;
    }

    /**
     * Null queue selects the document path, so setXliffDocument must have been called.
     */
    public void align() {
    	align(null);
    }

    public void align(NotificationBlockingQueue<XliffParagraph> paragraphsQueue) {
	 File sklFile = null;
	 String outputFileName = null;
	 try {
	    _logger.info("Merging txlf file.");
	    if (sourceLang == null || targetLang == null) {
		throw new RuntimeException(
		"Source and target language must be specified.");
	    }

	    if (_txlfDocument == null && paragraphsQueue == null) {
		throw new RuntimeException("XliffDocument cannot be null.");
	    }

	    if (inxFileStream == null) {
		throw new RuntimeException("INX file stream cannot be null.");
	    }

	    IndesignFilter filter = new IndesignFilter();

	    // The filter configuration is taken from the document when there is one; in queue mode it
	    // comes from setConfiguration, so that must be set beforehand.
	    if (_txlfDocument != null) {
	    	filter.setConfiguration(_txlfDocument.getConfiguration(new INXXliffConfigurationConverter()));
	    }
	    else {
	    	filter.setConfiguration(config);
	    }
	    filter.setINXFileStream(inxFileStream);

	    // Get skeleton
	    sklFile = File.createTempFile(TEMP_SKL, null);
	    OutputStream sklOutStream = new FileOutputStream(sklFile);

	    try {
	    	// The skeleton stream is closed in finally before the file is reopened for reading
	    	// below.
	    	filter.write(sourceLang, inxFileName, 0, sklOutStream);
	    } finally {
	    	IOUtils.closeQuietly(sklOutStream);
	    }

	    // Text is gathered only after the skeleton exists; in queue mode this call blocks until
	    // the producer ends the queue.
	    if (_txlfDocument != null) {
	    	values = getTranslatedMixSegments(_txlfDocument, targetLang.toString(), false);
	    }
	    else {
	    	values = getTranslatedMixSegments(paragraphsQueue, targetLang.toString(), false);
	    }

	    InputStreamReader instream = null;
	    OutputStreamWriter outstream = null;
	    // Without a target name the source INX file named by inxFileName is overwritten.
	    outputFileName = (targetInxFileName != null) ? targetInxFileName
		    : inxFileName;

	    try {
		instream = new InputStreamReader(new FileInputStream(sklFile),
			"UTF8");
		outstream = new OutputStreamWriter(new FileOutputStream(
			outputFileName), "UTF8");
    	// Matches a marker such as [%12%]; the digits are the block id.
    	Pattern sklPat = Pattern.compile("\\[%(\\d+)%\\]",
	Pattern.MULTILINE | Pattern.DOTALL);

    	String inputLine;

		while ((inputLine = FileUtil.readLine(instream)) != null) {
		    Matcher sklMat = sklPat.matcher(inputLine);
		    // find() is used only as a test; reset() restarts the matcher so the loop below also
		    // handles the first marker.
		    if (sklMat.find()) {
			StringBuffer replacement = new StringBuffer();
			int start = 0;
			sklMat.reset();
			int last_segmentId = -1;
			LinkedList<String> segments = null;
			while (sklMat.find()) {
			    // Takes the text between "[%" and "%]" of the whole match, e.g. "[%12%]" gives 12.
			    int segmentId = Integer.parseInt(sklMat
				    .group()
				    .substring(
					    sklMat.group().indexOf("[%") + 2,
					    sklMat.group().indexOf("%]")));

			    // Switching to another block: the previous one must be used up
			    if (last_segmentId != segmentId) {
				// Consecutive markers with the same id share one list. When the id changes, the
				// previous list must be used up: a block with parts ["A", "B", "C"] followed by
				// [%5%][%5%][%6%] fails at the [%6%] marker. This check runs only on a switch
				// within the line, since the state restarts on each line and nothing checks after
				// the last marker.
				if (segments != null && segments.size() != 0) {
				    throw new RuntimeException(
					    "There are more TXLF segments for segment "
						    + last_segmentId
						    + " than placeholders in skeleton. Please run TransCheck!");
				}

				// Every block id in the skeleton must have an entry, or the merge stops.
				if (values.get(segmentId) == null) {
				    throw new RuntimeException(
					    "TXLF file is missing content for segID="
						    + segmentId + ".");
				}

				segments = values.get(segmentId);
				last_segmentId = segmentId;
			    }

			    // Keep the text in between
			    replacement.append(inputLine.substring(start,
				    sklMat.start()));

			    // Markers beyond the available parts are replaced by nothing.
			    if (segments.size() > 0) {
				replacement.append(segments.remove());
			    }

			    // Moves past the marker so that the next slice, or the tail appended after the
			    // loop, keeps the skeleton text between markers.
			    start = sklMat.end();
			}

			replacement.append(inputLine.substring(start));
			outstream.write(replacement.toString());
		    } else {
			outstream.write(inputLine);
		    }
		} // while ((inputLine = FileUtil.readLine(instream)) != null)
	    } finally {
		IOUtils.closeQuietly(instream);
		IOUtils.closeQuietly(outstream);
	    }

    	 // Font mapping works on the finished output file, after both streams above are closed.
    	 if (fontMapStream != null) {
    		 handleFonts(outputFileName);
    	 }
	} catch (RuntimeException ex) {
		if (outputFileName != null)
		    FileUtils.deleteQuietly(new File(outputFileName));
		throw ex;
	} catch (Exception ex) {
	    if (outputFileName != null)
		FileUtils.deleteQuietly(new File(outputFileName));
	    throw new RuntimeException(ex);
	} finally { 
		if (paragraphsQueue != null) {
			paragraphsQueue.consumerDone();
		}
	        FileUtils.deleteQuietly(sklFile);
	}
    }

    /**
     * Clears only the languages; the streams, file names, document and configuration stay set.
     */
    public void reinitiate() {
	targetLang = null;
	sourceLang = null;
    }

    public void setInxStream(InputStream inxFile) {
	inxFileStream = inxFile;
    }

    public void setSourceLang(Locale sourceLang) {
	this.sourceLang = sourceLang;
    }

    public void setTargetLang(Locale targetLang) {
	this.targetLang = targetLang;
    }

    public void setFontMapStream(InputStream fontMapStream) {
    this.fontMapStream = fontMapStream;
    }

    /**
     * Reads the font-mapping XML and builds, for the current language pair, a map from source font
     * to target font plus an optional default target font. It then copies the INX file line by
     * line to a temp file, rewriting font="c_..." values, and moves the copy over the original. A
     * parse error is logged and leaves the file unchanged.
     */
    private void handleFonts(String inxFilename) {
    	if (fontMapStream == null) {
    	    _logger.info("Warning: font-mapping config file does not exist.");
    	    return;
    	}

    	// Find mapping rules for language-pair
    	// and put them in map for fast lookup
    	Document doc = null;
    	try {
    	    doc = XmlParser.parseInputStream(fontMapStream);
    	} catch (Exception ex) {
    	    _logger.error("Invalid font mapping file.", ex);
    	    return;
    	}

    	// The normalized locale strings are inserted directly into the XPath attribute predicates
    	// below.
    	String normalizedSource = sourceLang.normalizeTmxLocale();
    	String normalizedTarget = targetLang.normalizeTmxLocale();

    	Element defaultFontElement = (Element) doc
    		.selectSingleNode("//FontMappings/defaultfont[@lang='"
    			+ normalizedTarget + "']");
    	String defaultTargetFont = (defaultFontElement != null) ? defaultFontElement
    		.attributeValue("name") : null;

    	HashMap<String, String> srcTgtFontPairs = new HashMap<String, String>();

    	List<Node> fontMapList = doc.selectNodes("//FontMappings/FontMap");

    	// A FontMap counts only if it has a font for both the source and the target language; a
    	// repeated source font keeps the last mapping found.
    	for (Node fontMapNode : fontMapList) {
    	    Element srcFontElement = (Element) fontMapNode
    		    .selectSingleNode("./font[@lang='" + normalizedSource + "']");

    	    if (srcFontElement != null) {
    		String srcFont = srcFontElement.getText();
    		Element tgtFontElement = (Element) fontMapNode
    			.selectSingleNode("./font[@lang='" + normalizedTarget
    				+ "']");

    		if (tgtFontElement != null) {
    		    String tgtFont = tgtFontElement.getText();
    		    srcTgtFontPairs.put(srcFont, tgtFont);
    		}
    	    }
    	}

    	// With neither a default font nor any pairs there is nothing to rewrite, so the file stays
    	// as it is.
    	if (defaultTargetFont == null && srcTgtFontPairs.isEmpty()) {
    	    _logger
    		    .info("Fontmapping file does not contain information for this source/target language pair");
    	    return;
    	}

    	InputStreamReader instream = null;
    	OutputStreamWriter outstream = null;
    	try {
    	    // deleteOnExit backs up the move below in case an exception prevents it.
    	    File tmpOutputFile = File.createTempFile(inxFilename + ".font",
    		    null);
    	    tmpOutputFile.deleteOnExit();
    	    outstream = new OutputStreamWriter(new FileOutputStream(
    		    tmpOutputFile), "UTF8");

    	    instream = new InputStreamReader(new FileInputStream(inxFilename),
    		    "UTF8");
    		if (_logger.isDebugEnabled()) {
		    _logger.debug("IndesignAligner.handleFonts: created tmp file: "
			    + tmpOutputFile.getAbsolutePath());
		}

    	    // Without a default font only <txsr> elements are rewritten,
    	    // otherwise also <csty> and <cTdf>
    	    String fontRegex = (defaultTargetFont == null) ? "<txsr.*?>"
    		    : "<txsr.*?>|<csty.*?>|<cTdf.*?>";
    	    Pattern fontPattern = Pattern.compile(fontRegex,
    		    Pattern.MULTILINE | Pattern.DOTALL);
    	    String inputLine;
    	    while ((inputLine = FileUtil.readLine(instream)) != null) {
    		Matcher fontMatch = fontPattern.matcher(inputLine);
    		// Only the first matching tag on a line is examined; the old value is the text after
    		// font="c_ up to the next quote, e.g. font="c_Arial" gives Arial.
    		if (fontMatch.find() && fontMatch.group().contains("font=\"c_")) {
    		    String oldFontValue = fontMatch.group().split(
    			    "font=\"c_")[1].split("\"", 2)[0];
    		    String newFontValue = null;

    		    // A mapped font wins; otherwise the default target font is used, and that can be
    		    // null.
    		    if (!srcTgtFontPairs.isEmpty() && srcTgtFontPairs.containsKey(oldFontValue)) {
    			newFontValue = srcTgtFontPairs.get(oldFontValue);
    		    } else {
    			// If map does not contain the source font
    			// Default target font
    			newFontValue = defaultTargetFont;
    		    }

    		    // The old value is used as a regex, and every occurrence of font="c_ followed by
    		    // it on the line is replaced, including occurrences in tags the pattern did not
    		    // match.
    		    if (newFontValue == null) {
    			// No mapping and no default, keep the line as it is
    			outstream.write(inputLine);
    			continue;
    		    }

    		    // Replace
    		    String replacement = inputLine.replaceAll("font=\"c_"
    			    + oldFontValue, "font=\"c_" + newFontValue);
    		    outstream.write(replacement);
    		} else {
    		    // No match, just write line
    		    outstream.write(inputLine);
    		}
    	    }

    	    // Both streams are closed before the temp file is moved onto the INX path.
    	    instream.close();
    	    outstream.close();

    	    // Replace the inx file with the temp file
    	    File inxFile = new File(inxFilename);
    	    // The original is deleted first because moveFile does not overwrite an existing
    	    // destination.
    	    if (inxFile.exists()) {
    		inxFile.delete();
    	    }

    	    FileUtils.moveFile(tmpOutputFile, inxFile);
    	}

    	catch (IOException ex) {
    	    throw new RuntimeException(ex);
    	}

    	finally {
    	    IOUtils.closeQuietly(instream);
    	    IOUtils.closeQuietly(outstream);
    	    // The font-map stream is closed here, so a new stream must be set before fonts can be
    	    // mapped again.
    	    IOUtils.closeQuietly(fontMapStream);
    	}
}
}
