package org.brarimex.filters3.idml.v3;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.xml.XmlParser;

public abstract class IDMLFilter extends SystemConfigurable implements Configurable {

    // Maximum double value
    private static double MAX_DOUBLE = 1000000.0;

    // Minimum double value
    private static double MIN_DOUBLE = -1000000.0;

    // Temporary directory
    private String tempDirectory;

    // Listener
    private ProcessStatusListener listener = null;

    // Warning listener
    private ProcessStatusListener warningListener = null;

    private boolean debug = false;

    private List<IDMLTag> translatableList = new ArrayList<IDMLTag>();
    private int paraPerPage = 0;

    private Document designmapDocument = null;
    private Document fontsDocument = null;
    private Document stylesDocument = null;
    private Document metadataDocument = null;

    // External tag and break configuration
    private boolean isExternalTagBr = true;
    private String strategyTab = "none";
    private String strategy2028 = "tag";

    /**
     * Strips one enclosing pair from a segment so the pair stays in the skeleton. The opening tag
     * (type 1) goes to the end of before, and the closing tag (type 2) goes to the front of after.
     * The pair must be two CharacterStyleRange or two XMLElement tags with the same rid. Segments
     * shorter than two tags come back unchanged. The returned subList is a view of
     * translatableList, so changing one changes the other.
     */
    List<IDMLTag> simplifyTranslatableSegment2(List<IDMLTag> before, List<IDMLTag> translatableList,
        List<IDMLTag> after) {

        int len = translatableList.size();
        if (len < 2) {
            return translatableList;
        }

        IDMLTag leading = translatableList.get(0);
        IDMLTag trailing = translatableList.get(len - 1);

        if (leading.getTagType() == 1 &&
            trailing.getTagType() == 2 &&
            (
                leading.getTag().getName().equals("CharacterStyleRange") &&
                trailing.getTag().getName().equals("CharacterStyleRange") ||
                leading.getTag().getName().equals("XMLElement") &&
                trailing.getTag().getName().equals("XMLElement")
            ) &&
            leading.getRid() == trailing.getRid()) {

            // Index of the first inner tag. It moves to 2 when a Properties tag directly follows
            // the opening tag, because those properties belong with the opening tag.
            int start = 1;

            before.add(leading);

            if (len >= 3) {
                IDMLTag leadingPlusOne = translatableList.get(1);

                if (   leadingPlusOne.getTagType() == 3
                    && leadingPlusOne.getTag().getName().equals("Properties")) {
                    // Found Properties
                    start = 2;
                    before.add(leadingPlusOne);
                }
            }

            // Inserted at index 0 so this closing tag comes before anything the caller has already
            // put in after.
            after.add(0, trailing);

            return translatableList.subList(start, len - 1);
        }
        return translatableList;
    }

    /**
     * True when the list holds the matching counterpart of tag: an opening tag (type 1) looks for
     * a closing tag (type 2) and the other way round, with the same rid.
     */
    private boolean hasBuddy(IDMLTag tag, List<IDMLTag> list) {
        int type = (tag.getTagType() == 1 ? 2 : 1);
        int rid = tag.getRid();

        int max = list.size();
        for (int i = 0; i < max; i++) {
            IDMLTag buddy = list.get(i);
            if (buddy.getTagType() == type && buddy.getRid() == rid) {
                // Found buddy
                return true;
            }
        }

        return false;
    }

    /**
     * The result always has an odd size and alternates skeleton, translatable, skeleton, and so
     * on. For example, [group, text, group] gives [group, text, group], and [text] gives [empty,
     * text, empty]. Tags that are neither an external group nor in one fall into the current
     * translatable.
     */
    List<List<IDMLTag>> breakExternalTags(List<IDMLTag> translatableList) {
        // Breaks external tags into tranlsatables or skeleton and
        // returns a list of translatables and skeleton,
        // beginning and ending with skeleton.
        ArrayList<List<IDMLTag>> result = new ArrayList<List<IDMLTag>>();
        List<IDMLTag> before = new ArrayList<IDMLTag>();
        List<IDMLTag> between = new ArrayList<IDMLTag>();

        boolean inSkeleton = true;
        int max = translatableList.size();

        for (int i = 0; i < max; i++) {
            // Number of tags from i that form an external group, or 0. The loop skips the rest of
            // the group with i += count - 1.
            int count = isExternalTag(translatableList, i);

            if (inSkeleton) {
                if (count > 0) {
                    int maxj = i + count;
                    for (int j = i; j < maxj; j++) {
                        before.add(translatableList.get(j));
                    }
                    i += count - 1;
                } else {
                    between.add(translatableList.get(i));
                    inSkeleton = false;
                }
            } else {
                // In translatable
                if (count > 0) {
                    result.add(before);
                    result.add(between);

                    before = new ArrayList<IDMLTag>();
                    between = new ArrayList<IDMLTag>();
                    int maxj = i + count;
                    for (int j = i; j < maxj; j++) {
                        before.add(translatableList.get(j));
                    }

                    i += count - 1;
                    inSkeleton = true;
                } else {
                    between.add(translatableList.get(i));
                }
            }
        }
        // Add the last skeleton and translatable segment.
        result.add(before);
        // A trailing translatable needs a closing empty skeleton so the alternation still ends on
        // skeleton.
        if (between.size() > 0) {
            result.add(between);
            result.add(new ArrayList<IDMLTag>());
        }

        return result;
    }

    /**
     * Counts the length of a run of Br tags and of CharacterStyleRange pairs that hold only
     * Properties and Br. The run counts as external only if it has enough Br: one when
     * isExternalTagBr is set, otherwise two. Each Br counts once, whether it stands alone or sits
     * inside a range. Returns 0 when the run does not qualify.
     */
    private int isExternalTag(List<IDMLTag> translatableList, int start) {
        // returns the number of tags in an external tag group

        int found = 0;
        int index = start;
        while (index < translatableList.size()) {
            IDMLTag tag = translatableList.get(index);

            if (tag.getTagType() == 3
                && tag.getTag().getName().equals("Br")) {
                found++;
                index++;
                continue;
            }

            if (tag.getTagType() != 1 ||
                tag.getTag() == null ||
                !tag.getTag().getName().equals("CharacterStyleRange")) {

                break;
            }

            // Now we look for an empty CharacterStyleRange that contains
            // only Properties and Br tags, in any order.

            int index2 = index + 1;
            boolean endLoop = false;
            while (index2 < translatableList.size()) {
                IDMLTag tag2 = translatableList.get(index2);
                if (tag2.getTagType() == 3 &&
                    tag2.getTag().getName().equals("Properties")) {
                    // Properties tag --> OK
                    index2++;
                    continue;
                }

                if (tag2.getTagType() == 3 &&
                    tag2.getTag().getName().equals("Br")) {
                    // Br tag --> OK
                    found++;
                    index2++;
                    continue;
                }

                if (tag2.getTagType() != 2 ||
                    !tag.getTag().getName().equals("CharacterStyleRange")) {
                    // Anything other then CSR is a no go
                    endLoop = true;
                    break;
                }

                index2++;
                break;
            }
            // When an inner tag is not allowed, the whole range is left out, and the run ends
            // before its opening tag.
            if (endLoop) {
                break;
            }

            // Continue after the closing tag so adjacent empty ranges join the same run.
            index = index2;
        }

        if (isExternalTagBr && found >= 1) {
            return index - start;
        }
        if (found >= 2) {
            return index - start;
        }

        return 0;
    }

    /**
     * Consumes its argument: segments are removed from the front until it is empty. The input must
     * alternate skeleton and translatable, starting with skeleton. Each translatable is cut
     * repeatedly at runs of tab or U+2028, depending on the strategies, and each run becomes its
     * own skeleton segment. Pieces that are not extractable are appended to the previous skeleton
     * so the alternation holds.
     */
    List<List<IDMLTag>> breakTabs(List<List<IDMLTag>> translatableList) {
        ArrayList<List<IDMLTag>> result = new ArrayList<List<IDMLTag>>();
        boolean inSkeleton = true;
        while (translatableList.size() > 0) {
            List<IDMLTag> list = translatableList.remove(0);
            if (inSkeleton) {
                result.add(list);
                inSkeleton = false;
            } else {
                ArrayList<IDMLTag> textBefore = new ArrayList<IDMLTag>();
                ArrayList<IDMLTag> tabs = new ArrayList<IDMLTag>();
                ArrayList<IDMLTag> textAfter = new ArrayList<IDMLTag>();
                boolean foundTabs = true;
                while (foundTabs) {
                    breakTabs(list, textBefore, tabs, textAfter);
                    if (tabs.size() == 0) {
                        foundTabs = false;
                        break;
                    }
                    if (isExtractableTranslatable(textBefore)) {
                        result.add(textBefore);
                        result.add(tabs);
                    } else {
                        // textBefore is not extractable
                        List<IDMLTag> prevSkel = result.get(result.size() - 1);
                        prevSkel.addAll(textBefore);
                        prevSkel.addAll(tabs);
                    }
                    list = textAfter;
                    textBefore = new ArrayList<IDMLTag>();
                    tabs = new ArrayList<IDMLTag>();
                    textAfter = new ArrayList<IDMLTag>();
                }
                // When the remainder is not extractable, it and the following skeleton are merged
                // into the previous skeleton. The next segment is then read as a translatable
                // again.
                if (isExtractableTranslatable(list)) {
                    result.add(list);
                    inSkeleton = true;
                } else {
                    List<IDMLTag> prevSkel = result.get(result.size() - 1);
                    prevSkel.addAll(list);
                    prevSkel.addAll(translatableList.remove(0));
                    inSkeleton = false;
                }
            }
        }
        return result;
    }

    /**
     * Fills textBefore, tabs and textAfter at the first run of breaker characters. Consecutive
     * breakers form one run, so "a\t\tb" gives "a", "\t\t" and "b". If no tag holds a breaker, or
     * both strategies are off, tabs stays empty, and that is how the caller detects the end.
     */
    private void breakTabs(List<IDMLTag> list, List<IDMLTag> textBefore, List<IDMLTag> tabs, List<IDMLTag> textAfter) {
        char[] breakers = new char[0];
        if ("break".equals(strategyTab)) {
            breakers = ArrayUtils.add(breakers, '\t');
        }
        if ("break".equals(strategy2028)) {
            breakers = ArrayUtils.add(breakers, '\u2028');
        }

        if (breakers.length == 0) {
            return;
        }

        // Split text at first occurrence of one of the breakers and add to tabs
        int max = list.size();
        for (int i = 0; i < max; i++) {
            IDMLTag tag = list.get(i);
            if (!tag.isText()) {
                textBefore.add(tag);
                continue;
            }
            // The whole tag is searched first, so tags without a breaker are kept intact.
            if (StringUtils.indexOfAny(tag.getDisplayText(), breakers) == -1) {
                textBefore.add(tag);
                continue;
            }

            // Search Text nodes
            ArrayList<Node> nodesBefore = new ArrayList<Node>();
            ArrayList<Node> nodesTab = new ArrayList<Node>();
            ArrayList<Node> nodesAfter = new ArrayList<Node>();
            List<Node> nodes = tag.getTextNodes();
            int maxj = nodes.size();
            for (int j = 0; j < maxj; j++) {
                Node node = nodes.get(j);
                if (node.getNodeType() != Node.TEXT_NODE) {
                    nodesBefore.add(node);
                    continue;
                }
                String text = node.getText();
                int start = StringUtils.indexOfAny(text, breakers);
                if (start == -1) {
                    nodesBefore.add(node);
                    continue;
                }
                // Extend over consecutive breakers
                int end = start + 1;
                while (text.length() > end) {
                    if (!ArrayUtils.contains(breakers, text.charAt(end))) {
                        break;
                    }
                    end++;
                }

                // Empty text before or after the run creates no node, so no empty text tags are
                // produced.
                String before = text.substring(0, start);
                if (StringUtils.isNotEmpty(before)) {
                    nodesBefore.add(DocumentHelper.createText(before));
                }
                if (nodesBefore.size() > 0) {
                    textBefore.add(new IDMLTag(nodesBefore));
                }

                Text tabText = DocumentHelper.createText(text.substring(start, end));
                nodesTab.add(tabText);
                tabs.add(new IDMLTag(nodesTab));

                String after = text.substring(end);
                if (StringUtils.isNotEmpty(after)) {
                    nodesAfter.add(DocumentHelper.createText(after));
                }
                int maxk = nodes.size();
                for (int k = j + 1; k < maxk; k++) {
                    nodesAfter.add(nodes.get(k));
                }
                if (nodesAfter.size() > 0) {
                    textAfter.add(new IDMLTag(nodesAfter));
                }

                // Everything after the split tag goes to textAfter unchanged, to be scanned on the
                // next pass.
                int maxk1 = list.size();
                for (int k = i + 1; k < maxk1; k++) {
                    textAfter.add(list.get(k));
                }
                return;
            }
        }
    }

    /**
     * Same alternating contract as breakTabs, and it also consumes its argument. Hyperlinked page
     * numbers and ranges are moved into skeleton segments so they stay out of translation.
     */
    List<List<IDMLTag>> breakHyperlinkedNumbers(List<List<IDMLTag>> translatableList) {
        ArrayList<List<IDMLTag>> result = new ArrayList<List<IDMLTag>>();
        boolean inSkeleton = true;
        while (translatableList.size() > 0) {
            List<IDMLTag> list = translatableList.remove(0);
            if (inSkeleton) {
                result.add(list);
                inSkeleton = false;
                continue;
            }

            ArrayList<IDMLTag> textBefore = new ArrayList<IDMLTag>();
            ArrayList<IDMLTag> links = new ArrayList<IDMLTag>();
            ArrayList<IDMLTag> textAfter = new ArrayList<IDMLTag>();

            boolean foundLinks = true;
            while (foundLinks) {
                breakHyperlinkedNumbers(list, textBefore, links, textAfter);

                if (links.size() == 0) {
                    foundLinks = false;
                    break;
                }

                if (isExtractableTranslatable(textBefore)) {
                    result.add(textBefore);
                    result.add(links);
                } else {
                    // textBefore is not extractable
                    List<IDMLTag> prevSkel = result.get(result.size() - 1);
                    prevSkel.addAll(textBefore);
                    prevSkel.addAll(links);
                }
                list = textAfter;

                textBefore = new ArrayList<IDMLTag>();
                links = new ArrayList<IDMLTag>();
                textAfter = new ArrayList<IDMLTag>();
            }

            if (isExtractableTranslatable(list)) {
                result.add(list);
                inSkeleton = true;
            } else {
                List<IDMLTag> prevSkel = result.get(result.size() - 1);
                prevSkel.addAll(list);
                prevSkel.addAll(translatableList.remove(0));
                inSkeleton = false;
            }
        }
        return result;
    }

    /**
     * links spans from a HyperlinkTextSource whose Content matches the number pattern up to the
     * next HyperlinkTextSource tag inclusive, or to the end of the list. The text before and after
     * goes to textBefore and textAfter.
     */
    private void breakHyperlinkedNumbers(List<IDMLTag> list, List<IDMLTag> textBefore, List<IDMLTag> links,
        List<IDMLTag> textAfter) {
        int max = list.size();
        for (int i = 0; i < max; i++) {
            IDMLTag tag = list.get(i);
            if (tag.isText()) {
                textBefore.add(tag);
                continue;
            }
            if (tag.getTag().getName().equals("HyperlinkTextSource") && isHyperlinkedNumber(tag.getTag())) {
                // Found linked number
                links.add(tag);
                while (++i < max) {
                    tag = list.get(i);
                    links.add(tag);
                    if (tag.isTag() && tag.getTag().getName().equals("HyperlinkTextSource")) {
                        break;
                    }
                }
                int maxk = list.size();
                for (int k = i + 1; k < maxk; k++) {
                    textAfter.add(list.get(k));
                }
                if (textBefore.size() > 0) {
                    // ----------------------------------------------------------------------------
                    // Check if text before ends with ', ' and move to link
                    // ----------------------------------------------------------------------------
                    IDMLTag lastText = textBefore.get(textBefore.size() - 1);
                    if (lastText.isText()) {
                        Node lastTextNode = lastText.getTextNodes().get(lastText.getTextNodes().size() - 1);

                        if (lastTextNode.getNodeType() == Node.TEXT_NODE) {
                            String text = lastTextNode.getText();
                            // Requires more than two characters, so at least one character of text
                            // stays behind. A separator like "word, 12" then goes to the skeleton
                            // with the number, and "word" stays translatable.
                            if (text.length() > 2 && text.endsWith(", ")) {
                                // Move ', ' to link
                                lastTextNode.setText(text.substring(0, text.length() - 2));
                                List<Node> newSkel = new ArrayList<Node>();
                                newSkel.add(DocumentHelper.createText(", "));

                                // Placed first in links so the separator keeps its position before
                                // the number.
                                links.add(0, new IDMLTag(newSkel));
                            }
                        }
                    }
                }
                return;
            }
            textBefore.add(tag);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Utility methods
    // --------------------------------------------------------------------------------------------

    /**
     * Make temp directory
     *
     * @return the temp directory
     */
    private String makeTempDirectory() {
        // createTempFile reserves a unique name. The file is then deleted and a directory with the
        // same name is made in its place.
        try {
            File tempdir = File.createTempFile("idml", ".tmp");
            tempdir.delete();
            tempdir.mkdir();
            return tempdir.getAbsolutePath();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Read designmap
     */
    private Document readDesignmapDocument() {
        // Parsed once and cached. Later calls return the same instance, including any edits made
        // to it.
        if (designmapDocument == null) {
            designmapDocument = readDocument("designmap.xml");

            // Remove redundiuant text nodes
            designmapDocument.normalize();
        }
        return designmapDocument;
    }

    /**
     * Fonts
     */
    private Document readFontsDocument() {
        if (fontsDocument == null) {
            fontsDocument = readDocument("Resources/Fonts.xml");

            // Remove redundiuant text nodes
            fontsDocument.normalize();
        }
        return fontsDocument;
    }

    /**
     * Read styles document
     */
    private Document readStylesDocument() {
        if (stylesDocument == null) {
            stylesDocument = readDocument("Resources/Styles.xml");
            // Remove redundant text nodes
            stylesDocument.normalize();
        }
        return stylesDocument;
    }

    private Document readMetadataDocument() {
        if (metadataDocument == null) {
            metadataDocument = readDocument("META-INF/metadata.xml");
            metadataDocument.normalize();
        }
        return metadataDocument;
    }

    /**
     * Does file exist in temp directory
     *
     * @param filename Filename relative to temp directory
     * @return true if file exists in the temp directory.
     */
    private boolean fileExists(String filename) {
        return new File(tempDirectory + File.separator + filename).exists();
    }

    /**
     * Read a file in the temp diectory an convert to Document
     *
     * @param filename Filename relative to temp directory
     * @return Document
     */
    Document readDocument(String filename) {

        // normalize merges adjacent text nodes, so the text-node searches see a whole run of text
        // in one node.
        Document result = XmlParser.parseXmlFile(tempDirectory + File.separator + filename);

        // Remove redundant text nodes
        result.normalize();
        return result;
    }

    /**
     * Write the designmap document into temp directory
     *
     * @param doc Document
     * @throws IOException
     */
    private void writeDesignmapDocument(Document doc) throws IOException {
        writeDocument(doc, "designmap.xml");
    }

    /**
     * Write the styles document into temp directory
     *
     * @param doc Document
     * @throws IOException
     */
    private void writeStylesDocument(Document doc) throws IOException {
        writeDocument(doc, "Resources/Styles.xml");
    }

    /**
     * Write the fonts document into temp directory
     *
     * @param doc Document
     * @throws IOException
     */
    private void writeFontsDocument(Document doc) throws IOException {
        writeDocument(doc, "Resources/Fonts.xml");
    }

    /**
     * Write the metadata document into temp directory
     *
     * @param doc Document
     * @throws IOException
     */
    private void writeMetadataDocument(Document doc) throws IOException {
        writeDocument(doc, "META-INF/metadata.xml");
    }

    /**
     * Write a document to a file in UTF-8.
     *
     * @param doc Document
     * @param filename Relative path in temp directory
     * @throws IOException
     */
    private void writeDocument(Document doc, String filename) throws IOException {
        Writer writer = null;
        try {
            // Always UTF-8 whatever the platform default. closeQuietly in finally releases the
            // file even when writing fails.
            writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(tempDirectory + File.separator + filename), "UTF8"));
            doc.write(writer);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Write a ICML document to a file in UTF-8.
     *
     * @param doc Document
     * @param filename Path of the file
     * @throws IOException
     */
    private void writeICMLDocument(Document doc, String filename) throws IOException {
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF8"));
            doc.write(writer);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * String to Double, clamped to the range MIN_DOUBLE..MAX_DOUBLE
     *
     * @param number Number as string
     * @return the clamped value
     */
    private Double stringToDouble(String number) {
        // Values whose magnitude is above 1,000,000 are clamped, with the sign taken from a
        // leading "-". For example, "2e7" gives 1000000.0 and "-2e7" gives -1000000.0. Unparsable
        // input throws NumberFormatException.
        double result = Double.parseDouble(number);
        if (Math.abs(result) > MAX_DOUBLE) {
            if (number.startsWith("-")) {
                result = MIN_DOUBLE;
            } else {
                result = MAX_DOUBLE;
            }
        }
        return result;
    }

    private static String[] s_symbolFonts = new String[] {
        "Bookshelf Symbol 7",
        "Marlett",
        "MS Outlook",
        "MS Reference Specialty",
        "Symbol",
        "Webdings",
        "Wingdings",
        "Wingdings 2",
        "Wingdings 3"
    };

    private boolean isSymbolFont(String fontname) {
        // Exact, case-sensitive match against the list.
        return ArrayUtils.contains(s_symbolFonts, fontname);
    }

    /**
     * Only a ParagraphStyleRange whose direct parent is HiddenText counts. Any other element, or
     * one without a parent, is not hidden.
     */
    private boolean isHiddenText(Element element) {
        String name = element.getName();
        if ("ParagraphStyleRange".equals(name)) {
            if (element.getParent() != null) {
                return element.getParent().getName().equals("HiddenText");
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    // Index story
    // ------------------------------------------------------------------------
    private boolean isIndexStory;

    /**
     * A story is treated as an index when every CharacterStyleRange child is Br, Properties,
     * Content that holds only letters, digits, spaces, punctuation or control characters, or a
     * HyperlinkTextSource. It also needs at least one hyperlinked number, and at least half as
     * many as there are paragraphs, using integer division: 5 paragraphs need 2 numbers. A story
     * without paragraphs never qualifies.
     */
    private boolean isIndexStory(Document storyDoc) {

        Element root = storyDoc.getRootElement();

        int paraCount = 0;
        int linkedNumberCount = 0;

        List<Element> paras = root.selectNodes("//ParagraphStyleRange");
        int max = paras.size();
        for (int i = 0; i < max; i++) {
            Element para = paras.get(i);
            paraCount++;
            List<Element> csrs = para.selectNodes("CharacterStyleRange");
            int maxj = csrs.size();
            for (int j = 0; j < maxj; j++) {
                Element csr = csrs.get(j);

                List<Element> children = csr.elements();
                int maxk = children.size();
                for (int k = 0; k < maxk; k++) {
                    Element child = children.get(k);
                    if (child.getName().equals("Br")) {
                        continue;
                    }
                    if (child.getName().equals("Properties")) {
                        continue;
                    }
                    if (child.getName().equals("Content")) {
                        String text = child.getText();
                        for (char ch : text.toCharArray()) {
                            int type = Character.getType(ch);
                            if (Character.isLetterOrDigit(ch)) {
                                continue;
                            }
                            if (Character.isSpaceChar(ch)) {
                                continue;
                            }
                            if (type == Character.START_PUNCTUATION) {
                                continue;
                            }
                            if (type == Character.END_PUNCTUATION) {
                                continue;
                            }
                            if (type == Character.OTHER_PUNCTUATION) {
                                continue;
                            }
                            if (type == Character.CONNECTOR_PUNCTUATION) {
                                continue;
                            }
                            if (type == Character.DASH_PUNCTUATION) {
                                continue;
                            }
                            if (type == Character.CONTROL) {
                                continue;
                            }

                            if (debug) {
                                System.err.println("--> Not an index story because of text `"
                                    + text + "' type=" + type);
                            }
                            return false;
                        }
                        continue;
                    }
                    if (!child.getName().equals("HyperlinkTextSource")) {
                        if (debug) {
                            System.err.println("--> Not index story because of element "
                                + StringUtils.abbreviate(child.asXML(), 100));
                        }
                        return false;
                    }
                    boolean isNumberOrRange = isHyperlinkedNumber(child);
                    if (isNumberOrRange) {
                        linkedNumberCount++;
                    }
                } // children
            }
        }

        return paraCount > 0 && linkedNumberCount > 0 && linkedNumberCount >= paraCount / 2;
    }

    /**
     * Matches the trimmed Content text of the link against the number range pattern. A link
     * without Content is never a number.
     */
    private boolean isHyperlinkedNumber(Element hyperlinkTextSource) {
        Element content = hyperlinkTextSource.element("Content");
        if (content == null) {
            return false;
        }

        String text = content.getTextTrim();
        return s_numberRangePatter.matcher(text).matches();
    }

    private static final Pattern s_numberRangePatter;

    /**
     * Exceptions thrown by the listener are swallowed so that reporting can never stop the filter.
     */
    private void warn(String message) {
        if (warningListener != null) {
            try {
                warningListener.listen(0, 0, message);
            } catch (Throwable e) {
                // eat
            }
        }
    }

    private void speak(String message) {
        if (listener != null) {
            try {
                listener.listen(0, 0, message);
            } catch (Throwable e) {
                // eat
            }
        }
    }

    public boolean isExternalTagBr() {
        return this.isExternalTagBr;
    }

    public void setExternalTagBr(boolean isExternalTagBr) {
        this.isExternalTagBr = isExternalTagBr;
    }

    public void setParaPerPage(int paraPerPage) {
        this.paraPerPage = paraPerPage;
    }
}
