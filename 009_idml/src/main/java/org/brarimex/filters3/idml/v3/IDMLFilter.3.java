package org.brarimex.filters3.idml.v3;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.configuration.SystemConfigurable;

public abstract class IDMLFilter extends SystemConfigurable implements
        Configurable {

    private Locale _targetLocale;

    ExtractionSupport extractionSupport;

    private List<IDMLTag> translatableList =
            new ArrayList<IDMLTag>();

    private List<IDMLTag> translatablePrefixList =
            new ArrayList<IDMLTag>();

    private List<IDMLTag> translatableSuffixList =
            new ArrayList<IDMLTag>();

    private boolean isExtractHiddenLayers =
            false;

    private boolean isExtractLockedLayers =
            true;

    private boolean isExtractMasterSpreads =
            true;

    private boolean isExtractHiddenText =
            false;

    private List<String> extractableHiddenLayers;

    private int ridCount =
            0;

    private int objectCount =
            0;

    private boolean firstParagraphInStory;

    List<String> gatherVisibleStories(List<String> filenames) {
        List<String> hiddenLayerList = new ArrayList<String>();
        List<String> lockedLayerList = new ArrayList<String>();
        List<String> hiddenStoryList = new ArrayList<String>();
        List<String> invisibleStoryList = new ArrayList<String>();
        List<String> lockedStoryList = new ArrayList<String>();
        List<String> tocStoryList = new ArrayList<String>();
        List<String> masterStories = new ArrayList<String>();
        TreeMap<Double, List<String>> orderedSpreadList = new TreeMap<Double, List<String>>();
        Document designmapDoc = readDesignmapDocument();

        this.collectIndexStories(designmapDoc);

        // When hidden layers are to be extracted, only a non-empty extractableHiddenLayers list
        // causes collection; an empty or null list extracts every hidden layer. Otherwise all
        // hidden layers are collected with the list passed along.
        if (this.isExtractHiddenLayers) {
            if (!CollectionUtils.isEmpty(extractableHiddenLayers)) {
                collectHiddenLayers(designmapDoc, hiddenLayerList, this.extractableHiddenLayers);
            }
        } else {
            collectHiddenLayers(designmapDoc, hiddenLayerList, this.extractableHiddenLayers);
        }

        if (!this.isExtractLockedLayers) {
            collectLockedLayers(designmapDoc, lockedLayerList);
        }

        int max = filenames.size();
        for (int index = 0; index < max; index++) {
            String filename = filenames.get(index);
            if (filename.startsWith("Spreads/Spread_") || filename.startsWith("MasterSpreads/MasterSpread_")) {
                Document spreadDoc = readDocument(filename);

                // Each helper appends to and returns the list it is given, so results build up
                // across all spread files.
                invisibleStoryList = getInvisibleStoriesPerSpreadDocument(spreadDoc, invisibleStoryList);
                hiddenStoryList = getHiddenStoryPerSpreadDocument(spreadDoc, hiddenStoryList, hiddenLayerList);
                // Locked layers go through the same frame-by-layer lookup as hidden ones, so
                // stories on locked layers are excluded the same way.
                lockedStoryList = getHiddenStoryPerSpreadDocument(spreadDoc, lockedStoryList, lockedLayerList);
                orderedSpreadList = getStoryListPerSpreadDocument(spreadDoc, orderedSpreadList);

                // Master spread stories are still placed in orderedSpreadList above and are only
                // dropped by the removal at the end.
                if (filename.startsWith("MasterSpreads/MasterSpread_") && !this.isExtractMasterSpreads) {
                    masterStories = getMasterStoryListPerSpreadDocument(spreadDoc, masterStories);
                }
            } else if (filename.startsWith("Stories/Story_")) {
                Document storyDoc = readDocument(filename);
                collectTOCStories(storyDoc, tocStoryList);
            }
        }

        List<String> orderedStoryList = getOrderedStoryList(designmapDoc, orderedSpreadList);
        // Removals run after ordering so the order of the remaining stories is kept.
        // ListUtils.removeAll returns a new list, so each result must be reassigned.
        orderedStoryList = ListUtils.removeAll(orderedStoryList, invisibleStoryList);
        orderedStoryList = ListUtils.removeAll(orderedStoryList, hiddenStoryList);
        orderedStoryList = ListUtils.removeAll(orderedStoryList, lockedStoryList);
        orderedStoryList = ListUtils.removeAll(orderedStoryList, tocStoryList);
        orderedStoryList = ListUtils.removeAll(orderedStoryList, masterStories);

        // Stories referenced from inside the kept stories are added after filtering, so a
        // referenced story can come back even if it was removed above.
        return addReferencedStory(orderedStoryList);
    }

    private List<String> getOrderedStoryList(Document designmapDoc, TreeMap<Double, List<String>> orderedSpreadList) {
        List<String> orderedStoryList = new ArrayList<String>();
        String story = null;

        // Spreads are visited in ascending order of their y translation, giving document order for
        // spreads laid out vertically.
        for (Double key : orderedSpreadList.keySet()) {
            List<String> spreadStories = orderedSpreadList.get(key);
            if (spreadStories != null) {
                int spreadStoryLen = spreadStories.size();
                for (int i = 0; i < spreadStoryLen; i++) {
                    story = spreadStories.get(i);
                    if (!orderedStoryList.contains(story)) {
                        orderedStoryList.add(story);
                    }
                }
            }
        }

        // Stories that appear on no ordered spread are appended in designmap order, so every
        // listed story is included once. The story id is the src path without its "Stories/Story_"
        // prefix and ".xml" suffix.
        List<Attribute> srcAttrList = designmapDoc.selectNodes("/Document/idPkg:Story/@src");
        for (Attribute srcAttr : srcAttrList) {
            story = srcAttr.getValue().replace("Stories/Story_", "").replace(".xml", "");
            if (!orderedStoryList.contains(story)) {
                orderedStoryList.add(story);
            }
        }

        return orderedStoryList;
    }

    private List<String> addReferencedStory(List<String> orderedStoryList) {
        if (CollectionUtils.isEmpty(orderedStoryList)) {
            return orderedStoryList;
        }

        // A LinkedHashSet keeps first-seen order and drops duplicates. Each referenced story is
        // placed right after the story that contains it.
        LinkedHashSet<String> refStoryList = new LinkedHashSet<String>();
        int max = orderedStoryList.size();
        for (int i = 0; i < max; i++) {
            String story = orderedStoryList.get(i);
            refStoryList.add(story);

            String storyFilename = "Stories/Story_" + story + ".xml";
            // Ids with no matching story file are still returned; only their inner frames are
            // skipped.
            if (fileExists(storyFilename)) {
                Document storyDoc = readDocument(storyFilename);
                @SuppressWarnings("unchecked")
                List<Attribute> innerStories = storyDoc.selectNodes("//TextFrame/@ParentStory");
                for (Attribute innerStory : innerStories) {
                    refStoryList.add(innerStory.getValue());
                }
            }
        }
        return new ArrayList<>(refStoryList);
    }

    private TreeMap<Double, List<String>> getStoryListPerSpreadDocument(Document spreadDoc, TreeMap<Double, List<String>> orderedSpreadList) {
        List<Element> spreadList = spreadDoc.getRootElement().elements("Spread");
        if (spreadList.size() == 0) {
            return orderedSpreadList;
        }

        Element spreadItem = spreadList.get(0);
        Double spreadYCoord = null;
        double yCoord;
        double xCoord;
        Attribute itemTransform = spreadItem.attribute("ItemTransform");
        // Only a six-number ItemTransform is used; index 5 is its y translation. Spreads without
        // one are still laid out but never added to orderedSpreadList, so their stories come only
        // from the designmap pass.
        if (itemTransform != null && itemTransform.getValue().split(" ").length == 6) {
            spreadYCoord = stringToDouble(itemTransform.getValue().split(" ")[5]);
        }

        class PageContainer {
            double xLeft;
            TreeMap<Double, TreeMap<Double, Element>> yOrderedFrames;

            PageContainer() {
                xLeft = 0.0;
                yOrderedFrames = new TreeMap<Double, TreeMap<Double, Element>>();
            }
        }

        List<PageContainer> pageList = new LinkedList<PageContainer>();
        List<Element> pageItems = spreadItem.elements("Page");
        itemTransform = null;
        for (Element page : pageItems) {
            itemTransform = page.attribute("ItemTransform");
            if (itemTransform != null && itemTransform.getValue().split(" ").length == 6) {
                PageContainer pageContainer = new PageContainer();
                // Index 4 of a six-number ItemTransform is the x translation, taken as the page's
                // left edge.
                pageContainer.xLeft = stringToDouble(itemTransform.getValue().split(" ")[4]);
                pageList.add(pageContainer);
            }
        }

        // no page transforms on a two-page spread: place the pages around the binding location
        if (pageList.size() == 0 && pageItems.size() == 2 && spreadItem.attribute("BindingLocation") != null) {
            // The two pages get left edges one unit apart at the binding location, so a frame left
            // of the binding falls on the first page and the rest on the second.
            double bindingLocation = stringToDouble(spreadItem.attributeValue("BindingLocation"));
            PageContainer pageContainer = new PageContainer();
            pageContainer.xLeft = bindingLocation;
            pageList.add(pageContainer);
            pageContainer = new PageContainer();
            pageContainer.xLeft = bindingLocation + 1.0;
            pageList.add(pageContainer);
        }

        // With no page positions at all, a single page at x 0 collects every frame, so frames are
        // never dropped.
        if (pageList.size() == 0) {
            pageList.add(new PageContainer());
        }

        // A frame with no Visible attribute counts as visible.
        List<Element> textFrameList = spreadItem.selectNodes(".//TextFrame[not(@Visible) or @Visible='true']");
        TreeMap<Double, Element> xOrderedFrames = null;
        itemTransform = null;
        Element yParent = null;
        for (Element textFrame : textFrameList) {
            yCoord = 0.0;
            xCoord = 0.0;
            itemTransform = textFrame.attribute("ItemTransform");
            if (itemTransform != null && itemTransform.getValue().split(" ").length == 6) {
                yCoord += stringToDouble(itemTransform.getValue().split(" ")[5]);
                xCoord += stringToDouble(itemTransform.getValue().split(" ")[4]);
            }
            // Sums the translations of every enclosing element up to the Spread, so nested frames
            // such as those in groups get their position in spread coordinates. Assumes each
            // TextFrame has a Spread ancestor; without one getParent eventually returns null and
            // this throws.
            for (yParent = textFrame.getParent(); !yParent.getName().equals("Spread"); yParent =
                    yParent.getParent()) {
                itemTransform = yParent.attribute("ItemTransform");
                if (itemTransform != null && itemTransform.getValue().split(" ").length == 6) {
                    yCoord += stringToDouble(itemTransform.getValue().split(" ")[5]);
                    xCoord += stringToDouble(itemTransform.getValue().split(" ")[4]);
                }
            }
            // Adds the first path point's anchor, so the key is the frame's starting corner rather
            // than only its transform origin.
            Element startCorner = (Element) textFrame.selectSingleNode("./Properties/PathGeometry/GeometryPathType/PathPointArray/PathPointType");
            if (startCorner != null) {
                String xyPair = startCorner.attributeValue("Anchor");
                if ((xyPair != null) && (xyPair.split(" ").length == 2)) {
                    yCoord += stringToDouble(xyPair.split(" ")[1]);
                    xCoord += stringToDouble(xyPair.split(" ")[0]);
                }
            }
            // the frame belongs to the last page whose left edge is not right of it
            PageContainer previousPage = null;
            // Walks one index past the last page; reaching that extra index means no page starts
            // right of the frame, so it goes on the last page. If the frame is left of the first
            // page, previousPage is still null and the frame goes on the first page.
            for (int i = 0; i <= pageList.size(); i++) {
                if (i == pageList.size() || xCoord < pageList.get(i).xLeft) {
                    if (previousPage == null) {
                        previousPage = pageList.get(i);
                    }
                    if (previousPage.yOrderedFrames.containsKey(yCoord)) {
                        xOrderedFrames = previousPage.yOrderedFrames.get(yCoord);
                    } else {
                        xOrderedFrames = new TreeMap<Double, Element>();
                    }
                    // Two frames with the same page, y and x would overwrite each other in the
                    // map, so x is nudged by 0.0001 until the key is free. For example a second
                    // frame at x 10.0 is stored at 10.0001 and still sorts right after the first.
                    while (xOrderedFrames.containsKey(xCoord)) {
                        xCoord += 0.0001;
                    }
                    xOrderedFrames.put(xCoord, textFrame);
                    previousPage.yOrderedFrames.put(yCoord, xOrderedFrames);
                    break;
                }
                previousPage = pageList.get(i);
            }
        }

        // Story order inside a spread is page by page, then top to bottom, then left to right, as
        // the TreeMaps sort ascending. A story with frames in several places appears more than
        // once here; getOrderedStoryList removes the repeats.
        List<String> spreadStoryList = new ArrayList<String>();
        for (PageContainer page : pageList) {
            for (Double yCoord1 : page.yOrderedFrames.keySet()) {
                xOrderedFrames = page.yOrderedFrames.get(yCoord1);
                for (Double xCoord2 : xOrderedFrames.keySet()) {
                    // Assumes every TextFrame carries ParentStory; a frame without it throws here.
                    String storyId = xOrderedFrames.get(xCoord2).attribute("ParentStory").getValue();
                    spreadStoryList.add(storyId);
                }
            }
        }

        if (spreadYCoord != null) {
            orderedSpreadList.put(spreadYCoord, spreadStoryList);
        }
        return orderedSpreadList;
    }

    /**
     * Layer ids are inserted straight into the XPath, so an id containing a single quote breaks
     * the query. Stories are collected from frames on the layer and from frames inside groups on
     * the layer, and duplicates are kept.
     */
    private List<String> getHiddenStoryPerSpreadDocument(Document spreadDoc, List<String> hiddenStories, List<String> hiddenLayers) {
        if (CollectionUtils.isEmpty(hiddenLayers)) {
            return hiddenStories;
        }

        int max = hiddenLayers.size();
        for (int i = 0; i < max; i++) {
            String layerID = hiddenLayers.get(i);
            @SuppressWarnings("unchecked")
            List<Attribute> hiddenStoryList = spreadDoc.selectNodes("//TextFrame[@ItemLayer='" + layerID + "']/@ParentStory");
            for (Attribute hiddenStory : hiddenStoryList) {
                hiddenStories.add(hiddenStory.getValue());
            }

            @SuppressWarnings("unchecked")
            List<Attribute> hiddenGroupStoryList = spreadDoc.selectNodes("//Group[@ItemLayer='" + layerID + "']//TextFrame/@ParentStory");
            for (Attribute hiddenStory : hiddenGroupStoryList) {
                hiddenStories.add(hiddenStory.getValue());
            }
        }

        return hiddenStories;
    }

    private List<String> getMasterStoryListPerSpreadDocument(Document spreadDoc, List<String> hiddenStories) {

        @SuppressWarnings("unchecked")
        List<Attribute> hiddenStoryList = spreadDoc.selectNodes("//TextFrame/@ParentStory");
        for (Attribute hiddenStory : hiddenStoryList) {
            hiddenStories.add(hiddenStory.getValue());
        }
        return hiddenStories;
    }

    /**
     * A story is invisible only if none of its frames in this spread file is marked
     * Visible='true'. It is added once per hidden frame, so repeats are possible.
     */
    private List<String> getInvisibleStoriesPerSpreadDocument(Document spreadDoc, List<String> stories) {
        @SuppressWarnings("unchecked")
        List<Attribute> invisibleStoryList = spreadDoc.selectNodes("//TextFrame[@Visible='false']/@ParentStory");
        for (Attribute hiddenStory : invisibleStoryList) {
            Node visibleFrame = spreadDoc.selectSingleNode("//TextFrame[@Visible='true' and @ParentStory='" + hiddenStory.getValue() + "']");
            if (visibleFrame == null) {
                stories.add(hiddenStory.getValue());
            }
        }

        return stories;
    }

    /**
     * translatableList gets a new list instead of being cleared, so a list handed out for the
     * previous paragraph is left as it was.
     */
    private void initParagraph() {
        this.translatableList = new ArrayList<IDMLTag>();
        this.translatablePrefixList.clear();
        this.translatableSuffixList.clear();
        this.ridCount = 0;
        this.objectCount = 0;
    }

    List<Element> visitStory(Document storyDoc) {
        ArrayList<Element> paraRanges = new ArrayList<Element>();

        // Tracked changes are accepted before paragraphs are collected, so the collected elements
        // reflect the accepted text.
        acceptTrackedChanges(storyDoc.getRootElement());

        collectParagraphs(storyDoc.getRootElement(), paraRanges);

        removeKerningAndSimplify(paraRanges);

        return paraRanges;
    }

    private void visitParas(List<Element> paraRanges) {
        Element para;
        firstParagraphInStory = true;
        int max = paraRanges.size();
        for (int i = 0; i < max; i++) {
            para = (Element) paraRanges.get(i);

            if (!isExtractHiddenText && isHiddenText(para)) {
                continue;
            }

            visitParagraph(para);

            handleParagraph(para);
        }
    }

    /**
     * Depth-first and in document order. Nested ParagraphStyleRange elements are collected as well
     * as their ancestors, so an inner range can be visited twice.
     */
    private void collectParagraphs(Element root, ArrayList<Element> result) {
        List<Element> children = root.elements();
        Element child;
        int max = children.size();
        for (int i = 0; i < max; i++) {
            child = children.get(i);
            if (child.getName().equals("ParagraphStyleRange")) {
                result.add(child);
            }
            collectParagraphs(child, result);
        }
    }

    /**
     * Only CharacterStyleRange elements without their own AppliedLanguage are changed, and only
     * for a Turkish target. This changes the document in place.
     */
    private Element setAppliedLanguageForTurkishTargetLocale(Element e) {
        if (e.attribute("AppliedLanguage") == null && e.getName().equals("CharacterStyleRange") && _targetLocale != null && _targetLocale.isTurkish()) {
            e.addAttribute("AppliedLanguage", "$ID/Turkish");
        }
        return e;
    }

    private void visitParagraph(Element para) {
        Element child;
        initParagraph();
        List<Element> content = para.elements();
        int max = content.size();
        for (int i = 0; i < max; i++) {
            child = setAppliedLanguageForTurkishTargetLocale(content.get(i));
            // Only a leading Properties element becomes the paragraph prefix; later Properties
            // elements stay inline.
            if (i == 0 && child.getName().equals("Properties")) {
                this.translatablePrefixList.add(new IDMLTag(child, 0));
            } else {
                visitParagraphContent(child);
            }
        }
    }

    private void visitParagraphContent(Element element) {
        if (isInlineObject(element)) {
            // Inline objects are numbered from 1 within each paragraph, separately from the rid
            // numbers of paired tags.
            translatableList.add(new IDMLTag(element, ++this.objectCount));
        } else if (!element.hasContent()) {
            translatableList.add(new IDMLTag(element, 0));
        } else if (element.getName().equals("Properties")) {
            translatableList.add(new IDMLTag(element, 0));
        } else {
            // The open and close tags share one rid so they can be matched; rids restart at 1 in
            // each paragraph.
            int rid = ++this.ridCount;
            translatableList.add(new IDMLTag(element, true, rid));
            visitParagraphContent(element.content());
            translatableList.add(new IDMLTag(element, false, rid));
        }
    }

    private void visitParagraphContent(List<Node> content) {
        Element element;
        Node node;
        int max = content.size();
        for (int i = 0; i < max; i++) {
            node = content.get(i);
            // Text nodes outside Content elements are skipped and never extracted.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            element = (Element) node;
            if (isInlineObject(element)) {
                translatableList.add(new IDMLTag(element, ++this.objectCount));
            } else if (element.getName().equals("Properties")) {
                translatableList.add(new IDMLTag(element, 0));
            } else if (element.getName().equals("Content")) {
                translatableList.add(new IDMLTag(element.content()));
            } else if (element.getName().equals("Br")) {
                translatableList.add(new IDMLTag(element, 0));
            } else if (element.hasContent()) {
                int rid = ++this.ridCount;
                translatableList.add(new IDMLTag(element, true, rid));
                visitParagraphContent(element.content());
                translatableList.add(new IDMLTag(element, false, rid));
            } else {
                translatableList.add(new IDMLTag(element, 0));
            }

        }
    }

    private void visitBookmarks(List<Element> bookmarks) {
        Element bookmark;
        int max = bookmarks.size();
        for (int i = 0; i < max; i++) {
            bookmark = bookmarks.get(i);
            visitBookmark(bookmark);
        }
    }

    private void visitBookmark(Element bookmark) {
        String name = bookmark.attributeValue("Name");
        processBookmark(bookmark, name);
        List<Element> childBookmarks = bookmark.elements("Bookmark");
        Element childBookmark;
        int max = childBookmarks.size();
        for (int i = 0; i < max; i++) {
            childBookmark = childBookmarks.get(i);
            visitBookmark(childBookmark);
        }
    }

    private void visitTextVariables(List<Element> textVariables) {
        if (textVariables == null)
            return;
        Element textVariable;
        int max = textVariables.size();
        for (int i = 0; i < max; i++) {
            textVariable = textVariables.get(i);
            visitTextVariable(textVariable);
        }
    }

    private void visitTextVariable(Element textVariable) {
        String text = getTextVariableContentText(textVariable);
        if (!extractionSupport.isExtractable(text))
            return;
        processTextVariable(textVariable, text);
    }

    private void visitIndexTopics(List<Element> indexes) {
        Element index;
        int max = indexes.size();
        for (int i = 0; i < max; i++) {
            index = indexes.get(i);
            visitIndexTopics(index);
        }
    }

    private void visitIndexTopics(Element index) {
        List<Element> topics = index.elements("Topic");
        Element topic;
        int max = topics.size();
        for (int i = 0; i < max; i++) {
            topic = topics.get(i);
            String name = topic.attributeValue("Name");
            processIndexTopic(topic, name);
            visitIndexTopics(topic);
        }
    }

    private void visitCrossReferenceFormats(List<Element> formats) {
        Element format;
        int max = formats.size();
        for (int i = 0; i < max; i++) {
            format = formats.get(i);
            visitCrossReferenceFormat(format);
        }
    }

    private void visitCrossReferenceFormat(Element format) {
        String text = getCrossReferenceFormatText(format);
        if (!extractionSupport.isExtractable(text))
            return;
        processCrossReferenceFormat(format);
    }

    private String getCrossReferenceFormatText(Element format) {
        // Only custom string blocks are joined, so a format made only of other block types gives
        // an empty string, and a block without CustomText adds "null".
        StringBuffer sb = new StringBuffer();
        List<Element> blocks = format.elements("BuildingBlock");
        Element block;
        String text;
        int max = blocks.size();
        for (int i = 0; i < max; i++) {
            block = blocks.get(i);
            if ("CustomStringBuildingBlock".equals(block.attributeValue("BlockType"))) {
                text = block.attributeValue("CustomText");
                sb.append(text);
            }
        }
        return sb.toString();
    }

    private String getTextVariableContentText(Element textVariable) {
        StringBuffer sb = new StringBuffer();
        List<Element> contents = textVariable.selectNodes(".//Contents");
        Element content;
        String text;
        int max = contents.size();
        for (int i = 0; i < max; i++) {
            content = contents.get(i);
            // Only Contents of type string are used; their text is joined without separators.
            if ("string".equals(content.attributeValue("type"))) {
                text = content.getText();
                sb.append(text);
            }
        }
        return sb.toString();
    }

    private void visitCustomAltTexts(List<Element> exportOptions) {
        Element exportOption;
        int max = exportOptions.size();
        for (int i = 0; i < max; i++) {
            exportOption = exportOptions.get(i);
            visitCustomAltText(exportOption);
        }
    }

    private void visitCustomAltText(Element exportOption) {
        String text = exportOption.attributeValue("CustomAltText");
        if (!extractionSupport.isExtractable(text)) {
            return;
        }
        // The bare "$ID/" value is skipped even when the support marks it extractable.
        if ("$ID/".equals(text)) {
            return;
        }
        processCustomAltText(exportOption, text);
    }

    private void visitMetadata(Element rdf) {
        if (rdf == null)
            return;
        Element rdfDesc = rdf.element("Description"), li;
        if (rdfDesc == null)
            return;
        li = getRdfTitle(rdfDesc);
        if ((li != null) && extractionSupport.isExtractable(li.getText())) {
            processMetadata(li, li.getText());
        }
        li = getRdfDescription(rdfDesc);
        if ((li != null) && extractionSupport.isExtractable(li.getText())) {
            processMetadata(li, li.getText());
        }
        // Assumes getRdfSubjects never returns null.
        List<Element> subjects = getRdfSubjects(rdfDesc);
        int max = subjects.size();
        for (int i = 0; i < max; i++) {
            li = subjects.get(i);
            if (extractionSupport.isExtractable(li.getText())) {
                processMetadata(li, li.getText());
            }
        }
    }

    private Element getRdfTitle(Element rdfDesc) {
        Element rdfTitle = rdfDesc.element("title"), rdfAlt, rdfLi;
        if (rdfTitle == null) {
            return null;
        }
        rdfAlt = rdfTitle.element("Alt");
        if (rdfAlt == null) {
            return null;
        }
        rdfLi = rdfAlt.element("li");
        if (rdfLi == null) {
            return null;
        }
        return rdfLi;
    }

    private Element getRdfDescription(Element rdfDesc) {
        Element rdfTitle = rdfDesc.element("description"), rdfAlt, rdfLi;
        if (rdfTitle == null) {
            return null;
        }
        rdfAlt = rdfTitle.element("Alt");
        if (rdfAlt == null) {
            return null;
        }
        rdfLi = rdfAlt.element("li");
        if (rdfLi == null) {
            return null;
        }
        return rdfLi;
    }

}
