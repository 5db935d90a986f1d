/*
 * Wraps marked segments of an IDML paragraph element in HyperlinkTextSource links, or adds
 * HyperlinkTextDestination bookmarks, using the start and end marker characters found in the text
 * of its Content elements. insertHyperlinks runs in two passes. The first splits every Content
 * whose text holds a marker, so that each marker stands alone in its own Content. The second walks
 * the Content elements with a two-state machine and pairs each start marker with the next id from
 * segmentIDs. Created links and bookmarks are recorded in globalHyperlinks and globalBookmarks,
 * hyperlinkCount keeps rising across calls, and callbackUrls, if set before the call, replace the
 * default destination per segment id.
 */
package org.brarimex.filters3.idml.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.brarimex.foundation3.xml.XmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperlinkInserter {

    private static final Logger logger = LoggerFactory.getLogger(HyperlinkInserter.class);

    public static final String SEGMENT_START = "\uFFF9";
    public static final String SEGMENT_END = "\uFFFB";
    /**
     * Holds both marker characters so StringUtils.indexOfAny finds whichever one comes first in a
     * text node.
     */
    public static final String SEGMENT_MARKERS = SEGMENT_START + SEGMENT_END;

    /**
     * Maps bookmark Name to its Self id; a repeated paraId/segId pair overwrites the value but
     * keeps its first insertion position.
     */
    private LinkedHashMap<String, String> globalBookmarks = new LinkedHashMap<>();
    /**
     * Maps hyperlink Self id ("hts" plus counter) to its destination URL, in creation order.
     */
    private LinkedHashMap<String, String> globalHyperlinks = new LinkedHashMap<>();
    /**
     * Maps segment id to destination URL, used by createHyperlink in place of the built default;
     * it must not be null, since containsKey is called on it.
     */
    private Map<String, String> callbackUrls = new HashMap<>();

    /**
     * Never reset, so Self and Name values stay distinct across all paragraphs handled by one
     * instance.
     */
    private int hyperlinkCount = 0;
    /**
     * Copied from each insertHyperlinks call so the helper methods can read it.
     */
    private boolean generateBookmarks;
    private boolean debug = false;

    /**
     * Each inner list of segmentIDs is read as a paragraph id followed by its segment ids. Every
     * start marker consumes the next segment id and moves to the next list when the current one is
     * exhausted, so fewer ids than start markers ends in NoSuchElementException from
     * Iterator.next. With bookmarks off, existing HyperlinkTextSource elements are handled first.
     */
    @SuppressWarnings("unchecked")
    public void insertHyperlinks(Element para, List<List<String>> segmentIDs, boolean generateBookmarks) {

        this.generateBookmarks = generateBookmarks;

        // Merges adjacent Text nodes so each Content's text is scanned as one string in the split
        // pass.
        para.normalize();
        if (!generateBookmarks) {
            clearHyperlinks(para);
        }

        if (debug) {
            System.err.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            System.err.println("Original para: " + para.asXML());
            System.err.println();
        }

        if (CollectionUtils.isEmpty(segmentIDs)) {
            if (debug) {
                System.err.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                System.err.println("Original para: " + para.asXML());
                System.err.println();
                System.err.println("No text to extract and no segment markers inserted.");
            }
            return;
        }

        Element currentContent = findFirstContent(para);
        if (currentContent == null) {
            //Skip blanks
            return;
        }
        int currentContentPos = 0;

        // Phase-two states: outside any segment, or inside a segment whose end marker was not
        // found among the start marker's sibling Content elements.
        final int STATE_IN_WS = 0;
        final int STATE_IN_SEGMENT = 1;
        int state = STATE_IN_WS;

        // Fragment the markers into new Text nodes

        nodesLoop:
        while (currentContent != null) {
            // Only the first Text child holding a marker is split per visit; the loop then
            // restarts on the Content holding the remainder, so a Content with three markers is
            // visited until none is left.
            List<Node> content = currentContent.content();
            for (int i = 0; i < content.size(); i++) {
                Node node = content.get(i);
                if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                    //Do nothing, skip this node
                } else if (node.getNodeType() == Node.TEXT_NODE) {
                    // The node has some content, let's split it.
                    Text textNode = (Text) node;
                    String currentContentText = textNode.getText();
                    int index = StringUtils.indexOfAny(currentContentText, SEGMENT_MARKERS);

                    if (index != -1) {
                        // We found the next marker

                        String left = currentContentText.substring(currentContentPos, index);
                        // currentContentPos stays 0, so left is all text before the marker; for
                        // example 'ab' + START + 'cd' gives left 'ab', marker START and right
                        // 'cd'.
                        String right = currentContentText.substring(index + 1);
                        String marker = currentContentText.substring(index, index + 1);

                        // Afterwards currentContent keeps only left, or loses this Text node, and
                        // the marker and the remainder follow as new Content siblings.
                        splitContent(currentContent, textNode, left, right, marker);

                        Element temp = currentContent;
                        // The first step lands on the new marker Content and the second on the
                        // Content holding right, which is rescanned; if nothing was moved into a
                        // remainder, it lands on the next original Content instead.
                        currentContent = findNextContent(para, currentContent);
                        currentContent = findNextContent(para, currentContent);  // forward by 1 more, to skip next content
                        // The emptied original is detached only after the next position was found,
                        // because findNextContent needs temp still attached.
                        if (!temp.hasContent()) {
                            // Don't care about error checking result. If we remove an element
                            // with no parent, there's a problem.
                            temp.detach();
                        }
                        continue nodesLoop;
                    }
                }
            }
            // No Text child of this Content holds a marker: move on in document order.
            currentContent = findNextContent(para, currentContent);
        }

        if (debug) {
            System.err.println("");
            System.err.println("Split para: " + para.asXML());
            System.err.println();
            System.err.println("Segment IDs: " + segmentIDs);
            System.err.println();
        }

        // Now we should have a paragraph with a lot of new <Content> nodes, each containing one
        // of the segment markers \uFFF9 or \uFFFB.

        currentContent = findFirstContent(para);
        Iterator<List<String>> paraIdIt = segmentIDs.iterator();
        List<String> paraIds = paraIdIt.next();
        Iterator<String> segIdIt = paraIds.iterator();
        String paraId = segIdIt.next();
        String segId = null;
        // Numbers the links one segment is cut into: 1 for the range after the start marker, then
        // 2, 3 and so on for each later Content up to the end marker.
        int segmentPiece = 1;

        while (currentContent != null) {

            String currentContentText = currentContent.getText();
            switch (state) {
                case STATE_IN_WS:
                    // Go into segment mode.
                    if (currentContentText.equals(SEGMENT_START)) {
                        // Found a segment to link.

                        Element startMarker = currentContent;
                        // Only Content siblings in the start marker's own parent are searched, so
                        // an end marker in another parent yields null.
                        Element endMarker = findClosingContentSibling(startMarker);
                        if (endMarker == null) {
                            // The opening marker, and thus the segment, extends to the end of the paragraph
                            List<Element> allContents = currentContent.getParent().elements("Content");
                            // Carries on after the last Content of this parent, where the spanning
                            // segment continues.
                            currentContent = findNextContent(para, allContents.get(allContents.size() - 1));
                        } else {
                            // The next position is fixed before the markers are detached and the
                            // text between them is moved, since both change the tree that
                            // findNextContent walks.
                            currentContent = findNextContent(para, endMarker);
                        }

                        // The current list has no segment ids left: take the next list, whose
                        // first element becomes the new paraId.
                        if (!segIdIt.hasNext()) {
                            paraIds = paraIdIt.next();
                            segIdIt = paraIds.iterator();
                            paraId = segIdIt.next();
                        }
                        segId = segIdIt.next();
                        segmentPiece = 1;
                        if (generateBookmarks) {
                            // Bookmark mode adds a destination before the first Content after the
                            // start marker and leaves the text unwrapped.
                            insertBookmark(startMarker, endMarker, paraId, segId);
                        } else {
                            // Passes piece 1 and leaves segmentPiece at 2 for later Content
                            // elements of the same segment.
                            insertHyperlink(startMarker, endMarker, paraId, segId, segmentPiece++);
                        }
                        startMarker.detach();
                        if (endMarker != null) {
                            endMarker.detach();
                        }
                        if (endMarker == null) {
                            // Segment continues past this range, link the following contents up to the end marker
                            state = STATE_IN_SEGMENT;
                        }
                        // Skips the shared advance at the loop end because currentContent already
                        // points past this segment.
                        continue;
                    }
                    break;
                case STATE_IN_SEGMENT:
                    // Wait until next segment end marker
                    if (currentContentText.equals(SEGMENT_END)) {
                        Element temp = currentContent;
                        currentContent = findNextContent(para, currentContent);
                        // Detached only after the next Content was found from it.
                        temp.detach();
                        state = STATE_IN_WS; // whites-space between segments
                        continue;
                    } else {
                        if (!generateBookmarks) {
                            // The range move covered only the start marker's parent, so each later
                            // Content of the segment gets its own link.
                            insertHyperlink(currentContent, paraId, segId, segmentPiece++);
                        }
                    }
                    break;
            }
            currentContent = findNextContent(para, currentContent);
        }

        if (debug) {
            System.err.println("Linked para: " + para.asXML());
            System.err.println();
        }

    }

    /**
     * Returns the first later Content sibling whose whole text equals SEGMENT_END, or null; after
     * the split pass, markers stand alone, so an exact match is enough.
     */
    private Element findClosingContentSibling(Element element) {
        List<Element> contents = element.getParent().elements("Content");
        int index = contents.indexOf(element) + 1;
        int max = contents.size();
        for (int i = index; i < max; i++) {
            Element content = contents.get(i);
            if (content.getText().equals(SEGMENT_END))
                return content;
        }
        return null;
    }

    /**
     * Depth-first pre-order search: returns element itself when it is a Content, else the first
     * Content among its descendants, else null; it never looks inside a Content.
     */
    private Element findFirstContent(Element element) {

        if (element.getName().equals("Content")) return element;

        List<Element> children = element.elements();
        int max = children.size();
        for (int i = 0; i < max; i++) {
            Element content = findFirstContent(children.get(i));
            if (content != null) return content;
        }
        return null;
    }

    /**
     * Returns the next Content after current in document order, outside current's own subtree,
     * climbing one parent at a time, and null once para is reached; current must be attached below
     * para, or getParent yields null and the call fails.
     */
    private Element findNextContent(Element para, Element current) {
        if (current == para) {
            return null;
        }

        Element parent = current.getParent();
        List<Element> parentElements = parent.elements();
        int pos = parentElements.indexOf(current);
        int max = parentElements.size();
        for (int i = pos + 1; i < max; i++) {
            Element content = findFirstContent(parentElements.get(i));
            if (content != null) return content;
        }
        return findNextContent(para, parent);
    }

    /**
     * Inserts the bookmark just before the first Content that follows startMarker within
     * startMarker's parent; if none follows there, nothing is inserted.
     */
    private void insertBookmark(Element startMarker, Element endMarker, String paraId, String segId) {

        Element nextContent = findNextContent(startMarker.getParent(), startMarker);
        if (nextContent != null) {
            int index = nextContent.getParent().indexOf(nextContent);
            nextContent.getParent().content().add(index, createBookmark(paraId, segId));
        }

    }

    /**
     * Moves every node between startMarker and endMarker, or up to the end of the parent when
     * endMarker is null, into a new HyperlinkTextSource placed right after startMarker.
     */
    private void insertHyperlink(Element startMarker, Element endMarker, String paraId,
                                 String segId, int piece) {
        Element parent = startMarker.getParent();
        int startIndex = parent.indexOf(startMarker);
        List<Node> newContent;
        if (endMarker == null) {
            // Copied before clearing because subList is a view of the live content list.
            newContent = new ArrayList<>(parent.content().subList(startIndex + 1, parent.content().size()));
            parent.content().subList(startIndex + 1, parent.content().size()).clear();
        } else {
            newContent = new ArrayList<>(parent.content().subList(startIndex + 1, parent.indexOf(endMarker)));
            parent.content().subList(startIndex + 1, parent.indexOf(endMarker)).clear();
        }
        Element hyperlink = createHyperlink(paraId, segId, piece);
        hyperlink.content().addAll(newContent);
        if (piece == 1 && generateBookmarks) {
            hyperlink.content().add(0, createBookmark(paraId, segId));
        }
        if (!hyperlink.hasContent()) {
            // A range with nothing in it gets a middle-dot Content so the link still carries text.
            hyperlink.addElement("Content").setText("\u00b7");
        }
        parent.content().add(startIndex + 1, hyperlink);
        if (!hyperlink.hasContent()) {
            System.err.println("@@@ empty hyperlink");
            System.err.println(parent.asXML());
        }
        if (debug)
            System.err.println("Created range link " + paraId + "+" + segId + "+" + piece);
    }

    /**
     * Wraps one Content in a link in place. A Content whose first child is a Text of a single
     * space or empty text is left alone. If the first child is not a Text, the cast fails, the
     * exception is swallowed and the element is wrapped anyway. A Content with no children is
     * wrapped too.
     */
    private void insertHyperlink(Element element, String paraId, String segId, int piece) {
        try {
            Optional<Node> firstElement = element.content().stream().findFirst();
            if (firstElement.isPresent()) {
                String text = ((Text) firstElement.get()).getText();
                if (text.equals(" ") || text.isEmpty())
                    return;
            }
        } catch (Exception e) {
            if (debug)
                logger.debug("Element with Id: " + paraId + " contains non Text content");
        }
        Element parent = element.getParent();

        // The position is taken before element is moved into the wrapper, which then replaces it
        // at that same index.
        int index = parent.indexOf(element);

        Element hyperlink = createHyperlink(paraId, segId, piece);
        hyperlink.content().add(element);
        if (piece == 1 && generateBookmarks) {
            hyperlink.content().add(0, createBookmark(paraId, segId));
        }

        parent.content().set(index, hyperlink);

        if (debug)
            System.err.println("Created element link " + paraId + "+" + segId + "+" + piece);
    }

    /**
     * Example: Content['ab' + START + 'cd', X] becomes Content['ab'], Content[START],
     * Content['cd', X], with the marker Content at index+1 and the remainder at index+2 in the
     * parent.
     */
    private void splitContent(Element currentContent, Node textNode, String left, String right, String marker) {
        Element parent = currentContent.getParent();
        int index = parent.indexOf(currentContent);

        // Insert the marker as a new Content element

        Element markerElement = DocumentHelper.createElement("Content")
                .addText(marker);
        parent.content().add(index + 1, markerElement);

        // Create a new "Content" element and move all following children into it

        Element nextContent = DocumentHelper.createElement("Content");
        if (StringUtils.isNotEmpty(right)) {
            nextContent.addText(right);
        }

        int textIndex = currentContent.indexOf(textNode) + 1;

        // Retrieve all following nodes and add them to the new <Content> element

        List<Node> content = new ArrayList<>(currentContent.content());
        int max = content.size();
        for (int i = textIndex; i < max; i++) {
            nextContent.add(content.get(i).detach());
        }

        // A remainder Content is added only when right is non-empty or nodes followed the Text
        // node.
        if (nextContent.hasContent()) {
            parent.content().add(index + 2, nextContent);
        }

        // Remove the original Text node if nothing is left of it, otherwise keep only the left part

        if (StringUtils.isEmpty(left)) {
            textNode.detach();
        } else {
            textNode.setText(left);
        }

    }

    /**
     * Example: the fifth link with paraId p, segId s and piece 2, with no callback entry for s,
     * gets Self hts5, Name Hyperlink5 and a default destination ending in ID=p+s+2.
     */
    private Element createHyperlink(String paraId, String segId, int piece) {
        hyperlinkCount++;
        String hyperlinkSelf = "hts" + hyperlinkCount;
        String hyperlinkName = "Hyperlink" + hyperlinkCount;
        String hyperlinkDestination = (callbackUrls.containsKey(segId)) ? callbackUrls.get(segId)
                : "http://0.0.0.0/?ID=" + paraId + "+" + segId + "+" + piece;
        globalHyperlinks.put(hyperlinkSelf, hyperlinkDestination);

        Element hyperlink = DocumentHelper.createElement("HyperlinkTextSource");
        hyperlink.addAttribute("Self", hyperlinkSelf);
        hyperlink.addAttribute("Name", hyperlinkName);
        hyperlink.addAttribute("Hidden", "false");
        hyperlink.addAttribute("AppliedCharacterStyle", "n");

        return hyperlink;
    }

    /**
     * Ids depend only on paraId and segId, so repeated calls for one segment produce the same Self
     * value.
     */
    private Element createBookmark(String paraId, String segId) {
        String bookmarkSelf = "HyperlinkTextDestination/S+" + paraId + "+" + segId;
        String bookmarkName = "S+" + paraId + "+" + segId;
        globalBookmarks.put(bookmarkName, bookmarkSelf);

        Element bookmark = DocumentHelper.createElement("HyperlinkTextDestination");
        bookmark.addAttribute("Self", bookmarkSelf);
        bookmark.addAttribute("Name", bookmarkName);
        bookmark.addAttribute("Hidden", "true");
        bookmark.addAttribute("DestinationUniqueKey", "1");

        return bookmark;
    }

    private void clearHyperlinks(Element para) {
        // Collects every HyperlinkTextSource at any depth below para into a list before any of
        // them is processed.
        List<Element> links = (List<Element>) (List<?>) para.selectNodes(".//HyperlinkTextSource");
        int max = links.size();
        for (int i = 0; i < max; i++) {
            XmlUtils.removeElementPullupContent(links.get(i));
        }
    }

    /**
     * Returns the live map, not a copy; it grows with every call on this instance.
     */
    public LinkedHashMap<String, String> getGlobalBookmarks() {
        return globalBookmarks;
    }

    public LinkedHashMap<String, String> getGlobalHyperlinks() {
        return globalHyperlinks;
    }

    public Map<String, String> getCallbackUrls() {
        return callbackUrls;
    }

    /**
     * Kept by reference; later changes to the passed map affect the destinations built.
     */
    public void setCallbackUrls(Map<String, String> callbackUrls) {
        this.callbackUrls = callbackUrls;
    }

}
