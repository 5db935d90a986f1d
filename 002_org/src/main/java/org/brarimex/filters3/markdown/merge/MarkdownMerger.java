/*
 * Rebuilds a translated markdown file from an XLIFF document and the skeleton file that sits
 * beside it. mergeFiles hands each XLIFF path to mergeFile, which checks the datatype and the
 * skeleton, reads the escape and BOM user attributes, chooses an encoding and calls
 * writeAlignedDocument. That method walks the pid markers in the skeleton, copying the text
 * between them and writing each paragraph's translation through writeParagraph and writeText,
 * which recurse into sub paragraphs and re-add backslash escapes. Per-file state (escape map,
 * paraId, dataType, encoding, BOM flag) lives in fields, and resetClassVariables clears only the
 * escape map and paraId, from mergeFiles after each file. Progress goes to two optional listeners,
 * and a refusal from either surfaces as UserAbortException.
 */
package org.brarimex.filters3.markdown.merge;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.markdown.Messages;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent2;
import org.brarimex.foundation3.xliff.notification.XliffNotificationInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationTypeEnum;
import org.brarimex.foundation3.xliff.placeables.XliffSub;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;

public class MarkdownMerger {

    /**
     * Datatypes mergeFile accepts; a document with any other datatype is rejected before any
     * output is written.
     */
    public static final String[] s_validTypes = { "x-md", "md" }; //$NON-NLS-1$
    public static final String LINE_FEED = "\n"; //$NON-NLS-1$
    public static final String ESCAPED_CHAR_KEY = "escaped-chars"; //$NON-NLS-1$
    public static final String COMMA = ","; //$NON-NLS-1$
    public static final String COLON = ":"; //$NON-NLS-1$
    public static final String PERCENTAGE = "%";
	public static final String BACK_SLASH = "\\";
    /**
     * Written as the first character of the output only when the document's target-bom attribute
     * is "true".
     */
    public static final Character BOM = Character.valueOf('\ufeff');

    private XliffDocument _xliffDoc;
    private ProcessStatusListener _listener;
    private XliffNotificationListener xliffNotificationListener;
    private Configuration _configuration;
    private boolean _overwriteOriginalFile;
    private boolean _verbose;
    private boolean isContainsBOM;
    private NotificationBlockingQueue<XliffParagraph> _paragraphQueue;
    private XliffDocument.XliffParagraphIterator _xliffParaIt;
    private Unmerge _unmerge;
    private String _targetFileEncoding;
    /**
     * Keys are the 1-based position of a pid marker in the skeleton (the paraId counter), not
     * XLIFF paragraph ids; for example "3:*,_" maps key 3 to {'*','_'}.
     */
    private Map<Integer, Set<Character>> _escapedCharsMap;
    /**
     * Datatype of the paragraph currently being written; writeText uses null here to choose how
     * breaks are written.
     */
    private String dataType;
    /**
     * Counts the pid markers written so far in the current file; escapedCharacter uses it as the
     * escape-map key, so sub paragraphs share the number of the marker that contains them.
     */
    private int paraId = 0; 

    // variables for xliffNotification percentage saving;
    private int xliffMin;
    private int xliffMax;

    /**
     * The Unmerge helper and escape map are created once and reused for every file this instance
     * merges.
     */
    public MarkdownMerger() {
        super();

        _unmerge = new Unmerge();
        _escapedCharsMap = new LinkedHashMap<Integer, Set<Character>>();
    }

    /**
     * Writes without the datatype and skeleton checks or the user-attribute parsing of mergeFile,
     * so encoding, BOM flag and escapes are whatever earlier calls left, with UTF-8 when no
     * encoding was ever chosen.
     */
    public void align(XliffDocument xliffDoc, File outputFile) throws IOException {
        _xliffDoc = xliffDoc;

        _unmerge.unmergeXliffDocument(xliffDoc);

        writeAlignedDocument(xliffDoc, outputFile);
    }

    /**
     * Progress reported for a file is its index, so with 4 files they report 0, 25, 50 and 75
     * percent. A UserAbortException stops the remaining files; any other failure is reported and
     * the loop continues.
     */
    public void mergeFiles(List<String> files, String targetEncoding) {
        String file;
        int progress;
        int max = files.size();
        for (int i = 0; i < max; i++) {
            progress = i;
            file = files.get(i);
            try {
                if (_verbose) {
                    speak(progress, max, "Merging " + file);
                }

                // resetClassVariables runs after every file, whether or not the merge succeeded. It clears the escape map
                // and paraId, which would otherwise carry into the next file.
                mergeFile(file, null, targetEncoding);
                speak(progress, max, null);
            } catch (UserAbortException uEx) {
                throw uEx;
            } catch (Throwable t) {
                speak(progress, max, "Merging of " + file + " failed: " + t.getMessage());
                t.printStackTrace();
                if (_verbose) {
                    t.printStackTrace();
                }
            } finally {
                resetClassVariables();
            }
        }
        // Reporting 0 of 100 gives a percentage of 0 alongside the final message.
        speak(0, 100, "Done");
    }

    /**
     * A blank output name means the output path is derived from the skeleton path and the target
     * locale; the parsed document is disposed in every case.
     */
    public void mergeFile(String file, String non_existing_output_filename, String targetFileEncoding) throws IOException {
        XliffDocument xliffDoc = null;
        try {
            // Kept in a field so writeText can resolve sub paragraphs by id while writing.
            xliffDoc = new XliffDocument(new File(file));
            _xliffDoc = xliffDoc;
        } catch (Throwable t) {
            throw new RuntimeException("Invalid TXLF file " + file + " ignoring (" + t.getMessage() + ")");
        }

        try {
            // check that the document was extracted from a markdown source
            if (!ArrayUtils.contains(s_validTypes, xliffDoc.getDatatype()))
                throw new RuntimeException("File " + file + " not extracted from XLIFF.");

            // check if skeleton file is there
            // blah.blah.txlf -> blah.blah (skeleton).
            String skeletonFile = FilenameUtils.removeExtension(file);
            if (!new File(skeletonFile).exists())
                throw new RuntimeException("Skeleton file for " + file + " not found.");

            Map<String, String> userAttributes = xliffDoc.getUserAttributes();
            if (userAttributes.containsKey(ESCAPED_CHAR_KEY)) {
                String escapedCharText = userAttributes.get(ESCAPED_CHAR_KEY);
                // The escape map must be filled before writing, because escapedCharacter reads it
                // for each text run.
                addEscapedChar(escapedCharText); 
            }
            // A missing attribute or any value other than exactly "true" means no BOM is written.
            isContainsBOM = "true".equals(userAttributes.get("target-bom"));
            // A non-empty encoding argument takes priority over the encoding recorded in the
            // document.
            setTargetEncoding(xliffDoc, targetFileEncoding);

            // save into blah-locale.ext unless an output file was given
            String new_filename = non_existing_output_filename;
            if(StringUtils.isBlank(non_existing_output_filename)){
                new_filename =
	                createNewFilename(skeletonFile, xliffDoc.getTargetLocale());
            }
            writeAlignedDocument(xliffDoc, new File(new_filename));

            // The merged output is moved onto the skeleton's path, so the skeleton file is
            // replaced by the translation.
            if (isOverwriteOriginalFile()) {
                String original_file = FilenameUtils.removeExtension(file);
                new File(original_file).delete();
                FileUtils.moveFile(new File(new_filename),
                                   new File(original_file));
            }
        } finally {
            if (xliffDoc != null) {
                xliffDoc.dispose();
            }
        }
    }

    private void setTargetEncoding(XliffDocument xliffDoc, String targetFileEncoding) {
        if (!StringUtils.isEmpty(targetFileEncoding)) {
            _targetFileEncoding = targetFileEncoding;
        } else {
            _targetFileEncoding = xliffDoc.getTargetEncoding();
        }
    }

    /**
     * Makes two passes over the skeleton: the first counts pid markers for the progress divisor,
     * the second writes the output.
     */
    private void writeAlignedDocument(XliffDocument xliffDoc, File newFile) throws IOException {
        if(StringUtils.isEmpty(_targetFileEncoding))
            _targetFileEncoding = "UTF-8";

        // Unmerge runs before writing so that isUpdated and getUpdatedParagraph can substitute
        // paragraphs below.
        _unmerge.unmergeXliffDocument(xliffDoc);

        xliffMin = 0;
        xliffMax = 100;
        
        // The output file is opened before the skeleton is read, so a blank skeleton still
        // produces an empty file, with no BOM.
        Writer out = new FileWriterWithEncoding(newFile, _targetFileEncoding);
        try {
            String skeleton = XliffUtils.getSkeleton(xliffDoc);
            if (StringUtils.isBlank(skeleton)) {
                out.write("");
            } else {
	            if (isContainsBOM) {
	                out.write(BOM.charValue());
	            }
            	
                // now walk through skeleton and replace pids with the paragraph values
                Matcher pMatcher = XliffConstants.re_skeletonPids.matcher(skeleton);

                int fromIndex = 0;
                int pCount = 0;
                // If there are no markers, pCount stays 0 but the second loop never runs, so the
                // percentage division below is never reached.
                while (pMatcher.find(fromIndex)) {
                    fromIndex = pMatcher.end();
                    pCount++;
                }
                pMatcher.reset();

                fromIndex = 0;
                int counter = 0;
                XliffParagraph xliffPara = null;
                String xliffParaId = null;

                String text;
                while (pMatcher.find(fromIndex)) {
                    counter++;

                    // Skeleton text between the previous marker's end and this marker's start is
                    // copied verbatim.
                    text = skeleton.substring(fromIndex, pMatcher.start());
                    out.write(text);

                    // Group 1 of the skeleton pattern holds the paragraph id that the marker
                    // refers to.
                    xliffParaId = pMatcher.group(1);
                    xliffPara = xliffDoc.getParagraphById(xliffParaId);
                    
                    dataType = xliffPara.getDatatype();
                    
                    // Incremented before writing, so the first paragraph uses escape key 1, the
                    // second key 2, and so on.
                    paraId = paraId + 1;
                    
                    String id = xliffPara.getId();
                    if (_unmerge.isUpdated(id)) {
                        xliffPara = _unmerge.getUpdatedParagraph(id);
                    }

                    // write out the paragraph
                    writeParagraph(out, xliffPara);

                    fromIndex = pMatcher.end();
                    // Integer arithmetic: with 3 markers the reports are 33, 66 and 100.
                    int percentage = 100 * counter / pCount;
                    speakXliff(percentage);
                }

                // Writes whatever skeleton text follows the last marker, or the whole skeleton
                // when there are no markers.
                out.write(skeleton.substring(fromIndex));
            }
            // The explicit close lets errors from flushing escape; closeQuietly in finally only
            // covers the exception path.
            out.close();
        } finally {
            IOUtils.closeQuietly(out);
            // 100 percent is reported even when writing failed.
            speakXliff(100);
        }
    }
    
    private void writeParagraph(Writer out, XliffParagraph xliffPara) throws IOException {
    	XliffTranslatedParagraphContent2 translatedParaContent = xliffPara.getTranslatedParagraphContentWithSubs();
    	
    	writeText(out, translatedParaContent);
    }

    /**
     * Breaks become a line feed plus the break text's trailing spaces when dataType is null, and
     * are written as is otherwise. Sub references inside placeables are written recursively as
     * their own paragraphs. Other placeable content is written raw. Other typed placeables and
     * plain text are escaped for the current paraId.
     */
    private void writeText(Writer out, XliffTranslatedParagraphContent2 translatedParaContent) throws IOException {
        
    	for(TextHolder text : translatedParaContent.getTextHolderIterator()){
        	if(text instanceof TypedPlaceable) {
        		TypedPlaceable typedPlaceable = (TypedPlaceable) text;
        		if (typedPlaceable instanceof BreakPlaceable) {
        			if (dataType == null) {
        				out.write(LINE_FEED);
        				// For a break whose text is "\n    " this writes "\n" followed by the four
        				// trailing spaces.
        				String prefixSpaces = getPrefixSpaces(text.getText());
        				out.write(prefixSpaces);
        			}
        			else {
        				out.write(text.getText());
        			}
                } else if(typedPlaceable instanceof Placeable){
                	for (TextHolder textHolder : typedPlaceable.getTextHolderIterator()) {
	                	if(textHolder instanceof XliffSub){
			                XliffSub xliffSub = (XliffSub) textHolder;
			                String subId = xliffSub.getSubId();
	
			                // now look up this paragraph in the set of paragraphs
			                String paragraphId = xliffSub.getParagraphId();
			                // Sub paragraphs are looked up in the document held in _xliffDoc,
			                // which mergeFile and align set to the document being written.
			                XliffParagraph para = _xliffDoc.getParagraphById(paragraphId);
			                if (para != null) {
			                    writeParagraph(out, para);
			                } else {
			                    // An unresolvable sub reference ends the whole write with a
			                    // RuntimeException.
			                    throw new RuntimeException(String.format(Messages.getString("MarkdownAligner.1"), paragraphId, subId, paragraphId));
			                }
	                	} else {
	                		// Text inside a placeable is written without backslash escaping.
	                		String orig_text = textHolder.getText();
	                        out.write(orig_text);
	                	}
                	}
                } else {
                	String orig_text = text.getText();
                	String replaced_text = escapedCharacter(orig_text);
                	out.write(replaced_text);
                }
        	} else {
        		String orig_text = text.getText();
        		String replaced_text = escapedCharacter(orig_text);
        		out.write(replaced_text);
        	}
        }
    }
    
    @Deprecated
    private void writeText(Writer out, List<TextHolder> xliffParaContent) throws IOException {
    	int max = xliffParaContent.size();
        for (int j = 0; j < max; j++) {
            TextHolder textHolder = xliffParaContent.get(j);
            String text = textHolder.getText();
            if (textHolder instanceof BreakPlaceable) {
            	if (dataType == null) {
            		out.write(LINE_FEED);
            		String prefixSpaces = getPrefixSpaces(text);
            		out.write(prefixSpaces);
            	}
            	else {
            		out.write(text);
            	}
            } else if(textHolder instanceof Placeable){
            	out.write(text);
            } else {
            	text = escapedCharacter(text);
            	out.write(text);
            }
        }
    }

    // parses "paraId:c1,c2%paraId:c3" into the per-paragraph escaped characters
    private void addEscapedChar(String escapedCharText) {
        // "%", ":" and "," are not regex metacharacters, so each split is literal. Entries without
        // exactly one colon are skipped, a non-numeric id throws NumberFormatException, only the
        // first character of each comma item is kept, and a repeated id adds to its existing set.
        // For example "2:*,_%5:#" yields {2=[*,_], 5=[#]}.
        String[] texts = escapedCharText.split(PERCENTAGE);
        for (String text : texts) {
            String[] subTexts = text.split(COLON);
            if (subTexts.length == 2) {
                String paragraphIdText = subTexts[0];
                String escapedCharsText = subTexts[1];
                Integer paragraphId = Integer.parseInt(paragraphIdText);
                Set<Character> set = _escapedCharsMap.getOrDefault(paragraphId, new LinkedHashSet<Character>());
                String[] escapedCharTexts = escapedCharsText.split(COMMA);
                for (String escapedChar : escapedCharTexts) {
                    set.add(escapedChar.charAt(0));
                }
                _escapedCharsMap.put(paragraphId, set);
            }
        }
    }
    
    /**
     * Returns the text unchanged when the current marker has no escape entry; otherwise puts a
     * backslash before each listed character, so "a*b" with {'*'} becomes "a\*b".
     */
    private String escapedCharacter(String text) {
        if (!_escapedCharsMap.containsKey(paraId)) {
        	return text; 
        }
        Set<Character> set = _escapedCharsMap.get(paraId);
        StringBuffer sb = new StringBuffer();
        for (char ch : text.toCharArray()) {
            if (set.contains(ch)) {
            	sb.append(BACK_SLASH);
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Scans from the end and stops at the first non-space character, returning the run of trailing
     * spaces: "\n  " gives "  " and "ab" gives "".
     */
    private String getPrefixSpaces(String text) {
       StringBuffer sb = new StringBuffer();
       int max = text.length();
       for (int i = max - 1; i >= 0; i--) {
    	   char ch = text.charAt(i);
           if (ch == ' ') {
           	sb.append(ch);
           }
           else {
           	break;
           }
       }
       return sb.toString();
    }

    /**
     * Inserts the locale before the last extension: "docs/guide.md" becomes
     * "docs/guide-<locale>.md", or "docs/guide-xx.md" when the locale is null.
     */
    private String createNewFilename(String pathname, Locale locale) {
        String newFilename = pathname;
        String path = FilenameUtils.removeExtension(newFilename);
        String extension = FilenameUtils.getExtension(newFilename);
        if (locale == null) {
            newFilename = path + "-xx." + extension;
        } else {
            newFilename =
                path + "-" + locale + "." + extension;
        }

        return newFilename;
    }

    /** notify the listener
     */
    private void speak(int currentItem, int totalItems, String description) {
        if (_listener == null) {
            return;
        }

        // Whole-percent integer result: 3 of 4 gives 75, and 0 total items gives 0 rather than
        // dividing by zero.
        int percentage = totalItems == 0 ? 0 : (int) (100.0 * (double) currentItem) / totalItems;

        try {
            _listener.listen(currentItem, percentage, description);
        } catch (IOException e) {
            throw new UserAbortException();
        }
    }

    /**
     * Reports save progress to the XLIFF notification listener; aborts if it declines.
     */
    private void speakXliff(int internalPercentage) {
        if (xliffNotificationListener == null) {
            return;
        }

        // The product is computed in int before widening, so with the 0..100 range an input of 50
        // maps to 50.0.
        float processPercentage = xliffMin + ((xliffMax - xliffMin) * internalPercentage / 100);

        boolean ret =
                xliffNotificationListener.handleEvent(new XliffNotificationInfo(XliffNotificationTypeEnum.PERCENTAGE_SAVE,
                                                                                new Date().getTime(),
                                                                                processPercentage));
        if (ret == false) {
            throw new UserAbortException();
        }
    }

    /**
     * Clears only the state that accumulates across paragraphs; encoding, BOM flag and dataType
     * are reassigned during the next merge.
     */
    private void resetClassVariables() {
		_escapedCharsMap.clear();
    	paraId = 0;
	}

    /**
     * @return the listener
     */
    public ProcessStatusListener getListener() {
        return _listener;
    }

    /**
     * @param listener the listener to set
     */
    public void setListener(ProcessStatusListener listener) {
        _listener = listener;
    }

    /**
     * @return the configuration
     */
    public Configuration getConfiguration() {
        return _configuration;
    }

    /**
     * @param configuration the configuration to set
     */
    public void setConfiguration(Configuration configuration) {
        _configuration = configuration;
    }

    /**
     * @return the overwriteOriginalFile
     */
    public boolean isOverwriteOriginalFile() {
        return _overwriteOriginalFile;
    }

    /**
     * @param overwriteOriginalFile the overwriteOriginalFile to set
     */
    public void setOverwriteOriginalFile(boolean overwriteOriginalFile) {
        _overwriteOriginalFile = overwriteOriginalFile;
    }

    /**
     * @return the verbose
     */
    public boolean isVerbose() {
        return _verbose;
    }

    /**
     * @param verbose the verbose to set
     */
    public void setVerbose(boolean verbose) {
        _verbose = verbose;
    }

    public XliffNotificationListener getXliffNotificationListener() {
        return xliffNotificationListener;
    }

    public void setXliffNotificationListener(XliffNotificationListener xliffNotificationListener) {
        this.xliffNotificationListener = xliffNotificationListener;
    }

}
