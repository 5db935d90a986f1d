/*
 * Parses a FrameMaker MIF document line by line from a UTF-8 working copy on disk, and rewrites
 * that copy with translated content. The constructor copies the source stream into a temp file and
 * strips blank lines. Each get, extract and process method then opens the current working file and
 * reads it once from the top. It tracks tag nesting with String stacks: a trimmed line that starts
 * with '<' but does not end with '>' opens a block, and a line that starts with '>' closes one.
 * The rewriting methods stream into a fresh temp file, and in finally they delete the old file and
 * make the new one current, so later scans see the rewritten text. Line numbers and string offsets
 * taken by one scan are positions in the working file as it was then, so any rewrite that adds or
 * drops lines in between shifts them.
 */
package org.brarimex.filters3.framemaker.parser.components;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFAnchorObject;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFFrame;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFMarker;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPage;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFPara;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFTextLine;
import org.brarimex.filters3.framemaker.parser.mifobjects.MIFTextRect;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.util.MIFUtil;
import org.brarimex.foundation.locale.Locale;

/**
 * Framemaker MIF file parsing methods working on a temporary copy of the source file
 */
public class MIFFileScanner implements MIFConstants {
	/**
	 * Suffix shared by every working file this scanner creates, so each generation of the copy has
	 * the same form.
	 */
	private static final String TEMP_FILE_SUFFIX = ".tmp";
    /**
     * Prefix for every working file. It is set once in the constructor and reused by each rewrite
     * method, so all generations of the working copy carry the source file name.
     */
    private String TEMP_FILE_PREFIX;
    /**
     * The current working copy. Every scan reads it and every rewrite replaces it through
     * setTempFile; it is null after close.
     */
    private File tempFile;
    /**
     * Created in the constructor and used only by replaceMarkers to encode translated marker text;
     * replaceNonTextTranslatedObjects takes an encoder argument of its own.
     */
    private MIFEncoder encoder;

    /**
     * Writes, cleans up empty lines and sets the temp file
     * 
     * @param sourceFileName
     * @param sourceInputStream
     */
    public MIFFileScanner(String sourceFileName, InputStream sourceInputStream) {
    	// Declared outside the try so the finally block can still close the writer when the copy
    	// throws.
    	Writer out = null;
        try {
            encoder = new MIFEncoder();
            // The prefix is the bare file name without its directories, plus '-'.
            // File.createTempFile needs a prefix of at least three characters, so a source named
            // "a" gives "a-"; the call then throws IllegalArgumentException, which is rethrown as
            // a RuntimeException.
            TEMP_FILE_PREFIX = new File(sourceFileName).getName() + "-";
            tempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
            // The source is decoded as UTF-8 and written back as UTF-8, so every later read can
            // assume that charset. The reader wraps the caller's stream and is never closed here,
            // so closing sourceInputStream stays with the caller.
            BufferedReader br = new BufferedReader(new InputStreamReader(sourceInputStream, "UTF-8"));
            FileOutputStream fos = new FileOutputStream(getTempFile());
            out = new OutputStreamWriter(fos, "UTF-8");
            IOUtils.copy(br, out);
            // Closing here flushes the writer before removeEmptyLines reads the file back, so that
            // pass sees the full copy; the second close in finally then does nothing.
            IOUtils.closeQuietly(out);
            // Remove all empty lines at this point
            removeEmptyLines();
        } catch (Exception e) {
            // Any I/O or encoding failure surfaces as an unchecked exception, so callers never
            // declare IOException.
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Method to Remove all empty lines at this point.
     */
    public void removeEmptyLines() {
        File newTempFile = null;
        FileOutputStream fos = null;
        LineIterator lineIter = null;
        try {
            // Writes to a new file instead of editing in place, because the old file is still
            // being read line by line.
            newTempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
            fos = new FileOutputStream(newTempFile);
            lineIter = IOUtils.lineIterator(new FileInputStream(getTempFile()), "UTF-8");
            while (lineIter.hasNext()) {
                String line = lineIter.nextLine();
                // isBlank also drops lines made only of spaces or tabs, not just zero-length ones.
                // Several later scans call charAt(0) on trimmed lines without a length check and
                // rely on this.
                if ((StringUtils.isBlank(line))) {
                    continue;
                } else {
                    // Every kept line is written with the NL constant from MIFConstants, so the
                    // original line endings are replaced by that single terminator.
                    IOUtils.write(line + NL, fos, "UTF-8");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            LineIterator.closeQuietly(lineIter);
            IOUtils.closeQuietly(fos);
            // This runs in finally: the old copy is deleted and the new file becomes current even
            // when the loop threw. Whatever was written so far is then the working file while the
            // exception propagates.
            FileUtils.deleteQuietly(getTempFile());
            setTempFile(newTempFile);
        }
    }

    /**
     * Cleanup temp files
     */
    public void close() {
        // After this the scanner holds no file, and any later scan would open a null file and
        // fail, so close must be the last call.
        FileUtils.deleteQuietly(getTempFile());
        tempFile = null;
    }

    /**
     * Returns true if the text flow is included
     * 
     * @param pages
     * @param textRectId
     * @param includeMasterPage
     * @param includeReferencePage
     * @return
     */
    public boolean includeTextFlow(List<MIFPage> pages, String textRectId, boolean includeMasterPage, boolean includeReferencePage) {
        // Returns on the first page whose text rects include the id. Body pages count
        // unconditionally; reference and master pages count only when their flag is set. Example:
        // an id found only on a LeftMasterPage gives true with includeMasterPage true, and false
        // otherwise.
        for (MIFPage mifPage : pages) {
            if (mifPage.getPageType() == MIFPage.PageType.BodyPage) {
                if (containsTextRectId(mifPage, textRectId)) {
                    return true;
                }
            } else if (mifPage.getPageType() == MIFPage.PageType.ReferencePage) {
                if (containsTextRectId(mifPage, textRectId) && includeReferencePage) {
                    return true;
                }
            } else if (mifPage.getPageType() == MIFPage.PageType.LeftMasterPage || mifPage.getPageType() == MIFPage.PageType.RightMasterPage || mifPage.getPageType() == MIFPage.PageType.OtherMasterPage) {
                if (containsTextRectId(mifPage, textRectId) && includeMasterPage) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A linear scan over the page's text rects. Entries that are not MIFTextRect are skipped, and
     * StringUtils.equals makes the id match null-safe, so a null id only matches a rect whose id
     * is also null.
     */
    private boolean containsTextRectId(MIFPage page, String textRectId) {
        for (Object o : page.getTextRectIds()) {
            if (o instanceof MIFTextRect && StringUtils.equals(((MIFTextRect) o).getTextRectId(), textRectId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extracts all the footnotes and returns a map keyed by the footnote id - each footnote can have multiple paragraphs
     * 
     * @param conditionalParas
     * @param textInsetParas
     * @return
     */
    public Map<String, List<MIFPara>> extractFootNotes(Set<MIFPara> conditionalParas, Set<MIFPara> textInsetParas) {
    	// Keyed by footnote id; each list keeps that footnote's paragraphs in file order.
    	Map<String, List<MIFPara>> map = new HashMap<String, List<MIFPara>>();
        BufferedReader br = null;
        // Counts the 1-based lines of the working file; it supplies each paragraph's start and end
        // positions.
        int lineNumber = 0;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            // Flags for the three nested levels: the Notes section, one FNote inside it, and one
            // Para inside that. inNotes is never cleared, so once a Notes line is seen, every
            // later FNote block in the file is handled.
            boolean inNotes = false;
            boolean inFNote = false;
            boolean inPara = false;
            // Holds the id of the footnote being read. Each paragraph takes the value current when
            // its Para line is seen, so the footnote's ID line must come before its Para lines.
            String fNoteId = "";
            // fnoteStack tracks nesting for the whole footnote, and paraStack tracks it only for
            // the current paragraph.
            Stack<String> fnoteStack = new Stack<String>();
            Stack<String> paraStack = new Stack<String>();
            MIFPara mifPara = null;
            while (sc.hasNextLine()) {
            	String line = sc.nextLine();
                // The untrimmed line is what gets stored, so the original indentation survives
                // into the tag lines later used for replacement.
                String copyOfLine = line;
                line = line.trim();
                lineNumber++;
                // The trimmed literal is "<Notes", so any line containing that text turns footnote
                // reading on.
                if (line.contains("<Notes ".trim())) {
                    inNotes = true;
                    continue;
                }
                if (inNotes) {
                    // "<FNote ".trim() is "<FNote", and the length of 6 requires the whole trimmed
                    // line to be exactly that word, which is the opening of a multi-line footnote
                    // block. A one-line footnote reference such as "<FNote 12>" inside a paragraph
                    // is longer and does not match.
                    if (line.contains("<FNote ".trim()) && (line.length() == 6)) {
                        inFNote = true;
                        fnoteStack.push(line);
                        continue;
                    }
                    if (inFNote) {
                        // A line that starts with '<' but does not end with '>' opens a nested
                        // block and is pushed, and a line that starts with '>' closes one;
                        // one-line tags change nothing. This runs before the Para check, so a Para
                        // opening line is also pushed on fnoteStack.
                        if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                            fnoteStack.push(line);
                        } else if (line.length() > 0 && line.charAt(0) == '>') {
                            fnoteStack.pop();
                        }
                        // break condition
                        if (fnoteStack.isEmpty()) {
                            // The footnote's own closing line empties the stack, so the block is
                            // done; the next FNote opening starts the cycle again.
                            inFNote = false;
                            continue;
                        }
                        if (line.contains("<ID ".trim())) {
                            fNoteId = MIFUtil.getUniqueId(line);
                        }
                        // ParaLine is excluded because its trimmed name "<ParaLine" also contains
                        // "<Para".
                        if (line.contains("<Para ".trim()) && !line.contains("<ParaLine ".trim())) {
                            inPara = true;
                            paraStack.push(line);
                            mifPara = new MIFPara();
                            // Each new MIFPara records its kind, its owning footnote and its
                            // 1-based start line. Its tag lines begin with the Para line itself,
                            // so index 0 of getOriginalTagLines is the Para line.
                            mifPara.setParaType(MIFPara.ParaType.FootNote);
                            mifPara.setParentId(fNoteId);
                            mifPara.setParaStart(lineNumber);
                            mifPara.getOriginalTagLines().add(copyOfLine);
                            continue;
                        }
                        if (inPara) {
                            mifPara.getOriginalTagLines().add(copyOfLine);
                            // Only a Unique at the paragraph's top level (stack depth 1) is taken
                            // as the paragraph id; deeper Unique tags belong to nested objects.
                            if (line.contains("<Unique ") && paraStack.size() == 1) {
                                String uniqueId = MIFUtil.getUniqueId(line);
                                // Paragraphs already listed as text-inset or hidden-conditional
                                // are dropped: the stack is cleared and collecting stops, so
                                // nothing reaches the map. Later lines of that paragraph are
                                // ignored until the next Para opening. The lookup uses a new
                                // MIFPara built from the id as the probe.
                                if (textInsetParas.contains(new MIFPara(uniqueId)) || conditionalParas.contains(new MIFPara(uniqueId))) {
                                    paraStack.clear();
                                    inPara = false;
                                    continue;
                                } else {
                                    mifPara.setUniqueParaId(uniqueId);
                                }
                            }
                            // Only lines that are not complete one-line tags change paraStack:
                            // openers that start with '<' push and lines that start with '>' pop.
                            // One-line tags are stored in the tag lines but do not affect nesting.
                            if ((StringUtils.isNotEmpty(line) && (line.charAt(0) != '<' || line.charAt(line.length() - 1) != '>'))) {
                                if (line.charAt(0) == '<') {
                                    paraStack.push(line);
                                } else if (line.charAt(0) == '>') {
                                    paraStack.pop();
                                }
                                // break condition
                                if (paraStack.isEmpty()) {
                                    // The Para's own closing line empties the stack, and paraEnd
                                    // becomes this 1-based line.
                                    inPara = false;
                                    mifPara.setParaEnd(lineNumber);
                                    if (mifPara != null && mifPara.getOriginalTagLines().size() > 0) {
                                        // A finished paragraph is post-processed in three passes.
                                        // The first records string offsets and the positions of
                                        // the second and later ParaLine openings. The second
                                        // builds mergedList by folding those ParaLines into the
                                        // first one. The third drops empty entries.
                                        int index = 0;
                                        int paraLineCount = 0;
                                        List<Integer> indexList = new ArrayList<Integer>();
                                        List<String> mergedList = new ArrayList<String>(mifPara.getOriginalTagLines().size());
                                        // Marks whether the scan is between an XRef opening and
                                        // its XRefEnd, so strings inside a cross-reference are not
                                        // counted as paragraph text.
                                        boolean inXref = false;
                                        //make a note of all the string start & end and also the positions of the ParaLines after the first
                                        for (String pline : mifPara.getOriginalTagLines()) {
                                            // The length of 5 requires the trimmed line to be
                                            // exactly "<XRef", so lines such as "<XRefName ...>"
                                            // cannot open the region.
                                            if (pline.contains("<XRef") && ((pline.trim()).length() == 5)) {
                                                inXref = true;
                                            }
                                            if (inXref && pline.contains("<XRefEnd")) {
                                                inXref = false;
                                            }
                                            // stringStart is the index of the first String line
                                            // minus one, so it counts from the line after the Para
                                            // line; for example, a String at index 4 gives 3.
                                            // Later String lines set stringEnd through
                                            // lastIndexOf, so when identical lines repeat, the
                                            // last copy wins. A stringStart of 0 is read as not
                                            // yet set.
                                            if (pline.contains("<String ") && mifPara.getStringStart() == 0 && !inXref) { //inXref - skips XRef tags in between text lines
                                                int strStart = mifPara.getOriginalTagLines().indexOf(pline);
                                                mifPara.setStringStart(strStart - 1);
                                            } else if (pline.contains("<String ") && !inXref) {
                                                int strEnd = mifPara.getOriginalTagLines().lastIndexOf(pline);
                                                mifPara.setStringEnd(strEnd - 1);
                                            }
                                            // The pre-increment counts every ParaLine opening, and
                                            // the index is recorded only from the second one on.
                                            // Example: ParaLine openings at indexes 2 and 5 record
                                            // only 5.
                                            if (pline.contains("<ParaLine ".trim()) && (++paraLineCount > 1)) {
                                                indexList.add(index);
                                            }
                                            index++;
                                        }
                                        //merge the paralines
                                        for (int i = 0; i < mifPara.getOriginalTagLines().size(); i++) {
                                            if (indexList.contains(i)) {
                                                if (mergedList.size() > 2 && mergedList.get(mergedList.size() - 2).contains("<Char HardReturn>")) {
                                                    mergedList.add(mifPara.getOriginalTagLines().get(i));
                                                } else {
                                                    mergedList.remove(mergedList.size() - 1);
                                                }
                                            } else {
                                                mergedList.add(mifPara.getOriginalTagLines().get(i));
                                            }
                                        }
                                        //remove empty items from the list
                                        if (mergedList.size() > 0) {
                                            Iterator<String> iter = mergedList.iterator();
                                            while (iter.hasNext()) {
                                                String text = iter.next();
                                                if (StringUtils.isEmpty(text)) {
                                                    iter.remove();
                                                }
                                            }
                                        }
                                        mifPara.setMergedTagLines(mergedList);
                                        // Appends to the footnote's existing list or starts a new
                                        // one, so all paragraphs of one footnote end up together
                                        // in file order.
                                        if (map.get(fNoteId) != null) {
                                            map.get(fNoteId).add(mifPara);
                                        } else {
                                        	List<MIFPara> ll = new ArrayList<MIFPara>();
                                        	ll.add(mifPara);
                                            map.put(fNoteId, ll);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
        	// Closing the Scanner also closes the reader it wraps, so the closeQuietly call on br
        	// afterwards is harmless.
        	if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return map;
    }

    /**
     * Collects the pages with their text rects and text lines
     *
     * @param includeMasterPages
     * @param includeReferencePages
     * @return
     */
    public List<MIFPage> processPages(boolean includeMasterPages, boolean includeReferencePages) {
    	// A page is appended when its closing line is read, so the list keeps file order; pages of
    	// an excluded type are never added.
    	List<MIFPage> pages = new ArrayList<MIFPage>();
        BufferedReader br = null;
        Scanner sc = null;
        MIFPage.PageType pageType;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            int lineNumber = 0;
            boolean inPageTag = false;
            boolean inTextRectTag = false;
            boolean inTextLineTag = false;
            MIFPage page = null;
            MIFTextLine tl = null;
            MIFTextRect tr = null;
            pageType = null;
            String copyOfLine = "";
            List<String> stringTagLines = null;
            Stack<String> stack = new Stack<String>();
            Stack<String> textLineStack = new Stack<String>();
            Stack<String> textRectStack = new Stack<String>();
            while (sc.hasNextLine()) {
            	String line = sc.nextLine();
                copyOfLine = line;
                line = (StringUtils.isEmpty(line)) ? "" : line.trim();
                lineNumber++;
                // The trimmed line must be exactly "<Page" (length 5), the opening of a page
                // block. A new MIFPage starts here, and its type stays unknown until a PageType
                // line is read.
                if (line.contains("<Page ".trim()) && (line.length() == 5)) {
                    inPageTag = true;
                    page = new MIFPage();
                    pageType = null;
                    stack.push(line);
                    continue;
                }
                if (inPageTag) {
                    // The else branch calls charAt(0) without a length check, so this scan expects
                    // no blank lines in the working file, which is the state removeEmptyLines
                    // leaves it in.
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        stack.push(line);
                    } else if (line.charAt(0) == '>') {
                        stack.pop();
                    }
                    // The page's closing line empties the stack, and the page is recorded with
                    // whatever text rects and text lines were collected for it.
                    if (stack.isEmpty()) {
                        pages.add(page);
                        inPageTag = false;
                        continue;
                    }
                    //capture the page type
                    if (line.contains("<PageType ")) {
                        if (line.contains("<PageType BodyPage>")) {
                            pageType = MIFPage.PageType.BodyPage;
                        } else if (line.contains("<PageType LeftMasterPage>")) {
                            pageType = MIFPage.PageType.LeftMasterPage;
                        } else if (line.contains("<PageType RightMasterPage>")) {
                            pageType = MIFPage.PageType.RightMasterPage;
                        } else if (line.contains("<PageType OtherMasterPage>")) {
                            pageType = MIFPage.PageType.OtherMasterPage;
                        } else if (line.contains("<PageType ReferencePage>")) {
                            pageType = MIFPage.PageType.ReferencePage;
                        }
                        // An excluded page is abandoned partway through: the stack is cleared and
                        // inPageTag is turned off, so the rest of the page is ignored and the page
                        // is never added. Example: with includeMasterPages false, a LeftMasterPage
                        // is dropped at its PageType line, before any text rects that follow it
                        // are read.
                        if ((pageType == MIFPage.PageType.LeftMasterPage || pageType == MIFPage.PageType.RightMasterPage || pageType == MIFPage.PageType.OtherMasterPage) && !includeMasterPages) {
                            stack.clear();
                            inPageTag = false;
                            continue; // Do not process this page
                        } else if (pageType == MIFPage.PageType.ReferencePage && !includeReferencePages) {
                            stack.clear();
                            inPageTag = false;
                            continue; // Do not process this page
                        } else {
                            page.setPageType(pageType);
                        }
                    }
                    // A TextRect opening starts a new rect tagged with the current page type. The
                    // rect is added to the page only when its ShapeRect line is reached.
                    if (line.contains("<TextRect ".trim())) {
                        inTextRectTag = true;
                        tr = new MIFTextRect();
                        tr.setParentPageType(pageType);
                        textRectStack.push(line);
                        continue;
                    }
                    if (inTextRectTag) {
                        // ID lines read while the rect is open set its id. An ID that came after
                        // ShapeRect would not be seen, because the rect is closed by then.
                        if (line.contains("<ID ".trim())) {
                            String textRectID = MIFUtil.getUniqueId(line);
                            tr.setTextRectId(textRectID);
                        }
                        // The ShapeRect line completes the rect. extractShapeRects must return
                        // exactly four numbers, read in order as left, top, width and height; any
                        // other result leaves the geometry unset, but the rect is still added. The
                        // rect stack is cleared instead of waiting for its closing line.
                        if (line.contains("<ShapeRect ")) {
                            float[] arr = MIFUtil.extractShapeRects(line);
                            if (arr != null && arr.length == 4) {
								tr.setShapeRectLeft(arr[0]);
								tr.setTopPosition(arr[1]);
								tr.setShapeRectWidth(arr[2]);
								tr.setShapeRectHeight(arr[3]);
                            }
                            page.getTextRectIds().add(tr);
                            textRectStack.clear();
                            inTextRectTag = false;
                            continue;
                        }
                        // Pushes and pops inside the rect until ShapeRect ends it. This is the
                        // only place the loop maintains textRectStack.
                        if (line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                            textRectStack.push(line);
                        } else if (line.charAt(0) == '>') {
                            textRectStack.pop();
                        }
                    }
                    //capture the TextLine details
                    if (line.contains("<TextLine ".trim())) {
                        inTextLineTag = true;
                        tl = new MIFTextLine();
                        tl.getOriginalTagLines().add(copyOfLine);
                        tl.setTextLineStart(lineNumber);
                        stringTagLines = new ArrayList<String>();
                        textLineStack.push(line);
                        continue;
                    }
                    if (inTextLineTag) {
                        tl.getOriginalTagLines().add(copyOfLine);
                        // Only a Unique at the text line's top level (stack depth 1) is taken as
                        // its id.
                        if (line.contains("<Unique ") && textLineStack.size() == 1) {
                            tl.setUniqueParaId(MIFUtil.getUniqueId(line));
                        }
                        // extractTLOrgins must return exactly two numbers, stored as the left
                        // origin and the top position; other results are ignored.
                        if (line.contains("<TLOrigin ")) {
                            float[] arr = MIFUtil.extractTLOrgins(line);
                            if (arr != null && arr.length == 2) {
								tl.setTlOriginLeft(arr[0]);
								tl.setTopPosition(arr[1]);
                            }
                        }
                        if (line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                            textLineStack.push(line);
                        } else if (line.charAt(0) == '>') {
                            textLineStack.pop();
                        }
                        // Process Text line tag
                        if (textLineStack.isEmpty()) {
                            // The closing line ends the text line and records its 1-based end.
                            // String positions are then computed as the index minus one, counted
                            // from the line after the TextLine opening, and every String line is
                            // copied in order into stringTagLines.
                            inTextLineTag = false;
                            tl.setTextLineEnd(lineNumber);
                            if (tl.getOriginalTagLines().size() > 0) {
                                //make a note of all the string start & end
                                for (String tline : tl.getOriginalTagLines()) {
                                    if (tline.contains("<String ") && tl.getStringStart() == 0) {
                                        int strStart = tl.getOriginalTagLines().indexOf(tline);
                                        tl.setStringStart(strStart - 1);
                                        stringTagLines.add(tline);
                                    } else if (tline.contains("<String ")) {
                                        int strEnd = tl.getOriginalTagLines().lastIndexOf(tline);
                                        tl.setStringEnd(strEnd - 1);
                                        stringTagLines.add(tline);
                                    }
                                }
                                tl.setStringTagLines(stringTagLines);
                            }
                            // Each finished text line is added to the page being read, in file
                            // order.
                            page.getTextLineIds().add(tl);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return pages;
    }

    /**
     * Collects the anchored frames with their text rects and text lines, keyed by frame id
     *
     * @return
     */
    public Map<String, MIFFrame> processAFrames() {
        // Keyed by the frame's top-level ID, so a later frame with the same id replaces the
        // earlier one.
        Map<String, MIFFrame> frames = new HashMap<String, MIFFrame>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            int lineNumber = 0;
            // Flags for the AFrames section, one top-level Frame, a Group inside it, and the
            // TextRect or TextLine being read. Each level has its own stack, so the end of an
            // inner block does not end an outer one.
            boolean inAframesTag = false;
            boolean inFrameTag = false;
            boolean inTextRectTag = false;
            boolean inTextLineTag = false;
            boolean inGroupTag = false;
            MIFFrame frame = null;
            MIFTextLine tl = null;
            MIFTextRect tr = null;
            String copyOfLine = "";
            List<String> stringTagLines = null;
            Stack<String> aFramesStack = new Stack<String>();
            Stack<String> frameStack = new Stack<String>();
            Stack<String> groupStack = new Stack<String>();
            Stack<String> textLineStack = new Stack<String>();
            Stack<String> textRectStack = new Stack<String>();
            while (sc.hasNextLine()) {
            	String line = sc.nextLine();
                copyOfLine = line;
                line = (StringUtils.isEmpty(line)) ? "" : line.trim();
                lineNumber++;
                // The trimmed line must be exactly "<AFrames" (8 characters), the opening of the
                // anchored frames section.
                if (line.contains("<AFrames ".trim()) && (line.length() == 8)) {
                    inAframesTag = true;
                    aFramesStack.push(line);
                    continue;
                }
                if (inAframesTag) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        aFramesStack.push(line);
                    } else if (line.charAt(0) == '>') {
                        aFramesStack.pop();
                    }
                    // When the section closes, scanning goes on; a later AFrames opening would
                    // start another section.
                    if (aFramesStack.isEmpty()) {
                        inAframesTag = false;
                        continue;
                    }
                    // Only a bare "<Frame" opening outside any frame starts a new frame. A Frame
                    // nested in the current one is read as part of it, because inFrameTag is
                    // already set.
                    if (line.contains("<Frame ".trim()) && (line.length() == 6) && (!inFrameTag)) {
                        inFrameTag = true;
                        frame = new MIFFrame();
                        frameStack.push(line);
                        continue;
                    }
                    if (inFrameTag) {
                        if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                            frameStack.push(line);
                        } else if (line.charAt(0) == '>') {
                            frameStack.pop();
                        }
                        // break condition
                        if (frameStack.isEmpty()) {
                            // A frame is stored when its closing line empties frameStack, under
                            // whatever id was last set on it.
                            frames.put(frame.getaFrameId(), frame);
                            inFrameTag = false;
                            continue;
                        }
                        //Group tag handling
                        if (line.contains("<Group ".trim()) && (line.length() == 6)) {
                            inGroupTag = true;
                            continue;
                        }
                        // Inside a group, opening and closing lines only move groupStack and are
                        // skipped. A one-line tag read while groupStack is empty ends group
                        // handling and is skipped too. Other one-line tags fall through to the ID,
                        // TextRect and TextLine checks below.
                        if (inGroupTag) {
                            if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                                groupStack.push(line);
                                continue;
                            } else if (line.charAt(0) == '>') {
                                groupStack.pop();
                                continue;
                            }
                            if (groupStack.isEmpty()) {
                                inGroupTag = false;
                                continue;
                            }
                        }
                        // Only an ID read at the frame's top level becomes the frame id; an ID
                        // inside a TextRect or another child belongs to that child.
                        if (line.contains("<ID ".trim()) && !inTextRectTag && frameStack.size() == 1) {
                            String aframeId = MIFUtil.getUniqueId(line);
                            frame.setaFrameId(aframeId);
                        }
                        // Inside a frame, a TextRect collects its ID and ShapeRect the same way it
                        // does on pages, and is attached to the frame at the ShapeRect line.
                        if (line.contains("<TextRect ".trim())) {
                            inTextRectTag = true;
                            tr = new MIFTextRect();
                            textRectStack.push(line);
                            continue;
                        }
                        if (inTextRectTag) {
                            if (line.contains("<ID ".trim())) {
                                String textRectID = MIFUtil.getUniqueId(line);
                                tr.setTextRectId(textRectID);
                            }
                            // The same four-number rule as in processPages applies: left, top,
                            // width, height, and the rect is added whether or not the numbers were
                            // parsed.
                            if (line.contains("<ShapeRect ")) {
                            	float[] arr = MIFUtil.extractShapeRects(line);
                                if (arr != null && arr.length == 4) {
									tr.setShapeRectLeft(arr[0]);
									tr.setTopPosition(arr[1]);
									tr.setShapeRectWidth(arr[2]);
									tr.setShapeRectHeight(arr[3]);
                                }
                                frame.getTextRectIds().add(tr);
                                textRectStack.clear();
                                inTextRectTag = false;
                                continue;
                            }
                            if (line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                                textRectStack.push(line);
                            } else if (line.charAt(0) == '>') {
                                textRectStack.pop();
                            }
                        }
                        // TextLine capture works the same way as in processPages, but finished
                        // lines go to the frame instead of a page.
                        if (line.contains("<TextLine ".trim())) {
                            inTextLineTag = true;
                            tl = new MIFTextLine();
                            tl.getOriginalTagLines().add(copyOfLine);
                            tl.setTextLineStart(lineNumber);
                            stringTagLines = new ArrayList<String>();
                            textLineStack.push(line);
                            continue;
                        }
                        if (inTextLineTag) {
                            // Every line of the text line is stored untrimmed, including its own
                            // closing line, before the nesting check.
                            tl.getOriginalTagLines().add(copyOfLine);
                            if (line.contains("<Unique ") && textLineStack.size() == 1) {
                                tl.setUniqueParaId(MIFUtil.getUniqueId(line));
                            }
                            if (line.contains("<TLOrigin ")) {
                                float[] arr = MIFUtil.extractTLOrgins(line);
                                if (arr != null && arr.length == 2) {
									tl.setTlOriginLeft(arr[0]);
									tl.setTopPosition(arr[1]);
                                }
                            }
                            if (line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                                textLineStack.push(line);
                            } else if (line.charAt(0) == '>') {
                                textLineStack.pop();
                            }
                            // Process Text line tag
                            if (textLineStack.isEmpty()) {
                                inTextLineTag = false;
                                tl.setTextLineEnd(lineNumber);
                                if (tl.getOriginalTagLines().size() > 0) {
                                    //make a note of all the string start & end
                                    for (String tline : tl.getOriginalTagLines()) {
                                        if (tline.contains("<String ") && tl.getStringStart() == 0) {
                                            int strStart = tl.getOriginalTagLines().indexOf(tline);
                                            tl.setStringStart(strStart - 1);
                                            stringTagLines.add(tline);
                                        } else if (tline.contains("<String ")) {
                                            int strEnd = tl.getOriginalTagLines().lastIndexOf(tline);
                                            tl.setStringEnd(strEnd - 1);
                                            stringTagLines.add(tline);
                                        }
                                    }
                                    tl.setStringTagLines(stringTagLines);
                                }
                                // The finished text line joins the current frame, in file order.
                                frame.getTextLineIds().add(tl);
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return frames;
    }

    /**
     * Extracts the ImportObject tags as a first step before processing the tables
     */
    public void extractImportObjects() {
        // Rewrites the working file without any ImportObject block: lines outside such blocks are
        // copied and lines inside are dropped. This shortens the file, so line numbers taken
        // before this call no longer match.
        File newTempFile = null;
        Stack<String> stack = new Stack<String>();
        LineIterator lineIter = null;
        FileOutputStream fos = null;
        boolean inImportObject = false;
        try {
            newTempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
            fos = new FileOutputStream(newTempFile);
            lineIter = IOUtils.lineIterator(new FileInputStream(getTempFile()), "UTF-8");
            while (lineIter.hasNext()) {
                String copyOfLine = "";
                String line = lineIter.nextLine();
                // Empty lines are copied as empty lines. Lines made of whitespace are trimmed for
                // the checks but written in their original form.
                if (StringUtils.isEmpty(line)) {
                    line = "";
                    copyOfLine = line;
                } else {
                    copyOfLine = line;
                    line = line.trim();
                }
                // The ImportObject line starts the skipped block and is pushed as its first level;
                // it is not written.
                if (line.contains("<ImportObject ".trim())) {
                    inImportObject = true;
                    stack.push(line);
                    continue;
                } else if (!inImportObject) {
                    IOUtils.write(copyOfLine + NL, fos, "UTF-8");   // Write other lines
                }
                if (inImportObject) {
                    // Nesting inside the object is tracked so that only the object's own closing
                    // '>' line ends the skipping. That closing line is not written either, because
                    // inImportObject is still set when it is read.
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        stack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        stack.pop();
                    }
                    if (stack.isEmpty()) {
                        inImportObject = false; // End of ImportObject
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            LineIterator.closeQuietly(lineIter);
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(getTempFile());
            // The swap runs in finally, as in removeEmptyLines, so the new file is current even
            // after a failure.
            setTempFile(newTempFile);
        }
    }

    /**
     * Extracts and returns TextInset details (paragraph details) as data structures without writing to disk. These will be used
     * for processing during the scanning of other parts of the file
     *
     * @return set of MIFPara
     */
    public Set<MIFPara> extractTextInsetDetailsFromTables() {
    	// An insertion-ordered set of paragraphs from the table section that belong to a text
    	// inset.
    	Set<MIFPara> textInsetParas = new LinkedHashSet<MIFPara>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inTables = false;
            boolean inPara = false;
            // The running count for the current inset. It is 0 outside an inset, becomes 1 at the
            // TextInset paragraph, and rises by one for each paragraph opened after it until a
            // TextInsetEnd line resets it to 0.
            int textInsetParaCount = 0;
            Stack<String> tablesStack = new Stack<String>();
            Stack<String> paraStack = new Stack<String>();
            MIFPara mifPara = null;
            while (sc.hasNextLine()) {
            	String line = sc.nextLine();
                line = line.trim();
                // The trimmed line must be exactly "<Tbls". Only the first such section is read,
                // because the loop breaks once it closes.
                if (line.contains("<Tbls ".trim()) && (line.length() == 5)) {
                    inTables = true;
                    tablesStack.push(line);
                    continue;
                }
                if (inTables) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        tablesStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        tablesStack.pop();
                    }
                    //End processing - Break condition
                    if (tablesStack.isEmpty()) {
                        inTables = false;
                        break;
                    }
                    // A paragraph opened while an inset is open takes the next count. Example: a
                    // TextInset in paragraph A sets 1, then paragraph B gets 2 and paragraph C
                    // gets 3.
                    if (line.contains("<Para ".trim()) && !line.contains("<ParaLine ".trim())) {
                        inPara = true;
                        paraStack.push(line);
                        mifPara = new MIFPara();
                        if (textInsetParaCount != 0) {
                            textInsetParaCount = textInsetParaCount + 1;
                            mifPara.setTextInsetParaCount(textInsetParaCount);
                        }
                        continue;
                    }
                    if (inPara) {
                        // Paragraphs opened inside an open inset are added once their top-level
                        // Unique is read, so they already carry their id when inserted.
                        if (line.contains("<Unique ") && paraStack.size() == 1) {
                            mifPara.setUniqueParaId(MIFUtil.getUniqueId(line));
                            if (textInsetParaCount >= 1) {
                                textInsetParas.add(mifPara);
                            }
                        }
                        if (StringUtils.isNotEmpty(line)) {
                            // The trimmed line must be exactly "<TextInset" (10 characters), the
                            // opening of an inset block. The paragraph that holds it is marked
                            // with the new count and added to the set.
                            if (line.contains("<TextInset ".trim()) && (line.length() == 10)) {
                                textInsetParaCount = textInsetParaCount + 1;
                                mifPara.setTextInsetParaCount(textInsetParaCount);
                                textInsetParas.add(mifPara);
                            } else if (line.contains("<TextInsetEnd ".trim())) {
                                textInsetParaCount = 0;
                                mifPara.setTextInsetEndPresent(true);
                            }
                            // One-line tags are explicitly ignored, and any other line that starts
                            // with '<' pushes a level.
                            if (line.charAt(0) == '<' && line.charAt(line.length() - 1) == '>') {
                                // We ignore these tags
                            } else if (line.charAt(0) == '<') {
                                paraStack.push(line);
                            } else if (line.charAt(0) == '>') {
                                paraStack.pop();
                            }
                            if (paraStack.isEmpty()) {
                                inPara = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return textInsetParas;
    }

    /**
     * Extracts and returns TextInset details (paragraph details) from the text flows of the included pages
     *
     * @param includeMasterPage
     * @param includeReferencePage
     * @param includeBodyPage
     * @return set of MIFPara
     */
    public Set<MIFPara> extractTextInsetDetailsFromTextFlow(boolean includeMasterPage, boolean includeReferencePage, boolean includeBodyPage) {
    	// Collects inset paragraphs from text flows. Flows inside a page are read only when the
    	// flags include that page type; flows outside any page are always read, and hidden flows
    	// are skipped.
    	Set<MIFPara> textInsetParas = new LinkedHashSet<MIFPara>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            // Reset at each TextFlow opening, so an inset count never carries over from one flow
            // to the next.
            int textInsetParaCount = 0;
            boolean inPage = false;
            boolean includePage = false;
            boolean inTextFlow = false;
            boolean inPara = false;
            Stack<String> pageStack = new Stack<String>();
            Stack<String> textFlowStack = new Stack<String>();
            Stack<String> paraStack = new Stack<String>();
            MIFPara mifPara = null;
            while (sc.hasNextLine()) {
            	String line = sc.nextLine();
                line = line.trim();
                if (line.contains("<Page ".trim()) && (line.length() == 5)) {
                    inPage = true;
                    pageStack.push(line);
                    continue;
                }
                if (inPage) {
                    // includePage can only turn on inside a page and is reset when the page
                    // closes, so each page is judged on its own PageType line.
                    if (line.contains("<PageType BodyPage>") && includeBodyPage) {
                        includePage = true;
                    }
                    if (line.contains("<PageType ReferencePage>") && includeReferencePage) {
                        includePage = true;
                    }
                    if ((line.contains("<PageType LeftMasterPage>") || line.contains("<PageType RightMasterPage>") || line.contains("<PageType OtherMasterPage>")) && includeMasterPage) {
                        includePage = true;
                    }
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        pageStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        pageStack.pop();
                    }
                    if (pageStack.isEmpty()) {
                        inPage = false;
                        includePage = false;
                        continue;
                    } else if (includePage && line.contains("<TextFlow ".trim())) {
                        inTextFlow = true;
                        textInsetParaCount = 0;
                        textFlowStack.push(line);
                        continue;
                    }
                } else if (line.contains("<TextFlow ".trim())) {
                    inTextFlow = true;
                    textInsetParaCount = 0;
                    textFlowStack.push(line);
                    continue;
                }
                if (inTextFlow) {
                    // A flow tagged HIDDEN is abandoned: the stack is cleared and the rest of the
                    // flow is ignored until the next TextFlow opening.
                    if (line.contains("<TFTag `HIDDEN'>")) {
                        // Hidden text
                        textFlowStack.clear();
                        inTextFlow = false;
                        continue;
                    }
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        textFlowStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        textFlowStack.pop();
                    }
                    //End processing - Break condition
                    if (textFlowStack.isEmpty()) {
                        inTextFlow = false;
                        continue;
                    }
                    // As in the tables scan, paragraphs opened during an open inset take the next
                    // count.
                    if (line.contains("<Para ".trim()) && !line.contains("<ParaLine ".trim())) {
                        inPara = true;
                        paraStack.push(line);
                        mifPara = new MIFPara();
                        if (textInsetParaCount != 0) {
                            textInsetParaCount = textInsetParaCount + 1;
                            mifPara.setTextInsetParaCount(textInsetParaCount);
                        }
                        continue;
                    }
                    if (inPara) {
                        if (line.contains("<Unique ") && paraStack.size() == 1) {
                            mifPara.setUniqueParaId(MIFUtil.getUniqueId(line));
                            if (textInsetParaCount >= 1) {
                                textInsetParas.add(mifPara);
                            }
                        }
                        if (StringUtils.isNotEmpty(line)) {
                            // Here the inset paragraph takes the count before it is raised.
                            // Example: a TextInset in paragraph A stores 0 on A and raises the
                            // count to 1. Paragraph B then opens as 2 and paragraph C as 3, and a
                            // TextInsetEnd in C sets C back to 0 and flags the end.
                            if (line.contains("<TextInset ".trim()) && (line.length() == 10)) {
                                mifPara.setTextInsetParaCount(textInsetParaCount);
                                textInsetParas.add(mifPara);
                                textInsetParaCount = textInsetParaCount + 1;
                            } else if (line.contains("<TextInsetEnd ".trim())) {
                                textInsetParaCount = 0;
                                mifPara.setTextInsetParaCount(textInsetParaCount);
                                mifPara.setTextInsetEndPresent(true);
                            }
                            if (line.charAt(0) == '<' && line.charAt(line.length() - 1) == '>') {
                                // We ignore these tags
                            } else if (line.charAt(0) == '<') {
                                paraStack.push(line);
                            } else if (line.charAt(0) == '>') {
                                paraStack.pop();
                            }
                            if (paraStack.isEmpty()) {
                                inPara = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return textInsetParas;
    }

    /**
     * Extracts and returns ConditionalText details (paragraph details) as data structures without writing to disk. These will be used
     * for processing during the scanning of other parts of the file
     *
     * @return set of MIFPara
     */
    public Set<MIFPara> extractConditionalParaDetailsFromTables(Map<String, String> conditionalMap) {
    	// An insertion-ordered set of table paragraphs that hold a hidden condition, or that
    	// follow one before an Unconditional line.
    	Set<MIFPara> conditionalParaSet = new LinkedHashSet<MIFPara>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inTables = false;
            boolean inPara = false;
            // 0 outside a hidden condition. At the first hidden InCondition the paragraph takes
            // the current value and the count then rises by one. Each later paragraph takes the
            // next value until Unconditional resets the count.
            int conditionalParaCount = 0;
            Stack<String> tablesStack = new Stack<String>();
            Stack<String> paraStack = new Stack<String>();
            MIFPara mifPara = null;
            while (sc.hasNextLine()) {
            	String line = sc.nextLine();
                line = line.trim();
                if (line.contains("<Tbls ".trim()) && (line.length() == 5)) {
                    inTables = true;
                    tablesStack.push(line);
                    continue;
                }
                if (inTables) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        tablesStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        tablesStack.pop();
                    }
                    //End processing - Break condition
                    if (tablesStack.isEmpty()) {
                        inTables = false;
                        break;
                    }
                    if (line.contains("<Para ".trim()) && !line.contains("<ParaLine ".trim())) {
                        inPara = true;
                        paraStack.push(line);
                        mifPara = new MIFPara();
                        if (conditionalParaCount != 0) {
                            conditionalParaCount = conditionalParaCount + 1;
                            mifPara.setConditionalParaCount(conditionalParaCount);
                        }
                        continue;
                    }
                    if (inPara) {
                        if (line.contains("<Unique ") && paraStack.size() == 1) {
                            mifPara.setUniqueParaId(MIFUtil.getUniqueId(line));
                            if (conditionalParaCount >= 1) {
                                conditionalParaSet.add(mifPara);
                            }
                        }
                        if (StringUtils.isNotEmpty(line)) {
                            // The trimmed literal is "<Unconditional". It ends the run, stores 0
                            // on the paragraph and flags the end.
                            if (line.contains("<Unconditional".trim())) {
                                conditionalParaCount = 0;
                                mifPara.setConditionalParaCount(conditionalParaCount);
                                mifPara.setConditionalTextEndPresent(true);
                            } else if (line.contains("<InCondition ".trim())) {
                                // The tag name is read with getDecodedTagContents, the same call
                                // getAllConditionalTags uses for its keys, so a map built by that
                                // method matches here. Example: if tag A is hidden, an InCondition
                                // A in paragraph P stores 0 on P, adds P, and raises the count to
                                // 1, so the next paragraph opens as 2.
                                String cTag = MIFUtil.getDecodedTagContents(line);
                                String cState = conditionalMap.get(cTag);
                                if (cState.equalsIgnoreCase("<CState CHidden>")) {
                                    mifPara.setConditionalParaCount(conditionalParaCount);
                                    conditionalParaSet.add(mifPara);
                                    conditionalParaCount = conditionalParaCount + 1;
                                }
                            }
                            if (line.charAt(0) == '<' && line.charAt(line.length() - 1) == '>') {
                                // We ignore these tags
                            } else if (line.charAt(0) == '<') {
                                paraStack.push(line);
                            } else if (line.charAt(0) == '>') {
                                paraStack.pop();
                            }
                            if (paraStack.isEmpty()) {
                                inPara = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return conditionalParaSet;
    }

    /**
     * Extracts and returns ConditionalText details (paragraph details) from the text flows of the included pages
     *
     * @param includeMasterPage
     * @param includeReferencePage
     * @param includeBodyPage
     * @param conditionalMap
     * @return set of MIFPara
     */
    public Set<MIFPara> extractConditionalParaDetailsFromTextFlow(boolean includeMasterPage, boolean includeReferencePage, boolean includeBodyPage, Map<String, String> conditionalMap) {
    	// Uses the same page filtering and hidden-flow skipping as
    	// extractTextInsetDetailsFromTextFlow, with the counting rules of
    	// extractConditionalParaDetailsFromTables.
    	Set<MIFPara> conditionalParaSet = new LinkedHashSet<MIFPara>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            int conditionalParaCount = 0;
            boolean inPage = false;
            boolean includePage = false;
            boolean inTextFlow = false;
            boolean inPara = false;
            Stack<String> pageStack = new Stack<String>();
            Stack<String> textFlowStack = new Stack<String>();
            Stack<String> paraStack = new Stack<String>();
            MIFPara mifPara = null;
            while (sc.hasNextLine()) {
            	String line = sc.nextLine();
                line = line.trim();
                if (line.contains("<Page ".trim()) && (line.length() == 5)) {
                    inPage = true;
                    pageStack.push(line);
                    continue;
                }
                if (inPage) {
                    if (line.contains("<PageType BodyPage>") && includeBodyPage) {
                        includePage = true;
                    }
                    if (line.contains("<PageType ReferencePage>") && includeReferencePage) {
                        includePage = true;
                    }
                    if ((line.contains("<PageType LeftMasterPage>") || line.contains("<PageType RightMasterPage>") || line.contains("<PageType OtherMasterPage>")) && includeMasterPage) {
                        includePage = true;
                    }
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        pageStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        pageStack.pop();
                    }
                    if (pageStack.isEmpty()) {
                        inPage = false;
                        includePage = false;
                        continue;
                    } else if (includePage && line.contains("<TextFlow ".trim())) {
                        inTextFlow = true;
                        // The count restarts for each flow, so a condition run never spans two
                        // flows.
                        conditionalParaCount = 0;
                        textFlowStack.push(line);
                        continue;
                    }
                } else if (line.contains("<TextFlow ".trim())) {
                    inTextFlow = true;
                    conditionalParaCount = 0;
                    textFlowStack.push(line);
                    continue;
                }
                if (inTextFlow) {
                    // Hidden flows are skipped from their TFTag line to the next TextFlow opening.
                    if (line.contains("<TFTag `HIDDEN'>")) {
                        // Hidden text
                        textFlowStack.clear();
                        inTextFlow = false;
                        continue;
                    }
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        textFlowStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        textFlowStack.pop();
                    }
                    //End processing - Break condition
                    if (textFlowStack.isEmpty()) {
                        inTextFlow = false;
                        continue;
                    }
                    if (line.contains("<Para ".trim()) && !line.contains("<ParaLine ".trim())) {
                        inPara = true;
                        paraStack.push(line);
                        mifPara = new MIFPara();
                        if (conditionalParaCount != 0) {
                            conditionalParaCount = conditionalParaCount + 1;
                            mifPara.setConditionalParaCount(conditionalParaCount);
                        }
                        continue;
                    }
                    if (inPara) {
                        if (line.contains("<Unique ") && paraStack.size() == 1) {
                            mifPara.setUniqueParaId(MIFUtil.getUniqueId(line));
                            if (conditionalParaCount >= 1) {
                                conditionalParaSet.add(mifPara);
                            }
                        }
                        if (StringUtils.isNotEmpty(line)) {
                            if (line.contains("<Unconditional".trim())) {
                                conditionalParaCount = 0;
                                mifPara.setConditionalParaCount(conditionalParaCount);
                                mifPara.setConditionalTextEndPresent(true);
                            } else if (line.contains("<InCondition ".trim())) {
                                String cTag = MIFUtil.getDecodedTagContents(line);
                                String cState = conditionalMap.get(cTag);
                                if (cState.equalsIgnoreCase("<CState CHidden>")) {
                                    mifPara.setConditionalParaCount(conditionalParaCount);
                                    conditionalParaSet.add(mifPara);
                                    conditionalParaCount = conditionalParaCount + 1;
                                }
                            }
                            if (line.charAt(0) == '<' && line.charAt(line.length() - 1) == '>') {
                                // We ignore these tags
                            } else if (line.charAt(0) == '<') {
                                paraStack.push(line);
                            } else if (line.charAt(0) == '>') {
                                paraStack.pop();
                            }
                            if (paraStack.isEmpty()) {
                                inPara = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return conditionalParaSet;
    }


    /**
     * Returns the marker type names listed in the marker type catalog
     *
     * @return list of marker type names
     */
    public List<String> getUserDefinedMarkerTypeNames() {
    	// Names come back in catalog order with duplicates kept; the list is empty when the file
    	// has no MarkerTypeCatalog.
    	List<String> ll = new ArrayList<String>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inMarkerCatalog = false;
            Stack<String> markerCatalogStack = new Stack<String>();
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                line = line.trim();
                // The trimmed literal is "<MarkerTypeCatalog". Only the first such block is read,
                // and the loop breaks when it closes.
                if (line.contains("<MarkerTypeCatalog ".trim())) {
                    inMarkerCatalog = true;
                    markerCatalogStack.push(line);
                    continue;
                }
                if (inMarkerCatalog) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        markerCatalogStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        markerCatalogStack.pop();
                    }
                    // Each MTypeName line inside the catalog adds one decoded name.
                    if (line.contains("<MTypeName ".trim())) {
                        ll.add(MIFUtil.getDecodedTagContents(line));
                    }
                    if (markerCatalogStack.isEmpty()) {
                        inMarkerCatalog = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
        	if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
    	return ll;
    }


    /**
     * Extracts all markers with a unique id, keyed by that id
     *
     * @return map
     */
    public Map<String, MIFMarker> extractMarkers() {
        // Keyed by the marker's Unique value. Markers without one are left out, and a repeated id
        // keeps the last marker read.
        Map<String, MIFMarker> map = new HashMap<String, MIFMarker>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inMarker = false;
            MIFMarker marker = null;
            Stack<String> markerStack = new Stack<String>();
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                line = line.trim();
                // The trimmed line must be exactly "<Marker" (7 characters), so one-line tags that
                // contain the word do not start a block.
                if (line.contains("<Marker ".trim()) && (line.length() == 7)) {
                    inMarker = true;
                    markerStack.push(line);
                    marker = new MIFMarker();
                    continue;
                }
                if (inMarker) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        markerStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        markerStack.pop();
                    }
                    // A marker is stored only when its closing line is read, after all of its
                    // fields have been seen.
                    if (markerStack.isEmpty()) {
                        inMarker = false;
                        if (marker != null && StringUtils.isNotEmpty(marker.getUniqueId())) {
                            map.put(marker.getUniqueId(), marker);
                        }
                    } else if (line.contains("<Unique ".trim())) {
                        marker.setUniqueId(MIFUtil.getUniqueId(line));
                    } else if (line.contains("<MTypeName ".trim())) {
                        marker.setMarkerTypeName(MIFUtil.getDecodedTagContents(line));
                    } else if (line.contains("<MType ".trim())) {
                        // MType is parsed as an int from getUniqueId. A non-numeric value throws
                        // NumberFormatException, which ends the scan as a RuntimeException.
                        marker.setMarkerType(Integer.parseInt(MIFUtil.getUniqueId(line)));
                    } else if (line.contains("<MText ".trim())) {
                        marker.setMarkerText(MIFUtil.getDecodedTagContents(line));
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
        	if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return map;
    }
    
    /**
     * Extracts all conditional tags & their states from the file & excludes all other tags from the map
    
     * @return map
     */
    public Map<String, String> getAllConditionalTags() {
    	// The values are only ever "<CState CHidden>" or "<CState CShown>".
    	Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inConditionalCatalog = false;
            boolean inConditionTag = false;
            Stack<String> stack = new Stack<String>();
            String cstate = "";
            String cTag = "";
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                line = (StringUtils.isEmpty(line)) ? "" : line.trim();
                // Only the first ConditionCatalog is read; the loop breaks when it closes.
                if (line.contains("<ConditionCatalog ".trim())) {
                    inConditionalCatalog = true;
                    stack.push(line);
                    continue;
                }
                if (inConditionalCatalog) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        stack.push(line);
                    } else if (line.charAt(0) == '>') {
                        stack.pop();
                    }
                    if (stack.isEmpty()) {
                        inConditionalCatalog = false;
                        break;
                    }
                    if (line.contains("<Condition ".trim())) {
                        inConditionTag = true;
                    }
                    if (inConditionTag) {
                        // Any state other than CHidden is recorded as CShown.
                        if (line.contains("<CState ".trim())) {
                            if (line.contains("<CState CHidden>")) {
                                cstate = "<CState CHidden>";
                            } else {
                                cstate = "<CState CShown>";
                            }
                        } else if (line.contains("<CTag ".trim())) {
                            cTag = MIFUtil.getDecodedTagContents(line);
                        }
                        // An entry is written as soon as both CTag and CState have been seen, in
                        // either order, and both are then reset for the next Condition. Example: a
                        // tag read as Draft followed by CState CHidden gives Draft mapped to
                        // "<CState CHidden>".
                        if (StringUtils.isNotEmpty(cTag) && StringUtils.isNotEmpty(cstate)) {
                            map.put(cTag, cstate);
                            cTag = "";
                            cstate = "";
                            inConditionTag = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return map;
    }
    
    /**
     * Extracts and returns a map with all the variables & their definitions
     * @return map
     */
    public Map<String, String> getAllVariables() {
    	// Maps each variable name to its decoded definition; only the first VariableFormats block
    	// is read.
    	Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inVariableFormats = false;
            boolean inVariableFormat = false;
            Stack<String> stack = new Stack<String>();
            String variableName = "";
            String variableDef = "";
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                line = (StringUtils.isEmpty(line)) ? "" : line.trim();
                if (line.contains("<VariableFormats ".trim())) {
                    inVariableFormats = true;
                    stack.push(line);
                    continue;
                }
                if (inVariableFormats) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        stack.push(line);
                    } else if (line.charAt(0) == '>') {
                        stack.pop();
                    }
                    if (stack.isEmpty()) {
                        inVariableFormats = false;
                        break;
                    }
                    if (line.contains("<VariableFormat ".trim())) {
                        inVariableFormat = true;
                    }
                    if (inVariableFormat) {
                        if (line.contains("<VariableName ".trim())) {
                            variableName = MIFUtil.getDecodedTagContents(line);
                        } else if (line.contains("<VariableDef ".trim())) {
                            variableDef = MIFUtil.getDecodedTagContents(line);
                        }
                        // An entry is written once both name and definition are non-empty, and
                        // both are then reset. A definition that decodes to an empty string is
                        // never stored.
                        if (StringUtils.isNotEmpty(variableDef) && StringUtils.isNotEmpty(variableName)) {
                            map.put(variableName, variableDef);
                            variableDef = "";
                            variableName = "";
                            inVariableFormat = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return map;
    }
    
    /**
     * Extracts and returns a map with all the xrefs & their definitions
     *
     * @return map
     */
    public Map<String, String> getAllXrefs() {
    	// Maps each xref format name to its decoded definition; only the first XRefFormats block
    	// is read.
    	Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inXrefFormats = false;
            boolean inXrefFormat = false;
            Stack<String> stack = new Stack<String>();
            String xrefName = "";
            String xrefDef = "";
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                line = (StringUtils.isEmpty(line)) ? "" : line.trim();
                if (line.contains("<XRefFormats ".trim())) {
                    inXrefFormats = true;
                    stack.push(line);
                    continue;
                }
                if (inXrefFormats) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        stack.push(line);
                    } else if (line.charAt(0) == '>') {
                        stack.pop();
                    }
                    if (stack.isEmpty()) {
                        inXrefFormats = false;
                        break;
                    }
                    if (line.contains("<XRefFormat ".trim())) {
                        inXrefFormat = true;
                    }
                    if (inXrefFormat) {
                        if (line.contains("<XRefName ".trim())) {
                            xrefName = MIFUtil.getDecodedTagContents(line);
                        } else if (line.contains("<XRefDef ".trim())) {
                            xrefDef = MIFUtil.getDecodedTagContents(line);
                        }
                        // As with variables, an entry is written once both parts are non-empty, so
                        // an empty definition is never stored.
                        if (StringUtils.isNotEmpty(xrefDef) && StringUtils.isNotEmpty(xrefName)) {
                            map.put(xrefName, xrefDef);
                            xrefDef = "";
                            xrefName = "";
                            inXrefFormat = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return map;
    }
    
    /**
     * Extracts and returns a Map with line numbers for all autonumber formats from the file
     *
     * @return map
     */
    public Map<Integer, String> getAutoNumFormats() {
    	// Keys are 1-based line numbers in the current working file. Values are the raw tag
    	// contents from getTagContents, not decoded.
    	Map<Integer, String> map = new HashMap<Integer, String>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            int lineNumber = 0;
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                line = (StringUtils.isEmpty(line)) ? "" : line.trim();
                lineNumber++;
                // Every PgfNumFormat line in the file counts, whatever block it is in.
                // replaceNonTextTranslatedObjects looks up translations by these same line
                // numbers, so no rewrite that changes the line count may run between the two
                // calls.
                if (line.contains("<PgfNumFormat ".trim())) {
                    String numFormat = MIFUtil.getTagContents(line);
                    map.put(lineNumber, numFormat);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return map;
    }

    /**
     * Returns the given line (1-based) of the file, or an empty string if there is no such line
     *
     * @param file
     * @param lineNumber
     * @return
     */
    public String getLine(File file, int lineNumber) {
        // Reads from the top on every call, so fetching many lines this way rescans the file up to
        // each line.
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            sc = new Scanner(br);
            int counter = 0;
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                counter++;
                // Numbering starts at 1. Zero, negative numbers and numbers past the end fall
                // through and return the empty string.
                if (counter == lineNumber) {
                    return line;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return "";
    }

    /**
     * Returns the given line of the current working file
     * @param lineNumber
     * @return
     */
    public String getLine(int lineNumber) {
        // Reads the current working file, so the result reflects every rewrite done so far.
        return getLine(getTempFile(), lineNumber);
    }

    /**
     * Returns all the table paragraphs from the file
     *
     * @param conditionalParas
     * @param textInsetParas
     * @return
     */
    public List<MIFPara> getTablesParas(Set<MIFPara> conditionalParas, Set<MIFPara> textInsetParas) {
    	// Table paragraphs in file order, each tagged with the TblID of its table.
    	List<MIFPara> ll = new ArrayList<MIFPara>();
        BufferedReader br = null;
        int lineNumber = 0;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inTables = false;
            boolean inTable = false;
            boolean inPara = false;
            boolean ignoreTable = false;
            boolean inNotes = false;
            String tableId = "";
            Stack<String> tableStack = new Stack<String>();
            Stack<String> paraStack = new Stack<String>();
            Stack<String> notesStack = new Stack<String>();
            MIFPara mifPara = null;
            while (sc.hasNextLine()) {
            	String line = sc.nextLine();
                String copyOfLine = line;
                line = line.trim();
                lineNumber++;
                // inTables is set at the first "<Tbls" line and never cleared, so every exact
                // "<Tbl" opening after it, anywhere later in the file, is read as a table.
                if (line.contains("<Tbls ".trim()) && (line.length() == 5)) {
                    inTables = true;
                    continue; // inTables stays set for the rest of the file
                }
                if (inTables) {
                    // The trimmed line must be exactly "<Tbl" (4 characters), the opening of one
                    // table.
                    if (line.contains("<Tbl ".trim()) && (line.length() == 4)) {
                        ignoreTable = false;
                        inTable = true;
                        tableStack.push(line);
                        continue;
                    }
                    if (inTable) {
                        if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                            tableStack.push(line);
                        } else if (line.length() > 0 && line.charAt(0) == '>') {
                            tableStack.pop();
                        }
                        // Break condition
                        if (tableStack.isEmpty()) {
                            inTable = false;
                            ignoreTable = false;
                            continue;
                        }
                        // Paragraphs take the TblID value current when they open, so a table's
                        // TblID must come before its paragraphs; tableId is kept from one table to
                        // the next.
                        if (line.contains("<TblID ".trim())) {
                            tableId = MIFUtil.getUniqueId(line);
                        }
                        // Ignore Notes portion
                        if (line.contains("<Notes ".trim())) {
                            inNotes = true;
                            notesStack.push(line);
                            continue;
                        }
                        if (inNotes) {
                            if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                                notesStack.push(line);
                            } else if (line.length() > 0 && line.charAt(0) == '>') {
                                notesStack.pop();
                            }
                            if (notesStack.isEmpty()) {
                                inNotes = false;
                            }
                            continue;
                        }
                        // Starts a table paragraph with its type, table id, 1-based start line,
                        // and the untrimmed Para line at index 0.
                        if (!ignoreTable && line.contains("<Para ".trim()) && !line.contains("<ParaLine ".trim())) {
                            inPara = true;
                            paraStack.push(line);
                            mifPara = new MIFPara();
                            mifPara.setParaType(MIFPara.ParaType.Table);
                            mifPara.setParentId(tableId);
                            mifPara.setParaStart(lineNumber);
                            mifPara.getOriginalTagLines().add(copyOfLine);
                            continue;
                        }
                        if (inPara) {
                            mifPara.getOriginalTagLines().add(copyOfLine);
                            // As in the footnote scan, a paragraph whose top-level id is in either
                            // exclusion set is dropped and never added.
                            if (line.contains("<Unique ") && paraStack.size() == 1) {
                                String uniqueId = MIFUtil.getUniqueId(line);
                                if (textInsetParas.contains(new MIFPara(uniqueId)) || conditionalParas.contains(new MIFPara(uniqueId))) {
                                    paraStack.clear();
                                    inPara = false;
                                    continue;
                                } else {
                                    mifPara.setUniqueParaId(uniqueId);
                                }
                            }
                            // Only non-one-line tags move the paragraph stack; its emptying on the
                            // Para's closing line finishes the paragraph.
                            if ((StringUtils.isNotEmpty(line) && (line.charAt(0) != '<' || line.charAt(line.length() - 1) != '>'))) {
                                if (line.charAt(0) == '<') {
                                    paraStack.push(line);
                                } else if (line.charAt(0) == '>') {
                                    paraStack.pop();
                                }
                                // Break condition
                                if (paraStack.isEmpty()) {
                                    inPara = false;
                                    mifPara.setParaEnd(lineNumber);
                                    // Merge ParaLines into one
                                    if (mifPara != null && mifPara.getOriginalTagLines().size() > 0) {
                                        int index = 0;
                                        int paraLineCount = 0;
                                        List<Integer> indexList = new ArrayList<Integer>();
                                        List<String> mergedList = new ArrayList<String>(mifPara.getOriginalTagLines().size());
                                        boolean inXref = false;
                                        for (String pline : mifPara.getOriginalTagLines()) {
                                            //capture FNOTE start position
                                            if (pline.contains("<FNote ".trim()) && pline.trim().endsWith(">")) {
                                                // A one-line FNote reference inside the paragraph is
                                                // stored as an anchored object keyed by its index
                                                // minus one, the same base stringStart uses; for
                                                // example, an FNote at index 6 is stored under 5.
                                                String fNoteId = MIFUtil.getUniqueId(pline);
                                                int strStart = mifPara.getOriginalTagLines().indexOf(pline) - 1;
                                                MIFAnchorObject aObj = new MIFAnchorObject(MIFAnchorObject.AnchorObjectType.FNote, fNoteId);
                                                mifPara.getAnchoredObjects().put(strStart, aObj);
                                            }
                                            if (pline.contains("<XRef") && ((pline.trim()).length() == 5)) {
                                                inXref = true;
                                            }
                                            if (inXref && pline.contains("<XRefEnd")) {
                                                inXref = false;
                                            }
                                            if (pline.contains("<String ") && mifPara.getStringStart() == 0 && !inXref) { //inXref - skips XRef tags in between text lines
                                                int strStart = mifPara.getOriginalTagLines().indexOf(pline);
                                                mifPara.setStringStart(strStart - 1);
                                            } else if (pline.contains("<String ") && !inXref) {
                                                int strEnd = mifPara.getOriginalTagLines().lastIndexOf(pline);
                                                mifPara.setStringEnd(strEnd - 1);
                                            }
                                            if (pline.contains("<ParaLine ".trim()) && (++paraLineCount > 1)) {
                                                indexList.add(index);
                                            }
                                            index++;
                                        }
                                        //merge the paralines
                                        for (int i = 0; i < mifPara.getOriginalTagLines().size(); i++) {
                                            if (indexList.contains(i)) {
                                                if (mergedList.size() > 2 && mergedList.get(mergedList.size() - 2).contains("<Char HardReturn>")) {
                                                    mergedList.add(mifPara.getOriginalTagLines().get(i));
                                                } else {
                                                    mergedList.remove(mergedList.size() - 1);
                                                }
                                            } else {
                                                mergedList.add(mifPara.getOriginalTagLines().get(i));
                                            }
                                        }
                                        //remove empty items from the list
                                        if (mergedList.size() > 0) {
                                            Iterator<String> iter = mergedList.iterator();
                                            while (iter.hasNext()) {
                                                String text = iter.next();
                                                if (StringUtils.isEmpty(text)) {
                                                    iter.remove();
                                                }
                                            }
                                        }
                                        mifPara.setMergedTagLines(mergedList);
                                        ll.add(mifPara);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return ll;
    }

    public File getTempFile() {
        return tempFile;
    }

    public void setTempFile(File tempFile) {
        this.tempFile = tempFile;
    }

    /**
     * Returns all the text flow paragraphs from the file
     *
     * @param includeMasterPage
     * @param includeReferencePage
     * @param includeBodyPage
     * @param conditionalParas
     * @param textInsetParas
     * @param tableParas
     * @return
     */
    public List<MIFPara> getTextFlowParas(boolean includeMasterPage, boolean includeReferencePage, boolean includeBodyPage, Set<MIFPara> conditionalParas, Set<MIFPara> textInsetParas, List<MIFPara> tableParas) {
        // Collects paragraphs of text flows that are neither hidden nor bound to a text rect,
        // leaving out inset and hidden-conditional paragraphs.
        int lineNumber = 0;
        List<MIFPara> paraList = new ArrayList<MIFPara>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inTextFlow = false;
            boolean inPara = false;
            Stack<String> textFlowStack = new Stack<String>();
            Stack<String> paraStack = new Stack<String>();
            MIFPara mifPara = null;
            while (sc.hasNextLine()) {
            	String line = sc.nextLine();
                String copyOfLine = line;
                line = line.trim();
                lineNumber++;
                // Any line containing "<TextFlow" opens a flow, with no page filtering in this
                // scan.
                if (line.contains("<TextFlow ".trim())) {
                    inTextFlow = true;
                    textFlowStack.push(copyOfLine);
                    continue;
                }
                if (inTextFlow) {
                    if (line.contains("<TFTag `HIDDEN'>")) {
                        // Hidden text
                        textFlowStack.clear();
                        inTextFlow = false;
                        continue;
                    }
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        textFlowStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        textFlowStack.pop();
                    }
                    // Break condition
                    if (textFlowStack.isEmpty()) {
                        inTextFlow = false;
                        continue;
                    }
                    // A non-blank TextRectID ties the flow to a text rect, so the whole flow and
                    // any open paragraph are abandoned. Flows of that kind are what
                    // getTextFlowParasforTextRect and populateTextRectsWithParasForFrame collect.
                    if (line.contains("<TextRectID ".trim())) {
                        String textRectId = MIFUtil.getUniqueId(line);
                        if (StringUtils.isNotBlank(textRectId)) {
                            // Text flows with a TextRectID are skipped here
                            textFlowStack.clear();
                            inTextFlow = false;
                            paraStack.clear();
                            inPara = false;
                            continue;
                        }
                    }
                    if (line.contains("<Para ".trim()) && !line.contains("<ParaLine ".trim())) {
                        inPara = true;
                        paraStack.push(line);
                        mifPara = new MIFPara();
                        mifPara.setParaType(MIFPara.ParaType.TextFlow);
                        mifPara.setParaStart(lineNumber);
                        mifPara.getOriginalTagLines().add(copyOfLine);
                        continue;
                    }
                    if (inPara) {
                        mifPara.getOriginalTagLines().add(copyOfLine);
                        // Paragraphs whose top-level id is in either exclusion set are dropped
                        // here.
                        if (line.contains("<Unique ") && paraStack.size() == 1) {
                            String uniqueId = MIFUtil.getUniqueId(line);
                            if (textInsetParas.contains(new MIFPara(uniqueId)) || conditionalParas.contains(new MIFPara(uniqueId))) {
                                paraStack.clear();
                                inPara = false;
                                continue;
                            } else {
                                mifPara.setUniqueParaId(uniqueId);
                            }
                        }
                        if ((StringUtils.isNotEmpty(line) && (line.charAt(0) != '<' || line.charAt(line.length() - 1) != '>'))) {
                            if (line.charAt(0) == '<') {
                                paraStack.push(line);
                            } else if (line.charAt(0) == '>') {
                                paraStack.pop();
                            }
                            // Break condition
                            if (paraStack.isEmpty()) {
                                inPara = false;
                                mifPara.setParaEnd(lineNumber);
                                // Merge ParaLines into one
                                if (mifPara != null && mifPara.getOriginalTagLines().size() > 0) {
                                    int index = 0;
                                    int paraLineCount = 0;
                                    List<Integer> indexList = new ArrayList<Integer>();
                                    List<String> mergedList = new ArrayList<String>(mifPara.getOriginalTagLines().size());
                                    boolean inXref = false;
                                    // Anchored objects are recorded for ATbl lines, one-line FNote
                                    // references and AFrame references, each keyed by its tag
                                    // line's index minus one, the same base stringStart uses.
                                    for (String pline : mifPara.getOriginalTagLines()) {
                                        //capture ATBL start position
                                        if (pline.contains("<ATbl ".trim())) {
                                            String aTblId = MIFUtil.getUniqueId(pline);
                                            int strStart = mifPara.getOriginalTagLines().indexOf(pline) - 1;
                                            MIFAnchorObject aObj = new MIFAnchorObject(MIFAnchorObject.AnchorObjectType.ATbl, aTblId);
                                            mifPara.getAnchoredObjects().put(strStart, aObj);
                                        }
                                        //capture FNOTE start position
                                        if (pline.contains("<FNote ".trim()) && pline.trim().endsWith(">")) {
                                            String fNoteId = MIFUtil.getUniqueId(pline);
                                            int strStart = mifPara.getOriginalTagLines().indexOf(pline) - 1;
                                            MIFAnchorObject aObj = new MIFAnchorObject(MIFAnchorObject.AnchorObjectType.FNote, fNoteId);
                                            mifPara.getAnchoredObjects().put(strStart, aObj);
                                        }
                                        //capture AFRAME start position
                                        if (pline.contains("<AFrame ") && !pline.contains("<AFrames ")) {
                                            String aFrameId = MIFUtil.getUniqueId(pline);
                                            int strStart = mifPara.getOriginalTagLines().indexOf(pline) - 1;
                                            MIFAnchorObject aObj = new MIFAnchorObject(MIFAnchorObject.AnchorObjectType.AFrame, aFrameId);
                                            mifPara.getAnchoredObjects().put(strStart, aObj);
                                        }
                                        if (pline.contains("<XRef") && ((pline.trim()).length() == 5)) {
                                            inXref = true;
                                        }
                                        if (inXref && pline.contains("<XRefEnd")) {
                                            inXref = false;
                                        }
                                        if (pline.contains("<String ") && mifPara.getStringStart() == 0 && !inXref) { //inXref - skips XRef tags in between text lines
                                            int strStart = mifPara.getOriginalTagLines().indexOf(pline);
                                            mifPara.setStringStart(strStart - 1);
                                        } else if (pline.contains("<String ") && !inXref) {
                                            int strEnd = mifPara.getOriginalTagLines().lastIndexOf(pline);
                                            mifPara.setStringEnd(strEnd - 1);
                                        }
                                        if (pline.contains("<ParaLine ".trim()) && (++paraLineCount > 1)) {
                                            indexList.add(index);
                                        }
                                        index++;
                                    }
                                    //merge the paralines
                                    for (int i = 0; i < mifPara.getOriginalTagLines().size(); i++) {
                                        if (indexList.contains(i)) {
                                            if (mergedList.size() > 2 && mergedList.get(mergedList.size() - 2).contains("<Char HardReturn>")) {
                                                mergedList.add(mifPara.getOriginalTagLines().get(i));
                                            } else {
                                                mergedList.remove(mergedList.size() - 1);
                                            }
                                        } else {
                                            mergedList.add(mifPara.getOriginalTagLines().get(i));
                                        }
                                    }
                                    //remove empty items from the list
                                    if (mergedList.size() > 0) {
                                        Iterator<String> iter = mergedList.iterator();
                                        while (iter.hasNext()) {
                                            String text = iter.next();
                                            if (StringUtils.isEmpty(text)) {
                                                iter.remove();
                                            }
                                        }
                                    }
                                    mifPara.setMergedTagLines(mergedList);
                                    paraList.add(mifPara);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return paraList;
    }
    
    /**
     * Gets the text lines from the file matching criteria and returns a list
     *
     * @param includeMasterPage
     * @param includeReferencePage
     * @param includeBodyPage
     * @return returns list of MIFTextLine
     */
    public List<MIFTextLine> getTextLines(boolean includeMasterPage, boolean includeReferencePage, boolean includeBodyPage) {
    	// Text lines in file order, taken from included pages and from outside any page.
    	List<MIFTextLine> ll = new ArrayList<MIFTextLine>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            int lineNumber = 0;
            boolean inPage = false;
            boolean includePage = false;
            boolean inTextLine = false;
            MIFTextLine tl = null;
            String line = "";
            String copyOfLine = "";
            Stack<String> pageStack = new Stack<String>();
            Stack<String> textLineStack = new Stack<String>();
            List<String> stringTagLines = null;
            while (sc.hasNextLine()) {
                line = sc.nextLine();
                copyOfLine = line;
                line = line.trim();
                lineNumber++;
                if (line.contains("<Page ".trim()) && (line.length() == 5)) {
                    inPage = true;
                    pageStack.push(line);
                    continue;
                }
                if (inPage) {
                    if (line.contains("<PageType BodyPage>") && includeBodyPage) {
                        includePage = true;
                    }
                    if (line.contains("<PageType ReferencePage>") && includeReferencePage) {
                        includePage = true;
                    }
                    if ((line.contains("<PageType LeftMasterPage>") || line.contains("<PageType RightMasterPage>") || line.contains("<PageType OtherMasterPage>")) && includeMasterPage) {
                        includePage = true;
                    }
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        pageStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        pageStack.pop();
                    }
                    if (pageStack.isEmpty()) {
                        inPage = false;
                        includePage = false;
                        continue;
                    } else if (includePage && line.contains("<TextLine ".trim())) {
                        inTextLine = true;
                        tl = new MIFTextLine();
                        tl.getOriginalTagLines().add(copyOfLine);
                        tl.setTextLineStart(lineNumber);
                        stringTagLines = new ArrayList<String>();
                        textLineStack.push(line);
                        continue;
                    }
                } else if (line.contains("<TextLine ".trim())) {
                    inTextLine = true;
                    tl = new MIFTextLine();
                    tl.getOriginalTagLines().add(copyOfLine);
                    tl.setTextLineStart(lineNumber);
                    stringTagLines = new ArrayList<String>();
                    textLineStack.push(line);
                    continue;
                }
                if (inTextLine) {
                    tl.getOriginalTagLines().add(copyOfLine);
                    // Empty lines are kept in the text line's tag lines but skipped for nesting,
                    // so this scan tolerates blank lines.
                    if (StringUtils.isNotEmpty(line)) {
                        if (line.contains("<Unique ") && textLineStack.size() == 1) {
                            tl.setUniqueParaId(MIFUtil.getUniqueId(line));
                        }
                        if (line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                            textLineStack.push(line);
                        } else if (line.charAt(0) == '>') {
                            textLineStack.pop();
                        }
                        // Process Text line tag
                        if (textLineStack.isEmpty()) {
                            inTextLine = false;
                            tl.setTextLineEnd(lineNumber);
                            if (tl.getOriginalTagLines().size() > 0) {
                                //make a note of all the string start & end
                                for (String tline : tl.getOriginalTagLines()) {
                                    if (tline.contains("<String ") && tl.getStringStart() == 0) {
                                        int strStart = tl.getOriginalTagLines().indexOf(tline);
                                        tl.setStringStart(strStart - 1);
                                        stringTagLines.add(tline);
                                    } else if (tline.contains("<String ")) {
                                        int strEnd = tl.getOriginalTagLines().lastIndexOf(tline);
                                        tl.setStringEnd(strEnd - 1);
                                        stringTagLines.add(tline);
                                    }
                                }
                                tl.setStringTagLines(stringTagLines);
                            }
                            ll.add(tl);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return ll;
    }
    
    /**
     * Returns a map with line numbers and their associated variable definitions
     *
     * @return
     */
    public Map<Integer, Map<String, String>> getVariableDefMap() {
    	// Maps the 1-based line number of each VariableDef line to a one-entry map from variable
    	// name to raw definition. These line numbers are the keys replaceNonTextTranslatedObjects
    	// expects for variable translations.
    	Map<Integer, Map<String, String>> map = new HashMap<Integer, Map<String, String>>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            int lineNumber = 0;
            boolean inVariableFormats = false;
            boolean inVariableFormat = false;
            String variableName = "";
            String variableDef = "";
            Stack<String> stack = new Stack<String>();
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                line = (StringUtils.isEmpty(line)) ? "" : line.trim();
                lineNumber++;
                if (line.contains("<VariableFormats ".trim())) {
                    inVariableFormats = true;
                    stack.push(line);
                    continue;
                }
                if (inVariableFormats) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        stack.push(line);
                    } else if (line.charAt(0) == '>') {
                        stack.pop();
                    }
                    if (stack.isEmpty()) {
                        inVariableFormats = false;
                        break;
                    }
                    if (line.contains("<VariableFormat ".trim())) {
                        inVariableFormat = true;
                    }
                    if (inVariableFormat) {
                        if (line.contains("<VariableName ".trim())) {
                            variableName = MIFUtil.getDecodedTagContents(line);
                        } else if (line.contains("<VariableDef ".trim())) {
                            // Uses the raw contents from getTagContents, unlike the decoded value
                            // in getAllVariables. The entry takes the name read last, so
                            // VariableName must come before VariableDef within each
                            // VariableFormat.
                            variableDef = MIFUtil.getTagContents(line);
                            Map<String, String> variableNameDefMap = new HashMap<String, String>();
                            variableNameDefMap.put(variableName, variableDef);
                            map.put(lineNumber, variableNameDefMap);
                        }
                        // Both values are reset only when both are non-empty, so a definition with
                        // empty contents keeps its name for the next VariableDef.
                        if (StringUtils.isNotEmpty(variableDef) && StringUtils.isNotEmpty(variableName)) {
                            variableDef = "";
                            variableName = "";
                            inVariableFormat = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return map;
    }

    /**
     * Returns a set of variable names which are associated with the current file
     * @return HashSet
     */
    public HashSet<String> getVariablesUsedInFile() {
        // Returns each variable name referenced from paragraph text once, since the result is a
        // set.
        BufferedReader br = null;
        Scanner sc = null;
        HashSet<String> variableName = new HashSet<String>();
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inVariable = false;
            boolean inParaLine = false;
            Stack<String> stack = new Stack<String>();
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                line = (StringUtils.isEmpty(line)) ? "" : line.trim();
                // Any ParaLine opening arms the search. inParaLine stays set until a Variable
                // block closes, so a Variable later in the same ParaLine or in a following one
                // also counts.
                if (line.contains("<ParaLine ".trim())) {
                    inParaLine = true;
                    continue;
                }
                // A Variable reference block inside paragraph text opens the stack; the
                // VariableName line within it is excluded from this test so it is collected below
                // instead.
                if (line.contains("<Variable ".trim()) && inParaLine && !line.contains("<VariableName ".trim())) {
                    inVariable = true;
                    stack.push(line);
                    continue;
                }
                if (inVariable) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        stack.push(line);
                    } else if (line.charAt(0) == '>') {
                        stack.pop();
                    }
                    // The Variable block's closing line disarms both flags, so the next ParaLine
                    // must be seen before another reference is taken.
                    if (stack.isEmpty()) {
                        inVariable = false;
                        inParaLine = false;
                    }
                    if (line.contains("<VariableName ".trim())) {
                        variableName.add(MIFUtil.getDecodedTagContents(line));
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return variableName;
    }

    /**
     * Returns a map with xref names and their associated definitions - contains definitions only for files with xrefs
     *
     * @return
     */
    public Map<String, String> getXrefDefMap() {
    	// Maps xref names to raw definitions from the first XRefFormats block.
    	Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inXrefFormats = false;
            boolean inXrefFormat = false;
            String xrefName = "";
            String xrefDef = "";
            Stack<String> stack = new Stack<String>();
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                line = (StringUtils.isEmpty(line)) ? "" : line.trim();
                if (line.contains("<XRefFormats ".trim())) {
                    inXrefFormats = true;
                    stack.push(line);
                    continue;
                }
                if (inXrefFormats) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        stack.push(line);
                    } else if (line.charAt(0) == '>') {
                        stack.pop();
                    }
                    if (stack.isEmpty()) {
                        inXrefFormats = false;
                        break;
                    }
                    if (line.contains("<XRefFormat ".trim())) {
                        inXrefFormat = true;
                    }
                    if (inXrefFormat) {
                        if (line.contains("<XRefName ".trim())) {
                            xrefName = MIFUtil.getDecodedTagContents(line);
                        } else if (line.contains("<XRefDef ".trim())) {
                            xrefDef = MIFUtil.getTagContents(line);
                            // The entry is written as soon as the XRefDef line is read, under the
                            // name read last. Unlike getAllXrefs, the value holds the raw tag
                            // contents, and an empty definition is still stored.
                            map.put(xrefName, xrefDef);
                        }
                        if (StringUtils.isNotEmpty(xrefDef) && StringUtils.isNotEmpty(xrefName)) {
                            xrefDef = "";
                            xrefName = "";
                            inXrefFormat = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return map;
    }
    
    /**
     * Replaces the first matching key of the map in each non-blank line and optionally processes the fonts
     *
     * @param map
     * @param processFonts
     * @param fontMapper
     */
    public void replaceLines(Map<String, String> map, boolean processFonts, MIFFontMapper fontMapper) {
        LineIterator lineIter = null;
        File newTempFile = null;
        FileOutputStream fos = null;
        try {
            newTempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
            fos = new FileOutputStream(newTempFile);
            lineIter = IOUtils.lineIterator(new FileInputStream(getTempFile()), "UTF-8");
            while (lineIter.hasNext()) {
                String line = lineIter.nextLine();
                // Blank lines skip replacement and font processing but are still written, so this
                // rewrite keeps the line count.
                if (line != null && (!line.trim().equalsIgnoreCase(""))) {
                    // Removes U+2028 LINE SEPARATOR characters before matching.
                    line = line.replace("\u2028", ""); // Remove line separator characters
                    Set<Map.Entry<String,String>> set = map.entrySet();
                    Iterator<Map.Entry<String,String>> iter = set.iterator();
                    // Stops at the first key found in the line, in the map's iteration order.
                    // Every occurrence of that key is replaced, and no other key is tried on the
                    // same line. Example: with keys a and b mapped to x and y, a line holding both
                    // changes only for whichever key comes first.
                    while (iter.hasNext()) {
                    	Map.Entry<String,String> entry = iter.next();
                    	String key = entry.getKey();
                    	String replacement = entry.getValue();
                        if (line.indexOf(key) > -1) {
                            line = line.replace(key, replacement);
                            break;
                        }
                    }
                    if (processFonts) {
                        // fontMapper must not be null when processFonts is true.
                        line = fontMapper.processFonts(line); // Process fonts here
                    }
                }
                IOUtils.write(line + NL, fos, "UTF-8");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            LineIterator.closeQuietly(lineIter);
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(getTempFile());
            setTempFile(newTempFile);
        }
    }
    
    /**
     * Replaces translated markers into the file
     *
     * @param translatedMarkersMap
     */
    public void replaceMarkers(Map<String, MIFMarker> translatedMarkersMap) {
        // Rewrites every Marker block, putting translated text into its MText line and splitting
        // long index markers into several markers. When translated Cross-Ref markers were found, a
        // second pass updates matching XRefSrcText lines.
        LineIterator lineIter = null;
        File newTempFile = null;
        FileOutputStream fos = null;
        try {
            newTempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
            fos = new FileOutputStream(newTempFile);
            lineIter = IOUtils.lineIterator(new FileInputStream(getTempFile()), "UTF-8");
            boolean inMarker = false;
            // crossRefExists stays true once any Cross-Ref marker is seen. The other three flags
            // describe the current marker and are reset at each Marker opening.
            boolean crossRefExists = false;
            boolean crossRefMarker = false;
            boolean indexMarker = false;
            boolean splitIndexMarker = false;
            MIFMarker currentMarker = null;
            Stack<String> markerStack = new Stack<String>();
            // The whole marker is buffered untrimmed, so its indentation is kept when it is
            // written back after its closing line.
            List<String> currentMarkerLines = new ArrayList<String>();
            // Maps the original MText contents of translated Cross-Ref markers to their translated
            // text, for use in the second pass.
            Map<String, String> crossRefMarkerStrings = new HashMap<String, String>();
            while (lineIter.hasNext()) {
            	String copyOfLine = lineIter.nextLine();
                String line = copyOfLine.trim();
                // An exact "<Marker" line (7 characters) opens a block, and its lines are held
                // back until the marker closes.
                if (line.contains("<Marker ".trim()) && (line.length() == 7)) {
                    crossRefMarker = false;
                    indexMarker = false;
                    splitIndexMarker = false;
                    inMarker = true;
                    markerStack.push(line);
                    currentMarkerLines.add(copyOfLine); // Need to copy the line including whitespace and tabs
                    currentMarker = new MIFMarker();
                    continue;
                } else if (!inMarker) {
                    IOUtils.write(copyOfLine + NL, fos, "UTF-8");   // Write other lines
                }
                if (inMarker) { // Recursive for all nested markers
                    currentMarkerLines.add(copyOfLine); // Need to copy the line including whitespace and tabs
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        markerStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        markerStack.pop();
                    }
                    // Break condition check
                    if (markerStack.isEmpty()) {
                        // At the marker's end the buffered lines are written back in order, and
                        // the MText line is rebuilt when the marker has translated text.
                        inMarker = false; // End of marker
                        for (String markerline : currentMarkerLines) {
                            // The type flags and the MText rewrite happen in one pass over the
                            // buffered lines, so MTypeName must come before MText for the flags to
                            // apply. The type name is compared case-insensitively with Cross-Ref
                            // and Index.
                            if (markerline.contains("<MTypeName ".trim())) {
                                String markerType = MIFUtil.getDecodedTagContents(markerline);
                                if ((markerType != null) && markerType.equalsIgnoreCase("Cross-Ref")) {
                                    crossRefMarker = true;
                                    crossRefExists = true;
                                } else if ((markerType != null) && markerType.equalsIgnoreCase("Index")) {
                                    indexMarker = true;
                                }
                            }
                            // currentMarker only gets text from translatedMarkersMap, so a marker
                            // without a translation keeps its original MText line.
                            if (markerline.trim().contains("<MText ".trim()) && StringUtils.isNotEmpty(currentMarker.getMarkerText())) {
                                String text = currentMarker.getMarkerText();
                                if (crossRefMarker) {
                                    // The key is the original MText contents, decoded, and the
                                    // value is the translation; Cross-Ref text is never split.
                                    crossRefMarkerStrings.put(MIFUtil.getDecodedTagContents(markerline.trim()), text); // store the actual text in this scenario
                                } else if (indexMarker && currentMarker.splitMarker()) {
                                    // Index marker split if needed
                                    currentMarker.setMarkerText(text.substring(255, text.length()));
                                    // The remainder was stored from the full text first; text is
                                    // now cut to its first 255 characters for this marker.
                                    text = text.substring(0, 255);
                                    splitIndexMarker = true;
                                }
                                // The MText line is rebuilt from scratch as <MText `...'> with
                                // encodeMarkerText output, so the original line's indentation is
                                // not kept.
                                markerline = "<MText `" + encoder.encodeMarkerText(text) + "'" + ">";
                            }
                            IOUtils.write(markerline + NL, fos, "UTF-8");
                        }
                        // Extra markers repeat the buffered block, each carrying the next piece of
                        // text. Example: if splitMarker() holds for a 600-character text and for
                        // its 345-character remainder but not for the final 90 characters, the
                        // output is three markers of 255, 255 and 90 characters.
                        if (splitIndexMarker) {
                            // Need to write here as we have many markers in this scenario
                            while (currentMarker.getMarkerText().length() > 0) {
                                for (String markerline : currentMarkerLines) {
                                    // Filter out MCurrPage & Unique lines
                                    if (!markerline.contains("<MCurrPage ".trim()) && !markerline.contains("<Unique ".trim())) {
                                        if (markerline.trim().contains("<MText ".trim()) && StringUtils.isNotEmpty(currentMarker.getMarkerText())) {
                                            String text = currentMarker.getMarkerText();
                                            if (currentMarker.splitMarker()) {
                                                // Index marker split if needed
                                                currentMarker.setMarkerText(text.substring(255, text.length()));
                                                text = text.substring(0, 255);
                                            } else {
                                                currentMarker.setMarkerText("");
                                            }
                                            markerline = "<MText `" + encoder.encodeMarkerText(text) + "'" + ">";
                                        }
                                        IOUtils.write(markerline + NL, fos, "UTF-8");
                                    }
                                }
                            }
                            splitIndexMarker = false;
                        }
                        currentMarkerLines.clear();
                        continue;
                    } else if (line.contains("<Unique ".trim())) {
                        currentMarker.setUniqueId(MIFUtil.getUniqueId(line));
                        if (translatedMarkersMap.containsKey(currentMarker.getUniqueId())) {
                            MIFMarker translatedMarker = translatedMarkersMap.get(currentMarker.getUniqueId());
                            currentMarker.setMarkerText(translatedMarker.getMarkerText());
                            currentMarker.setMarkerType(translatedMarker.getMarkerType());
                        }
                    }
                }
            }
            // Second pass needed if xref markers exist
            if (crossRefExists && (crossRefMarkerStrings.size() > 0)) {
                LineIterator.closeQuietly(lineIter);
                IOUtils.closeQuietly(fos);
                FileUtils.deleteQuietly(getTempFile());
                setTempFile(newTempFile);
                newTempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
                fos = new FileOutputStream(newTempFile);
                lineIter = IOUtils.lineIterator(new FileInputStream(getTempFile()), "UTF-8");
                while (lineIter.hasNext()) {
                	String copyOfLine = lineIter.nextLine();
                    String line = copyOfLine.trim();
                    // For each XRefSrcText line, the first recorded source equal to the line's
                    // decoded contents, ignoring case, has those contents replaced by its
                    // translation inside the untrimmed line.
                    if (line.contains("<XRefSrcText ")) {
                    	Set<Map.Entry<String,String>> set = crossRefMarkerStrings.entrySet();
                        Iterator<Map.Entry<String,String>> iter = set.iterator();
                        while (iter.hasNext()) {
                        	Map.Entry<String,String> entry = iter.next();
                        	String source = entry.getKey();
                        	String target = entry.getValue();
                            if (source.equalsIgnoreCase(MIFUtil.getDecodedTagContents(line.trim()))) {
                                copyOfLine = copyOfLine.replace(MIFUtil.getDecodedTagContents(line.trim()), target);
                                break;
                            }
                        }
                        IOUtils.write(copyOfLine + NL, fos, "UTF-8");
                    } else {
                        IOUtils.write(copyOfLine + NL, fos, "UTF-8");
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // These closes are no-ops for the streams that were already closed before a second
            // pass.
            LineIterator.closeQuietly(lineIter);
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(getTempFile());
            setTempFile(newTempFile);
        }
    }
    
    /**
     * Replaces variable, xref & autonumber format translations into the file
     *
     * @param translatedMap
     * @param processVariableDefs
     * @param processXrefDefs
     * @param processAutoNumFormats
     * @param isUnicode
     * @param encoder
     * @param sourceLocale
     * @param targetLocale
     */
    public void replaceNonTextTranslatedObjects(Map<String, String> translatedMap, boolean processVariableDefs, boolean processXrefDefs, boolean processAutoNumFormats, boolean isUnicode, MIFEncoder encoder, Locale sourceLocale, Locale targetLocale) {
        LineIterator lineIter = null;
        File newTempFile = null;
        FileOutputStream fos = null;
        try {
            newTempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
            fos = new FileOutputStream(newTempFile);
            lineIter = IOUtils.lineIterator(new FileInputStream(getTempFile()), "UTF-8");
            // One nesting stack serves both the variable and the xref sections, and each section
            // flag clears when that stack empties.
            boolean inVariableFormats = false;
            boolean inVariableFormat = false;
            boolean inXrefFormats = false;
            boolean inXrefFormat = false;
            String variableName = "";
            String variableDef = "";
            String xrefName = "";
            String xrefDef = "";
            // 1-based line numbers in the working file. Variable and autonumber translations are
            // keyed by these numbers as strings, so the keys must come from a scan of the same
            // file state, as getVariableDefMap and getAutoNumFormats produce.
            int lineNumber = 0;
            Stack<String> stack = new Stack<String>();
            while (lineIter.hasNext()) {
            	String copyOfLine = lineIter.nextLine();
                String line = copyOfLine.trim();
                lineNumber++;
                if (processVariableDefs) {
                    if (line.contains("<VariableFormats ".trim())) {
                        inVariableFormats = true;
                        stack.push(line);
                        // The section opening is written here and the loop moves on. All other
                        // lines fall through to the single write at the end of the loop.
                        IOUtils.write(copyOfLine + NL, fos, "UTF-8");
                        continue;
                    } else if (inVariableFormats) {
                        if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                            stack.push(line);
                        } else if (line.charAt(0) == '>') {
                            stack.pop();
                        }
                        // Break condition
                        if (stack.isEmpty()) {
                            // The section flag clears on the section's closing line, which is
                            // still written by the final write.
                            inVariableFormats = false;
                        }
                        if (line.contains("<VariableFormat ".trim())) {
                            inVariableFormat = true;
                            IOUtils.write(copyOfLine + NL, fos, "UTF-8");
                            continue;
                        } else if (inVariableFormat) {
                            if (line.contains("<VariableName ".trim())) {
                                variableName = MIFUtil.getDecodedTagContents(line);
                            } else if (line.contains("<VariableDef ".trim())) {
                                // For a VariableDef line whose line number has a translation, the
                                // raw tag contents are replaced. Example: the key "120" changes
                                // the contents on the 120th line of the working file.
                                variableDef = MIFUtil.getDecodedTagContents(line);
                                if (translatedMap.containsKey(String.valueOf(lineNumber))) {
                                	String translatedText = translatedMap.get(String.valueOf(lineNumber));
                                    // String.replace swaps every occurrence of the old contents in
                                    // the line, not just the quoted one.
                                    copyOfLine = copyOfLine.replace(MIFUtil.getTagContents(copyOfLine), translatedText);
                                }
                            }
                            if (StringUtils.isNotEmpty(variableDef) && StringUtils.isNotEmpty(variableName)) {
                                variableDef = "";
                                variableName = "";
                                inVariableFormat = false;
                            }
                        }
                    }
                }
                if (processXrefDefs) {
                    if (line.contains("<XRefFormats ".trim())) {
                        inXrefFormats = true;
                        stack.push(line);
                        IOUtils.write(copyOfLine + NL, fos, "UTF-8");
                        continue;
                    } else if (inXrefFormats) {
                        if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                            stack.push(line);
                        } else if (line.charAt(0) == '>') {
                            stack.pop();
                        }
                        // Break condition
                        if (stack.isEmpty()) {
                            inXrefFormats = false;
                        }
                        if (line.contains("<XRefFormat ".trim())) {
                            inXrefFormat = true;
                            IOUtils.write(copyOfLine + NL, fos, "UTF-8");
                            continue;
                        } else if (inXrefFormat) {
                            if (line.contains("<XRefName ".trim())) {
                                xrefName = MIFUtil.getDecodedTagContents(line);
                            } else if (line.contains("<XRefDef ".trim())) {
                                xrefDef = MIFUtil.getDecodedTagContents(line);
                                // Xref definitions are looked up by the xref name read just
                                // before, not by line number, so XRefName must come before
                                // XRefDef.
                                if (translatedMap.containsKey(xrefName)) {
                                	String translatedText = translatedMap.get(xrefName);
                                    copyOfLine = copyOfLine.replace(MIFUtil.getTagContents(copyOfLine), translatedText);
                                }
                            }
                            if (StringUtils.isNotEmpty(xrefDef) && StringUtils.isNotEmpty(xrefName)) {
                                xrefDef = "";
                                xrefName = "";
                                inXrefFormat = false;
                            }
                        }
                    }
                }
                // Autonumber formats are keyed by line number. The backquote and the closing quote
                // are part of the search, so only the quoted value is swapped.
                if (processAutoNumFormats && line.contains("<PgfNumFormat ".trim())) {
                    if (translatedMap.containsKey(String.valueOf(lineNumber))) {
                    	String translatedText = translatedMap.get(String.valueOf(lineNumber));
                        copyOfLine = copyOfLine.replace("`" + MIFUtil.getTagContents(copyOfLine) + "'", "`" + translatedText + "'");
                    }
                }
                // Every line is written exactly once, either here or at the section and format
                // openings above, so the line count does not change.
                IOUtils.write(copyOfLine + NL, fos, "UTF-8");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            LineIterator.closeQuietly(lineIter);
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(getTempFile());
            setTempFile(newTempFile);
        }
    }

    /**
     * Replaces the paragraphs with their translation after the needed pre / post processes
     *
     * @param translatedMap
     * @param fontMapper
     */
    public void replaceTranslatedParas(Map<String, MIFPara> translatedMap, MIFFontMapper fontMapper) {
        LineIterator lineIter = null;
        File newTempFile = null;
        FileOutputStream fos = null;
        try {
            newTempFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
            fos = new FileOutputStream(newTempFile);
            lineIter = IOUtils.lineIterator(new FileInputStream(getTempFile()), "UTF-8");
            // replace is true from a matched Unique line until the paragraph's translation has
            // been handled. The two counters count lines read since that Unique line.
            boolean replace = false;
            String uniqueId = "";
            MIFPara mifPara = null;
            int stringLineCounter = 0;
            int placeableLineCounter = 0;
            while (lineIter.hasNext()) {
                String line = lineIter.nextLine();
                // Fonts are processed on every line before anything is written, so lines copied
                // unchanged are also font-mapped.
                line = fontMapper.processFonts(line); // Process fonts here for all lines written
                // Write intermediate tags
                if (!replace) {
                    IOUtils.write(line + NL, fos, "UTF-8");
                }
                if (StringUtils.isNotEmpty(line)) {
                    line = line.replace("\u2028", ""); // Remove line separator characters
                    // A Unique line whose id has a translation starts a replacement; the Unique
                    // line itself was already written above. Unique lines met during a replacement
                    // are not checked.
                    if (line.contains("<Unique ") && !replace) {
                        uniqueId = MIFUtil.getUniqueId(line);
                        if (translatedMap.containsKey(uniqueId)) {
                            replace = true;
                            mifPara = translatedMap.get(uniqueId);
                        }
                        continue;
                    } else if (replace) {
                        // Both counters rise together, one per non-empty line after the Unique
                        // line. When Unique comes right after the Para line, the counter equals
                        // the index minus one stored as stringStart and stringEnd; for example, a
                        // String at index 5 is reached when the counter is 4.
                        stringLineCounter++;
                        placeableLineCounter++;
                        // Placeable here handled first
                        if (mifPara.getPlaceableStart() != 0) {
                            if (mifPara.getPlaceableStart() > placeableLineCounter) {
                                IOUtils.write(line + NL, fos, "UTF-8");
                                continue;
                            }
                        } else if (mifPara.getStringStart() > stringLineCounter) {
                            IOUtils.write(line + NL, fos, "UTF-8");
                            continue;
                        }
                        //Process start & end in a single line
                        if ((mifPara.getStringStart() == stringLineCounter) && (mifPara.getStringEnd() == 0)) {
                        	String translatedText = mifPara.getReplacementLine();
                            // With a placeable start, the translated line replaces the whole
                            // String line. With a GlPlaceHolder ending, neither the closing "'>"
                            // nor NL is written after it.
                            if (mifPara.getPlaceableStart() != 0) {
                                if (translatedText.endsWith("GlPlaceHolder")) {
                                    IOUtils.write(translatedText.replaceAll("GlPlaceHolder", ""), fos, "UTF-8");
                                } else {
                                    IOUtils.write(translatedText.replaceAll("GlPlaceHolder", "") + "'" + ">" + NL, fos, "UTF-8");
                                }
                            } else {
                                if (translatedText.endsWith("GlPlaceHolder")) {
                                    // Without placeables, only the quoted contents are swapped. A
                                    // GlPlaceHolder ending drops the closing quote along with the
                                    // marker, and the rest of the original line follows.
                                    line = line.replace("`" + MIFUtil.getTagContents(line) + "'", "`" + translatedText.replaceAll("GlPlaceHolder", "")) + NL;
                                } else {
                                    line = line.replace("`" + MIFUtil.getTagContents(line) + "'", "`" + translatedText.replaceAll("GlPlaceHolder", "") + "'") + NL;
                                }
                                IOUtils.write(line, fos, "UTF-8");
                            }
                            replace = false;
                            stringLineCounter = 0;
                            placeableLineCounter = 0;
                        } else if (mifPara.getStringStart() == stringLineCounter) {
                            String translatedText = mifPara.getReplacementLine();
                            if (mifPara.getPlaceableStart() != 0) {
                                if (translatedText.endsWith("GlPlaceHolder")) {
                                    IOUtils.write(translatedText.replaceAll("GlPlaceHolder", ""), fos, "UTF-8");
                                } else {
                                    IOUtils.write(translatedText.replaceAll("GlPlaceHolder", "") + "'" + ">" + NL, fos, "UTF-8");
                                }
                            } else {
                                // Keeps everything up to and including the first backquote, so
                                // indentation and the String tag survive. A GlPlaceHolder ending
                                // appends no closing "'>" and no NL.
                                line = line.substring(0, line.indexOf('`') + 1);
                                if (translatedText.endsWith("GlPlaceHolder")) {
                                    line = line + translatedText.replaceAll("GlPlaceHolder", "");
                                } else {
                                    line = line + translatedText.replaceAll("GlPlaceHolder", "") + "'" + ">" + NL;
                                }
                                IOUtils.write(line, fos, "UTF-8");
                            }
                        } else if (mifPara.getStringEnd() == stringLineCounter) {
                            // Do nothing and reset
                            replace = false;
                            // The stringEnd line is not written either; from the next line on,
                            // output is copied normally again.
                            stringLineCounter = 0;
                            placeableLineCounter = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            LineIterator.closeQuietly(lineIter);
            IOUtils.closeQuietly(fos);
            FileUtils.deleteQuietly(getTempFile());
            setTempFile(newTempFile);
        }
    }

    /**
     * A filename filter that accepts names ending with ext. The match is case-sensitive, and an
     * empty ext accepts every name.
     */
    class FilterExtension implements FilenameFilter {
        private String ext;

        public FilterExtension(String ext) {
            this.ext = ext;
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(ext);
        }
    }

    /**
     * Returns the text flow paragraphs belonging to the given text rect
     *
     * @param mifTextRect
     * @param conditionalParas
     * @param textInsetParas
     * @param textRectIds
     * @param conditionalMap
     * @return
     */
    public List<MIFPara> getTextFlowParasforTextRect(MIFTextRect mifTextRect, Set<MIFPara> conditionalParas, Set<MIFPara> textInsetParas, Set<String> textRectIds, Map<String, String> conditionalMap) {
        // Collects visible text flow paragraphs whose TextRectID is one of textRectIds. Unlike
        // getTextFlowParas, hidden-conditional paragraphs are kept, and inset paragraphs are
        // dropped only while their inset is still open.
        int lineNumber = 0;
        List<MIFPara> paraList = new ArrayList<MIFPara>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inTextFlow = false;
            boolean inPara = false;
            boolean textRectFound = false;
            Stack<String> textFlowStack = new Stack<String>();
            Stack<String> paraStack = new Stack<String>();
            MIFPara mifPara = null;
            while (sc.hasNextLine()) {
            	String line = sc.nextLine();
                String copyOfLine = line;
                line = line.trim();
                lineNumber++;
                if (line.contains("<TextFlow ".trim())) {
                    inTextFlow = true;
                    textFlowStack.push(copyOfLine);
                    continue;
                }
                if (inTextFlow) {
                    if (line.contains("<TFTag `HIDDEN'>")) {
                        // Hidden text
                        textFlowStack.clear();
                        inTextFlow = false;
                        continue;
                    }
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        textFlowStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        textFlowStack.pop();
                    }
                    // Break condition
                    if (textFlowStack.isEmpty()) {
                        inTextFlow = false;
                        continue;
                    }
                    if (line.contains("<Para ".trim()) && !line.contains("<ParaLine ".trim())) {
                        inPara = true;
                        paraStack.push(line);
                        mifPara = new MIFPara();
                        mifPara.setParaType(MIFPara.ParaType.TextFlow);
                        mifPara.setParaStart(lineNumber);
                        mifPara.getOriginalTagLines().add(copyOfLine);
                        continue;
                    }
                    if (inPara) {
                        mifPara.getOriginalTagLines().add(copyOfLine);
                        // A TextRectID that is not in textRectIds drops the paragraph. Otherwise
                        // textRectFound is set, and the paragraph is added when it ends.
                        if (line.contains("<TextRectID ".trim())) {
                            String textRectId = MIFUtil.getUniqueId(line);
                            if ((!textRectId.equalsIgnoreCase(mifTextRect.getTextRectId()) && paraStack.isEmpty())||(!textRectIds.contains(textRectId))) {
                                paraStack.clear();
                                inPara = false;
                                textRectFound = false;
                                continue;
                            } else {
                                textRectFound = true;
                            }
                        }
                        if (line.contains("<Unique ") && paraStack.size() == 1) {
                            String uniqueId = MIFUtil.getUniqueId(line);
							// For an id in the inset set, each inset entry with that id is
							// checked: an entry with a positive count and no TextInsetEnd drops
							// the paragraph, and any other entry sets the id. Ids found only in
							// the conditional set, or in neither set, keep the paragraph.
							if (textInsetParas.contains(new MIFPara(uniqueId)) && conditionalParas.contains(new MIFPara(uniqueId))) {
								Iterator<MIFPara> iter = textInsetParas.iterator();
								while (iter.hasNext()) {
									MIFPara para = iter.next();
									if (para.getUniqueParaId().equals(uniqueId)) {
										if ((para.getTextInsetParaCount() > 0 && !para.isTextInsetEndPresent())) {
											paraStack.clear();
											inPara = false;
										} else
											mifPara.setUniqueParaId(uniqueId);
									}
								}

							} else if (textInsetParas.contains(new MIFPara(uniqueId))) {
								Iterator<MIFPara> iter = textInsetParas.iterator();
								while (iter.hasNext()) {
									MIFPara para = iter.next();
									if (para.getUniqueParaId().equals(uniqueId)) {
										if ((para.getTextInsetParaCount() > 0 && !para.isTextInsetEndPresent())) {
											paraStack.clear();
											inPara = false;
										} else
											mifPara.setUniqueParaId(uniqueId);
									}
								}
							} else if (conditionalParas.contains(new MIFPara(uniqueId))) {
								Iterator<MIFPara> iter1 = conditionalParas.iterator();
								while (iter1.hasNext()) {
									MIFPara para1 = iter1.next();
									if (para1.getUniqueParaId().equals(uniqueId)) {
										mifPara.setUniqueParaId(uniqueId);
									}
								}
							} else {
								mifPara.setUniqueParaId(uniqueId);
							}
						}
                        // A dropped paragraph's Unique line is a one-line tag, so it never reaches
                        // the stack code here, and later lines are ignored because inPara is off.
                        if ((StringUtils.isNotEmpty(line) && (line.charAt(0) != '<' || line.charAt(line.length() - 1) != '>'))) {
                            if (line.charAt(0) == '<') {
                                paraStack.push(line);
                            } else if (line.charAt(0) == '>') {
                                paraStack.pop();
                            }
                            // Break condition
                            if (paraStack.isEmpty()) {
                                inPara = false;
                                // textRectFound is set by a matching TextRectID and cleared only
                                // by one that does not match, so its value holds from one
                                // paragraph to the next.
                                if (textRectFound) {
									mifPara.setParaEnd(lineNumber);
									// Merge ParaLines into one
									if (mifPara != null && mifPara.getOriginalTagLines().size() > 0) {
										int index = 0;
										int paraLineCount = 0;
										List<Integer> indexList = new ArrayList<Integer>();
										List<String> mergedList = new ArrayList<String>(mifPara.getOriginalTagLines().size());
										boolean inXref = false;
										boolean inTextInset=false;
                                        for (String pline : mifPara.getOriginalTagLines()) {
                                            //capture ATBL start position
                                            if (pline.contains("<ATbl ".trim())) {
                                                String aTblId = MIFUtil.getUniqueId(pline);
                                                int strStart = mifPara.getOriginalTagLines().indexOf(pline) - 1;
                                                MIFAnchorObject aObj = new MIFAnchorObject(MIFAnchorObject.AnchorObjectType.ATbl, aTblId);
                                                mifPara.getAnchoredObjects().put(strStart, aObj);
                                            }
                                            //capture FNOTE start position
                                            if (pline.contains("<FNote ".trim()) && pline.trim().endsWith(">")) {
                                                String fNoteId = MIFUtil.getUniqueId(pline);
                                                int strStart = mifPara.getOriginalTagLines().indexOf(pline) - 1;
                                                MIFAnchorObject aObj = new MIFAnchorObject(MIFAnchorObject.AnchorObjectType.FNote, fNoteId);
                                                mifPara.getAnchoredObjects().put(strStart, aObj);
                                            }
                                            //capture AFRAME start position
                                            if (pline.contains("<AFrame ") && !pline.contains("<AFrames ")) {
                                                String aFrameId = MIFUtil.getUniqueId(pline);
                                                int strStart = mifPara.getOriginalTagLines().indexOf(pline) - 1;
                                                MIFAnchorObject aObj = new MIFAnchorObject(MIFAnchorObject.AnchorObjectType.AFrame, aFrameId);
                                                mifPara.getAnchoredObjects().put(strStart, aObj);
                                            }
                                            if (pline.contains("<XRef") && ((pline.trim()).length() == 5)) {
                                                inXref = true;
                                            }
                                            if (inXref && pline.contains("<XRefEnd")) {
                                                inXref = false;
                                            }
                                            // Strings between TextInset and TextInsetEnd are left
                                            // out of stringStart and stringEnd, just like strings
                                            // inside an XRef. The trailing space in "<TextInset "
                                            // keeps it from matching TextInsetEnd lines.
                                            if (pline.contains("<TextInset ")) {
                                            	inTextInset = true;
                                            }
                                            if (pline.contains("<TextInsetEnd ")) {
                                            	inTextInset = false;
                                            }
                                            if (pline.contains("<String ") && mifPara.getStringStart() == 0 && !inXref && !inTextInset) { //inXref - skips XRef tags in between text lines
                                                int strStart = mifPara.getOriginalTagLines().indexOf(pline);
                                                mifPara.setStringStart(strStart - 1);
                                            } else if (pline.contains("<String ") && !inXref && !inTextInset) {
                                                int strEnd = mifPara.getOriginalTagLines().lastIndexOf(pline);
                                                mifPara.setStringEnd(strEnd - 1);
                                            }
                                            if (pline.contains("<ParaLine ".trim()) && (++paraLineCount > 1)) {
                                                indexList.add(index);
                                            }
                                            index++;
                                        }
                                        //merge the paralines
                                        for (int i = 0; i < mifPara.getOriginalTagLines().size(); i++) {
                                            if (indexList.contains(i)) {
                                                if (mergedList.size() > 2 && mergedList.get(mergedList.size() - 2).contains("<Char HardReturn>")) {
                                                    mergedList.add(mifPara.getOriginalTagLines().get(i));
                                                } else {
                                                    mergedList.remove(mergedList.size() - 1);
                                                }
                                            } else {
                                                mergedList.add(mifPara.getOriginalTagLines().get(i));
                                            }
                                        }
                                        //remove empty items from the list
                                        if (mergedList.size() > 0) {
                                            Iterator<String> iter = mergedList.iterator();
                                            while (iter.hasNext()) {
                                                String text = iter.next();
                                                if (StringUtils.isEmpty(text)) {
                                                    iter.remove();
                                                }
                                            }
                                        }
                                        mifPara.setMergedTagLines(mergedList);
                                        paraList.add(mifPara);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return paraList;
    }

    /**
     * Adds the text flow paragraphs to the text rects they belong to
     *
     * @param mifTextRects
     * @param conditionalParas
     * @param textInsetParas
     */
    public void populateTextRectsWithParasForFrame(Map<String, MIFTextRect> mifTextRects, Set<MIFPara> conditionalParas,
			Set<MIFPara> textInsetParas) {
		// Distributes paragraphs of visible text flows into the text rects of mifTextRects, chosen
		// by each paragraph's TextRectID. Nothing is returned; the rects' paragraph lists are
		// filled in place.
		int lineNumber = 0;
		BufferedReader br = null;
		Scanner sc = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
			sc = new Scanner(br);
			boolean inTextFlow = false;
			boolean inPara = false;
			boolean textRectFound = false;
			Stack<String> textFlowStack = new Stack<String>();
			Stack<String> paraStack = new Stack<String>();
			MIFPara mifPara = null;
			MIFTextRect mifTextRect = null;
			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				String copyOfLine = line;
				line = line.trim();
				lineNumber++;
				if (line.contains("<TextFlow ".trim())) {
					inTextFlow = true;
					textFlowStack.push(copyOfLine);
					continue;
				}
				if (inTextFlow) {
					if (line.contains("<TFTag `HIDDEN'>")) {
						// Hidden text
						textFlowStack.clear();
						inTextFlow = false;
						continue;
					}
					if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
						textFlowStack.push(line);
					} else if (line.length() > 0 && line.charAt(0) == '>') {
						textFlowStack.pop();
					}
					// Break condition
					if (textFlowStack.isEmpty()) {
						inTextFlow = false;
						continue;
					}
					if (line.contains("<Para ".trim()) && !line.contains("<ParaLine ".trim())) {
						inPara = true;
						paraStack.push(line);
						mifPara = new MIFPara();
						mifPara.setParaType(MIFPara.ParaType.TextFlow);
						mifPara.setParaStart(lineNumber);
						mifPara.getOriginalTagLines().add(copyOfLine);
						continue;
					}
					if (inPara) {
						mifPara.getOriginalTagLines().add(copyOfLine);
						if (line.contains("<TextRectID ".trim())) {
							String textRectId = MIFUtil.getUniqueId(line);

							// A paragraph whose TextRectID names no rect in the map is dropped.
							// Otherwise the rect named by the TextRectID read last receives the
							// paragraph when it ends.
							if (!mifTextRects.containsKey(textRectId)) {
								paraStack.clear();
								inPara = false;
								textRectFound = false;
								continue;
							} else {
								textRectFound = true;
								mifTextRect = mifTextRects.get(textRectId);
							}
						}
						if (line.contains("<Unique ") && paraStack.size() == 1) {
							String uniqueId = MIFUtil.getUniqueId(line);
							// Inset and hidden-conditional paragraphs are dropped here, as in
							// getTextFlowParas.
							if (textInsetParas.contains(new MIFPara(uniqueId)) || conditionalParas.contains(new MIFPara(uniqueId))) {
								paraStack.clear();
								inPara = false;
								continue;
							} else
								mifPara.setUniqueParaId(uniqueId);
						}
						if ((StringUtils.isNotEmpty(line) && (line.charAt(0) != '<' || line.charAt(line.length() - 1) != '>'))) {
							if (line.charAt(0) == '<') {
								paraStack.push(line);
							} else if (line.charAt(0) == '>') {
								paraStack.pop();
							}
							// Break condition
							if (paraStack.isEmpty()) {
								inPara = false;
								if (textRectFound) {
									mifPara.setParaEnd(lineNumber);
									// Merge ParaLines into one
									if (mifPara != null && mifPara.getOriginalTagLines().size() > 0) {
										int index = 0;
										int paraLineCount = 0;
										List<Integer> indexList = new ArrayList<Integer>();
										List<String> mergedList = new ArrayList<String>(mifPara.getOriginalTagLines().size());
										boolean inXref = false;
										for (String pline : mifPara.getOriginalTagLines()) {
											// capture ATBL start position
											if (pline.contains("<ATbl ".trim())) {
												String aTblId = MIFUtil.getUniqueId(pline);
												int strStart = mifPara.getOriginalTagLines().indexOf(pline) - 1;
												MIFAnchorObject aObj = new MIFAnchorObject(MIFAnchorObject.AnchorObjectType.ATbl, aTblId);
												mifPara.getAnchoredObjects().put(strStart, aObj);
											}
											// capture FNOTE start position
											if (pline.contains("<FNote ".trim())
													&& pline.trim().endsWith(">")) {
												String fNoteId = MIFUtil.getUniqueId(pline);
												int strStart = mifPara.getOriginalTagLines().indexOf(pline) - 1;
												MIFAnchorObject aObj = new MIFAnchorObject(MIFAnchorObject.AnchorObjectType.FNote, fNoteId);
												mifPara.getAnchoredObjects().put(strStart, aObj);
											}
											// capture AFRAME start position
											if (pline.contains("<AFrame ")
													&& !pline.contains("<AFrames ")) {
												String aFrameId = MIFUtil.getUniqueId(pline);
												int strStart = mifPara.getOriginalTagLines().indexOf(pline) - 1;
												MIFAnchorObject aObj = new MIFAnchorObject(MIFAnchorObject.AnchorObjectType.AFrame, aFrameId);
												mifPara.getAnchoredObjects().put(strStart, aObj);
											}
											if (pline.contains("<XRef") && ((pline.trim()).length() == 5)) {
												inXref = true;
											}
											if (inXref && pline.contains("<XRefEnd")) {
												inXref = false;
											}
											if (pline.contains("<String ") && mifPara.getStringStart() == 0 && !inXref) {
												int strStart = mifPara.getOriginalTagLines().indexOf(pline);
												mifPara.setStringStart(strStart - 1);
											} else if (pline.contains("<String ") && !inXref) {
												int strEnd = mifPara.getOriginalTagLines().lastIndexOf(pline);
												mifPara.setStringEnd(strEnd - 1);
											}
											if (pline.contains("<ParaLine ".trim()) && (++paraLineCount > 1)) {
												indexList.add(index);
											}
											index++;
										}
										// merge the paralines
										for (int i = 0; i < mifPara.getOriginalTagLines().size(); i++) {
											if (indexList.contains(i)) {
												if (mergedList.size() > 2
														&& mergedList.get(mergedList.size() - 2).contains("<Char HardReturn>")) {
													mergedList.add(mifPara.getOriginalTagLines().get(i));
												} else {
													mergedList.remove(mergedList.size() - 1);
												}
											} else {
												mergedList.add(mifPara.getOriginalTagLines().get(i));
											}
										}
										// remove empty items from the list
										if (mergedList.size() > 0) {
											Iterator<String> iter = mergedList.iterator();
											while (iter.hasNext()) {
												String text = iter.next();
												if (StringUtils.isEmpty(text)) {
													iter.remove();
												}
											}
										}
										mifPara.setMergedTagLines(mergedList);
										// The paragraph goes to the rect selected by its
										// TextRectID, in file order within that rect.
										mifTextRect.getParas().add(mifPara);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The stack trace is printed before the rethrow, so the failure reaches standard error
			// even when a caller swallows the RuntimeException.
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (sc != null) {
				sc.close();
			}
			IOUtils.closeQuietly(br);
		}
	}
    
    /**
     * Returns all the paragraphs of hidden text flows
     *
     * @return
     */
    public List<MIFPara> getHiddenTextFlowParas() {
    	// Reads only flows tagged HIDDEN and returns all of their paragraphs, including those the
    	// other scans leave out; no inset or condition filter applies.
    	int lineNumber = 0;
        List<MIFPara> ll = new ArrayList<MIFPara>();
        BufferedReader br = null;
        Scanner sc = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(getTempFile()), "UTF-8"));
            sc = new Scanner(br);
            boolean inHiddenTextFlow = false;
            boolean inPara = false;
            Stack<String> textFlowStack = new Stack<String>();
            Stack<String> paraStack = new Stack<String>();
            MIFPara mifPara = null;
            while (sc.hasNextLine()) {
            	String line = sc.nextLine();
                String copyOfLine = line;
                line = line.trim();
                lineNumber++;
                // Tracking starts at the TFTag line, after the TextFlow opening has already
                // passed. Pushing this one-line tag gives the stack one entry for the enclosing
                // flow, and the flow's closing '>' line then empties it.
                if (line.contains("<TFTag `HIDDEN'>".trim())) {
                    inHiddenTextFlow = true;
                    textFlowStack.push(copyOfLine);
                    continue;
                }
                if (inHiddenTextFlow) {
                    if (line.length() > 0 && line.charAt(0) == '<' && line.charAt(line.length() - 1) != '>') {
                        textFlowStack.push(line);
                    } else if (line.length() > 0 && line.charAt(0) == '>') {
                        textFlowStack.pop();
                    }
                    // Break condition
                    if (textFlowStack.isEmpty()) {
                        inHiddenTextFlow = false;
                        continue;
                    }
                    if (line.contains("<Para ".trim()) && !line.contains("<ParaLine ".trim())) {
                        inPara = true;
                        paraStack.push(line);
                        mifPara = new MIFPara();
                        mifPara.setParaType(MIFPara.ParaType.TextFlow);
                        mifPara.setParaStart(lineNumber);
                        mifPara.getOriginalTagLines().add(copyOfLine);
                        continue;
                    }
                    if (inPara) {
                        mifPara.getOriginalTagLines().add(copyOfLine);
                        // Every paragraph keeps its id, because no exclusion check runs here.
                        if (line.contains("<Unique ") && paraStack.size() == 1) {
                            String uniqueId = MIFUtil.getUniqueId(line);
                            mifPara.setUniqueParaId(uniqueId);
                        }
                        if ((StringUtils.isNotEmpty(line) && (line.charAt(0) != '<' || line.charAt(line.length() - 1) != '>'))) {
                            if (line.charAt(0) == '<') {
                                paraStack.push(line);
                            } else if (line.charAt(0) == '>') {
                                paraStack.pop();
                            }
                            // Break condition
                            if (paraStack.isEmpty()) {
                                inPara = false;
                                mifPara.setParaEnd(lineNumber);
                                // Merge ParaLines into one
                                if (mifPara != null && mifPara.getOriginalTagLines().size() > 0) {
                                    int index = 0;
                                    int paraLineCount = 0;
                                    List<Integer> indexList = new ArrayList<Integer>();
                                    List<String> mergedList = new ArrayList<String>(mifPara.getOriginalTagLines().size());
                                    boolean inXref = false;
                                    // No anchored objects are recorded for hidden paragraphs; only
                                    // string positions and ParaLine merging are computed.
                                    for (String pline : mifPara.getOriginalTagLines()) {
                                        if (pline.contains("<XRef") && ((pline.trim()).length() == 5)) {
                                            inXref = true;
                                        }
                                        if (inXref && pline.contains("<XRefEnd")) {
                                            inXref = false;
                                        }
                                        if (pline.contains("<String ") && mifPara.getStringStart() == 0 && !inXref) { //inXref - skips XRef tags in between text lines
                                            int strStart = mifPara.getOriginalTagLines().indexOf(pline);
                                            mifPara.setStringStart(strStart - 1);
                                        } else if (pline.contains("<String ") && !inXref) {
                                            int strEnd = mifPara.getOriginalTagLines().lastIndexOf(pline);
                                            mifPara.setStringEnd(strEnd - 1);
                                        }
                                        if (pline.contains("<ParaLine ".trim()) && (++paraLineCount > 1)) {
                                            indexList.add(index);
                                        }
                                        index++;
                                    }
                                    //merge the paralines
                                    for (int i = 0; i < mifPara.getOriginalTagLines().size(); i++) {
                                        if (indexList.contains(i)) {
                                            if (mergedList.size() > 2 && mergedList.get(mergedList.size() - 2).contains("<Char HardReturn>")) {
                                                mergedList.add(mifPara.getOriginalTagLines().get(i));
                                            } else {
                                                mergedList.remove(mergedList.size() - 1);
                                            }
                                        } else {
                                            mergedList.add(mifPara.getOriginalTagLines().get(i));
                                        }
                                    }
                                    //remove empty items from the list
                                    if (mergedList.size() > 0) {
                                        Iterator<String> iter = mergedList.iterator();
                                        while (iter.hasNext()) {
                                            String text = iter.next();
                                            if (StringUtils.isEmpty(text)) {
                                                iter.remove();
                                            }
                                        }
                                    }
                                    mifPara.setMergedTagLines(mergedList);
                                    ll.add(mifPara);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (sc != null) {
                sc.close();
            }
            IOUtils.closeQuietly(br);
        }
        return ll;
    }
}
