/*
 * Wraps each marked segment of an IDML paragraph in a HyperlinkTextSource carrying a bookmark,
 * deleting the start and end marker characters from the Content text. insertHyperlinks scans
 * Content elements in document order for a start marker and then an end marker, removes both
 * characters and takes the next paraId/segId entry. insertHyperlinkAround then splits the end
 * Content's CharacterStyleRange at the segment end and wraps the CharacterStyleRange elements from
 * start through end. Scanning stops when the entries, the Content elements or an end marker run
 * out, and created links and bookmarks are recorded in globalHyperlinks and globalBookmarks.
 */
package org.brarimex.filters3.idml.v3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.xml.XmlUtils;

public class HyperlinkInserterOld {

    public static final String SEGMENT_START = "\uFFF9";
    public static final String SEGMENT_END = "\uFFFB";

    /**
     * Maps bookmark Name to Self; here both are the same string.
     */
    private LinkedHashMap<String, String> globalBookmarks = new LinkedHashMap<>();
    private LinkedHashMap<String, String> globalHyperlinks = new LinkedHashMap<>();
    /**
     * Never reset, so link ids stay distinct across calls on one instance.
     */
    private int hyperlinkCount = 0;
    /**
     * Starts true, so every call prints the paragraph to standard error.
     */
    private boolean debug = true;

    /**
     * segmentMap is keyed by paraId, so it holds one segment per paragraph id, and its entries are
     * used in insertion order. A failure while wrapping one segment is printed, and the scan
     * continues.
     */
    @SuppressWarnings("unchecked")
    public void insertHyperlinks(Element para, LinkedHashMap<String, String> segmentMap) {

        para.normalize();
        clearHyperlinks(para);

        if (debug) {
            System.err.println("Original para: " + para.asXML());
            System.err.println();
        }

        Iterator<Map.Entry<String, String>> ids = segmentMap.entrySet().iterator();
        Element currentContent = findFirstContent(para);
        if (currentContent == null) {
            //Skip blanks
            return;
        }
        Element startContent = currentContent;
        Element endContent = currentContent;
        String currentContentText = currentContent.getText();
        int startIndex = -1;
        assert startIndex < 0;
        int endIndex = -1;
        // Offset in currentContentText from which the next start marker is sought; it is reset to
        // 0 on each new Content.
        int currentContentPos = 0;

        outerLoop:
        while (currentContent != null && ids.hasNext()) {

            // Traverse the paragraph looking for start and end characters.

            startIndex = currentContentText.indexOf(SEGMENT_START, currentContentPos);
            // No start marker here: move to later Content elements, and if none remain, end the
            // whole scan.
            while (startIndex == -1) {
                currentContent = findNextContent(para, currentContent);
                if (currentContent == null) {
                    break outerLoop;
                }
                currentContentText = currentContent.getText();
                currentContentPos = 0;
                startIndex = currentContentText.indexOf(SEGMENT_START, currentContentPos);
                startContent = currentContent;
            }
            startContent = currentContent;
            // Deletes the start character; the end search then begins at startIndex, which now
            // holds the character that followed it.
            currentContentText = currentContentText.substring(0, startIndex)
                    + currentContentText.substring(startIndex + 1);
            currentContent.setText(currentContentText);

            endContent = currentContent;
            endIndex = currentContentText.indexOf(SEGMENT_END, startIndex);
            // End marker not in the same Content: keep walking; the start character is already
            // gone, so a missing end leaves that segment without a link.
            while (endIndex == -1) {
                currentContent = findNextContent(para, currentContent);
                if (currentContent == null) {
                    break outerLoop;
                }
                currentContentText = currentContent.getText();
                currentContentPos = 0;
                endIndex = currentContentText.indexOf(SEGMENT_END, currentContentPos);
                endContent = currentContent;
            }
            // Deletes the end character, so endIndex now points at the first character after the
            // segment.
            currentContentText = currentContentText.substring(0, endIndex)
                    + currentContentText.substring(endIndex + 1);
            currentContent.setText(currentContentText);
            // Once insertHyperlinkAround cuts this text to its first endIndex characters, a search
            // from endIndex finds nothing here, and the scan moves on to the Content holding the
            // remainder.
            currentContentPos = endIndex;


            Map.Entry<String, String> entry = ids.next();

            String paraId = entry.getKey();
            String segId = entry.getValue();

            // Exceptions, including the different-parent RuntimeException, are printed and skipped
            // so later segments still get links.
            try {
                insertHyperlinkAround(para, startContent, endContent, endIndex, paraId, segId);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            // Re-read because insertHyperlinkAround shortened this Content's text.
            currentContentText = currentContent.getText();

        }

        if (debug) {
            System.err.println();
            System.err.println("Links inserted: " + para.asXML());
            System.err.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            System.err.println();
        }

    }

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
     * Next element sibling of current, ignoring text nodes, or null when current is the last
     * element.
     */
    private Element getNextSibling(Element current) {
        List<Element> elements = current.getParent().elements();
        int index = elements.indexOf(current);
        if (elements.size() > index+1) {
            return elements.get(index+1);
        } else {
            return null; // no further siblings
        }
    }

    /**
     * Example: end Content text 'abXYZ' with endIndex 2 keeps 'ab', and a copy of its
     * CharacterStyleRange with the same Properties receives Content 'XYZ' plus any elements that
     * followed the end Content. Start and end Content must both sit inside CharacterStyleRange
     * elements that share one parent.
     */
    private void insertHyperlinkAround(Element para, Element startContent, Element endContent, int endIndex, String paraId, String segId) {

        if (debug) {
            System.err.println("\nStart Content:");
            System.err.println(startContent.asXML());

            System.err.println("\nEnd Content:");
            System.err.println(endContent.asXML());
        }

        String text = endContent.getText();
        String leftText = text.substring(0, endIndex);  // up to segment end
        String rightText = text.substring(endIndex);    // after segment end

        endContent.setText(leftText);

        // Add rest of content text after the first part
        Element charStyle = endContent.getParent();

        // Expected strucure of "endContent":
        // <CharacterStyleRange>
        //   <Properties/>
        //   <Content>S-ZrbrdGepjITwQ+1z6qu0</Content>
        // </CharacterStyleRange>
        // We want to clone the Properties element if present and clone it to the new part in order to preserve the style.

        while (!charStyle.getName().equals("CharacterStyleRange")) {
            // Climbs to the nearest enclosing CharacterStyleRange; one must exist, otherwise
            // getParent eventually returns null and this fails.
            charStyle = charStyle.getParent();
        }

        if (debug) {
            System.err.println("left = `" + leftText + "'");
            System.err.println("right= `" + rightText + "'");
        }

        // A split is needed only when text or elements follow the segment end inside this range.
        if (StringUtils.isNotEmpty(rightText) || getNextSibling(endContent) != null) {

            // Cloning keeps the range's attributes and Properties, so the text after the segment
            // keeps its style.
            Element newCharStyle = (Element) charStyle.clone();
            Element newCharStyleProperties = newCharStyle.element("Properties");
            if (newCharStyleProperties != null) {
                // Remove elements following the Properties element, which will be <Content> elements
                newCharStyle.content().subList(newCharStyle.indexOf(newCharStyleProperties)+1, newCharStyle.content().size()).clear();
            } else {
                newCharStyle.content().clear();
            }
            if (StringUtils.isNotEmpty(rightText)) {
                newCharStyle.addElement("Content").addText(rightText);
            }

            // Move the siblings following the end content into the new range
            for (Node nextSibling = getNextSibling(endContent); nextSibling != null; nextSibling = getNextSibling(endContent)) {
                // getNextSibling is re-read after each detach, so this moves every following
                // element sibling in order, while text nodes between them stay behind.
                newCharStyle.add(nextSibling.detach());
            }

            Element parent = charStyle.getParent();
            // The new range goes directly after the original, outside the link built below.
            parent.content().add(parent.indexOf(charStyle)+1, newCharStyle);
        }

        if (debug) {
            System.err.println("Hyperlink Para:");
            System.err.println(para.asXML());
        }

        // Note: the Endcontent has been altered, now containing only content before the ending segment-marker char.

        Element startRange = startContent.getParent();
        while (!startRange.getName().equals("CharacterStyleRange")) {
            startRange = startRange.getParent();
        }

        Element endRange = endContent.getParent();
        while (!endRange.getName().equals("CharacterStyleRange")) {
            endRange = endRange.getParent();
        }

        if (debug) {
            System.err.println("\nStart Range:");
            System.err.println(startRange.asXML());

            System.err.println("\nEnd Range:");
            System.err.println(endRange.asXML());
        }

        // A contiguous run can only be cut out when both ranges share a parent; otherwise the
        // marker text has been changed but no link is made.
        if (startRange.getParent() != endRange.getParent()) {
            throw new RuntimeException("<Content> nodes don't have the same parent!!");
        }

        Element rangeParent = startRange.getParent();

        int posFirst = rangeParent.indexOf(startRange);
        int posLast = rangeParent.indexOf(endRange)+1;  // +1 for sublist(); exclusive from end-point

        if (debug) {
            System.err.println("posFirst= " + posFirst);
            System.err.println("posLast = " + posLast);
        }


        // Extract ranges
        List<Node> segmentRanges = new ArrayList<Node>(rangeParent.content().subList(posFirst, posLast));
        // Copied before clearing because subList is a view of the live content list.
        rangeParent.content().subList(posFirst, posLast).clear();

        Element hyperlink = createHyperlink(paraId, segId);
        // The link takes the place of the first range, with the bookmark first inside it and then
        // the ranges in their original order.
        rangeParent.content().add(posFirst, hyperlink);
        hyperlink.add(createBookmark(paraId, segId));
        hyperlink.content().addAll(segmentRanges);


    }

    /**
     * Example: the second link for paraId p and segId s gets Self hts2, Name 'Hyperlink 2' and a
     * destination ending in ID=p+s.
     */
    private Element createHyperlink(String paraId, String segId) {
        hyperlinkCount++;
        String hyperlinkSelf = "hts" + hyperlinkCount;
        String hyperlinkName = "Hyperlink " + hyperlinkCount;
        String hyperlinkDestination = "http://0.0.0.0/?ID=" + paraId + "+" + segId;
        globalHyperlinks.put(hyperlinkSelf, hyperlinkDestination);

        Element hyperlink = DocumentHelper.createElement("HyperlinkTextSource");
        hyperlink.addAttribute("Self", hyperlinkSelf);
        hyperlink.addAttribute("Name", hyperlinkName);
        hyperlink.addAttribute("Hidden", "false");
        hyperlink.addAttribute("AppliedCharacterStyle", "n");

        return hyperlink;
    }

    private Element createBookmark(String paraId, String segmentId) {
        // Self and Name are both 'S-' + paraId + '+' + segmentId, so a repeated pair overwrites
        // its map entry.
        String bookmarkSelf = "S-" + paraId + "+" + segmentId;
        String bookmarkName = bookmarkSelf;
        globalBookmarks.put(bookmarkName, bookmarkSelf);

        Element bookmark = DocumentHelper.createElement("HyperlinkTextDestination");
        bookmark.addAttribute("Self", bookmarkSelf);
        bookmark.addAttribute("Name", bookmarkName);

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
     * Returns the live map, not a copy.
     */
    public LinkedHashMap<String, String> getGlobalBookmarks() {
        return globalBookmarks;
    }

    public LinkedHashMap<String, String> getGlobalHyperlinks() {
        return globalHyperlinks;
    }

}
