package org.brarimex.filters3.idml.v3;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;

/**
 * This class implements a file filter for InDesign Markup Language (IDML)
 */
public abstract class IDMLFilter extends SystemConfigurable implements Configurable {

    private static final Map<String, String> s_blockTypeDisplayTexts = new HashMap<>();

    private Locale _sourceLocale = Locale.US;

    ExtractionSupport extractionSupport;

    private boolean debug = false;

    private DefaultXliffBuilder builder = null;

    private List<IDMLTag> translatableList = new ArrayList<IDMLTag>();

    private List<IDMLTag> translatablePrefixList = new ArrayList<IDMLTag>();

    private List<IDMLTag> translatableSuffixList = new ArrayList<IDMLTag>();

    private int xParagraphCt = 0;

    private boolean isExtractAltText = false;

    private boolean isExtractIndexStories = false;

    private boolean isExternalTagBr = true;

    private Pattern internalTagPattern = null;

    private String strategyTab = "none";

    private String strategy2028 = "tag";

    private boolean isIndexStory;

    private boolean firstParagraphInStory;

    /**
     * This returns an empty list when the subject or its Bag is absent.
     */
    private List<Element> getRdfSubjects(Element rdfDesc) {
        ArrayList<Element> result = new ArrayList<Element>();
        Element rdfTitle = rdfDesc.element("subject");
        if (rdfTitle != null) {
            Element rdfAlt = rdfTitle.element("Bag");
            if (rdfAlt != null) {
                List<Element> rdfLis = rdfAlt.elements("li");
                for (int i = 0, max = rdfLis.size(); i < max; i++) {
                    Element rdfLi = rdfLis.get(i);
                    result.add(rdfLi);
                }
            }
        }
        return result;
    }

    private void revisitSpreadsAndStories(List<String> filenames) {
        for (int index = 0, max = filenames.size(); index < max; index++) {
            String filename = filenames.get(index);
            // While visiting, spreads and master spreads have their alt texts visited even when
            // isExtractAltText is off. Stories are visited only when it is on.
            if ((filename.startsWith("Spreads/Spread_") || filename.startsWith("MasterSpreads/MasterSpread_")) && fileExists(filename)) {
                Document spreadDoc = readDocument(filename);
                // The XPath skips alt texts that are empty or exactly "$ID/".
                List<Element> elements = spreadDoc.getRootElement().selectNodes("//ObjectExportOption[@CustomAltText != '' and @CustomAltText != '$ID/']");
                visitCustomAltTexts(elements);
            }
            else if (filename.startsWith("Stories/Story_") && fileExists(filename)) {
                Document storyDoc = readDocument(filename);
                if (isExtractAltText) {
                    List<Element> elements = storyDoc.getRootElement().selectNodes("//ObjectExportOption[@CustomAltText != '' and @CustomAltText != '$ID/']");
                    visitCustomAltTexts(elements);
                }
            }
        }
    }

    /**
     * The order of these steps matters. Attributes and the prefix and suffix are simplified before
     * any breaking. External tags are broken next, then hyperlinked numbers (only in index stories
     * with index extraction on), then tabs. Each resulting piece is simplified again before
     * processParagraph writes it.
     */
    private void handleParagraph(Element para) {
        if (debug) {
            System.err.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            System.err.println("Original Paragraph: ");
            System.err.println(translatableList);
            System.err.println();
        }

        // @@@@@@@@@@@@@@@@@@@@@
        // simplify the paragraph
        // @@@@@@@@@@@@@@@@@@@@@
        // simplify the attributes of the XML tags
        simplifyXMLAttributes(translatableList);

        // simplify the main paragraph
        translatableList = simplifyTranslatableSegment(translatablePrefixList, translatableList, translatableSuffixList);

        if (debug) {
            System.err.println("Simplified Paragraph: ");
            System.err.println("prefix = " + translatablePrefixList);
            System.err.println("list = " + translatableList);
            System.err.println("suffix = " + translatableSuffixList);
            System.err.println();
        }

        // @@@@@@@@@@@@@@@@@@@@@@
        // break the paragraph
        // @@@@@@@@@@@@@@@@@@@@@@
        // break the main paragraph at external tags
        List<List<IDMLTag>> brokenTranslatableList = breakExternalTags(translatableList);

        if (debug) {
            System.err.println("BR Broken Paragraph (isExternalTagBr=" + isExternalTagBr + ", 2 or more BRs break): ");
            for (int i = 0, max = brokenTranslatableList.size(); i < max; i++) {
                System.err.println(i + ": " + brokenTranslatableList.get(i));
            }
            System.err.println();
        }

        // break hyperlinked numbers in index stories
        if (isExtractIndexStories && isIndexStory) {
            brokenTranslatableList = breakHyperlinkedNumbers(brokenTranslatableList);
            if (debug) {
                System.err.println("Hyperlinked Number Broken Paragraph: ");
                for (int i = 0, max = brokenTranslatableList.size(); i < max; i++) {
                    System.err.println(i + ": " + brokenTranslatableList.get(i));
                }
                System.err.println();
            }
        }

        // break tabs
        brokenTranslatableList = breakTabs(brokenTranslatableList);

        if (debug) {
            System.err.println("TAB Broken Paragraph (strategyTab=" + strategyTab + ", strategy2028=" + strategy2028 + "): ");
            for (int i = 0, max = brokenTranslatableList.size(); i < max; i++) {
                System.err.println(i + ": " + brokenTranslatableList.get(i));
            }
            System.err.println();
        }

        // simplify every sub-paragraph
        simplifyTranslatableSegment(brokenTranslatableList);
        if (debug) {
            System.err.println("Simplified Paragraph: ");
            for (int i = 0, max = brokenTranslatableList.size(); i < max; i++) {
                System.err.println(i + ": " + brokenTranslatableList.get(i));
            }
            System.err.println();
        }

        // @@@@@@@@@@@@@@@@@
        // write to xliff
        // @@@@@@@@@@@@@@@@@
        processParagraph(para, brokenTranslatableList);
    }

    protected void writeParagraph(List<IDMLTag> translatableList) {
        XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        writeTranslatableToContentBuilder(contentBuilder, translatableList);

        XliffParagraph xParagraph = builder.addParagraph(contentBuilder.getTranslatableContent());
        // Only the first paragraph written for a story is marked as not mergeable. The flag is
        // cleared, so later paragraphs keep the builder's default.
        if (firstParagraphInStory) {
            xParagraph.setCanMerge(false);
            xParagraph.update();
            firstParagraphInStory = false;
        }
        // xParagraphCt counts every paragraph added to the builder, across all of the write
        // methods.
        xParagraphCt++;
    }

    /**
     * Metadata, bookmarks, index topics, cross-reference formats, text variables, custom bullets
     * and alt texts are each written as their own paragraph. They are never merged with
     * neighbours, and update() is called after the flag is set.
     */
    protected void writeMetadata(String text) {
        XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        contentBuilder.addText(text);
        XliffParagraph xParagraph = builder.addParagraph(contentBuilder.getTranslatableContent());
        xParagraph.setCanMerge(false);
        xParagraph.update();
        xParagraphCt++;
    }

    protected void writeBookmark(String name) {
        XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        contentBuilder.addText(name);
        XliffParagraph xParagraph = builder.addParagraph(contentBuilder.getTranslatableContent());
        xParagraph.setCanMerge(false);
        xParagraph.update();
        xParagraphCt++;
    }

    protected void writeIndexTopic(String name) {
        XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        contentBuilder.addText(name);
        XliffParagraph xParagraph = builder.addParagraph(contentBuilder.getTranslatableContent());
        xParagraph.setCanMerge(false);
        xParagraph.update();
        xParagraphCt++;
    }

    protected void writeCrossReferenceFormat(Element format) {
        XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        MutableInt tagCount = new MutableInt(0);
        List<Element> blocks = format.elements("BuildingBlock");
        for (int i = 0, max = blocks.size(); i < max; i++) {
            Element block = blocks.get(i);
            // Custom string blocks give their text, and blank text is dropped. Every other
            // building block becomes a standalone placeable that holds its XML.
            if ("CustomStringBuildingBlock".equals(block.attributeValue("BlockType"))) {
                String text = block.attributeValue("CustomText");
                if (StringUtils.isNotBlank(text))
                    contentBuilder.addText(text);
            }
            else {
                TypedPlaceable placeable = createPlaceable(block.asXML(), "x-tag", PlaceableClosingType.STANDALONE, tagCount, 0);
                // The display text is looked up by BlockType and is null when the map has no entry
                // for that type.
                placeable.setDisplayText(s_blockTypeDisplayTexts.get(block.attributeValue("BlockType")));
                contentBuilder.addPlaceable(placeable);
            }
        }
        XliffParagraph para = builder.addParagraph(contentBuilder.getTranslatableContent());
        para.setCanMerge(false);
        para.update();
        xParagraphCt++;
    }

    protected void writeTextVariableText(Element textVariable, String text) {
        // A blank text variable value adds no paragraph.
        if (StringUtils.isNotBlank(text)) {
            XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
            contentBuilder.addText(text);

            XliffParagraph para = builder.addParagraph(contentBuilder.getTranslatableContent());
            para.setCanMerge(false);
            para.update();
            xParagraphCt++;
        }
    }

    protected void writeCustomBullet(Attribute customBullet, String text) {
        if (isCustomBulletTextExtractable(text)) {
            XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
            MutableInt tagCount = new MutableInt(0);

            // "\\^." matches a caret and any one following character except a line terminator. For
            // example, "^1. " becomes the placeable "^1" followed by the text ". ".
            Pattern variablePattern = Pattern.compile("\\^.");
            Matcher variableMatcher = variablePattern.matcher(text);
            int pos = 0;
            while (variableMatcher.find()) {
                // This keeps any text between two numbering expressions, or before the first one.
                if (variableMatcher.start() != pos) {
                    contentBuilder.addText(text.substring(pos, variableMatcher.start()));
                }

                TypedPlaceable placeable = createPlaceable(variableMatcher.group(), "x-tag", PlaceableClosingType.STANDALONE, tagCount, 0);
                placeable.setDisplayText("NumberingExpression");
                contentBuilder.addPlaceable(placeable);
                pos = variableMatcher.end();
            }

            // Text after the last expression is kept too. A bullet that ends in an expression adds
            // nothing here.
            if (pos != text.length()) {
                contentBuilder.addText(text.substring(pos));
            }

            XliffParagraph para = builder.addParagraph(contentBuilder.getTranslatableContent());
            para.setCanMerge(false);
            para.update();
            xParagraphCt++;
        }
    }

    private boolean isCustomBulletTextExtractable(String bullet) {
        // Extractability is judged with the numbering expressions removed. For example, "^#." is
        // tested as ".".
        String newBullet = bullet.replaceAll("\\^.", "");
        return extractionSupport.isExtractable(newBullet);
    }

    protected void writeCustomAltText(String text) {
        // An empty alt text adds no paragraph, so it does not raise xParagraphCt.
        if (StringUtils.isEmpty(text))
            return;

        XliffTranslatableContentBuilder contentBuilder = new XliffTranslatableContentBuilder(TranslatableContentBuilder.TranslatableContentType.SEGMENT);
        contentBuilder.addText(text);
        XliffParagraph xParagraph = builder.addParagraph(contentBuilder.getTranslatableContent());
        xParagraph.setCanMerge(false);
        xParagraph.update();
        xParagraphCt++;
    }

    /**
     * Files are read, visited and written back only when isExtractAltText is on. Otherwise they
     * are left untouched.
     */
    private void rewriteSpreadsAndStories(List<String> filenames) throws IOException {
        for (int index = 0, max = filenames.size(); index < max; index++) {
            String filename = filenames.get(index);
            if ((filename.startsWith("Spreads/Spread_") || filename.startsWith("MasterSpreads/MasterSpread_")) && fileExists(filename)) {
                if (isExtractAltText) {
                    Document spreadDoc = readDocument(filename);
                    List<Element> elements = spreadDoc.getRootElement().selectNodes("//ObjectExportOption[@CustomAltText != '' and @CustomAltText != '$ID/']");
                    visitCustomAltTexts(elements);
                    writeDocument(spreadDoc, filename);
                }
            }
            else if (filename.startsWith("Stories/Story_") && fileExists(filename)) {
                if (isExtractAltText) {
                    Document storyDoc = readDocument(filename);
                    List<Element> elements = storyDoc.getRootElement().selectNodes("//ObjectExportOption[@CustomAltText != '' and @CustomAltText != '$ID/']");
                    visitCustomAltTexts(elements);
                    writeDocument(storyDoc, filename);
                }
            }
        }
    }

    private void writeTranslatableToContentBuilder(XliffTranslatableContentBuilder contentBuilder, List<IDMLTag> translatableList) {
        MutableInt tagCount = new MutableInt(0);
        int maxTagCount = calculateMaxTagCount(translatableList);
        // Inline variable ids start above the number of tags in the paragraph, so they stay clear
        // of the ids numbered from tagCount. For example, a paragraph with 3 tags gives a
        // maxTagCount of 4, so the inline variables get ids "4", "5" and so on.
        MutableInt inlineTagId = new MutableInt(maxTagCount);
        for (int i = 0, max = translatableList.size(); i < max; i++) {
            IDMLTag tag = translatableList.get(i);
            if (tag.getTagType() == 0) {
                List<Node> textNodes = tag.getTextNodes();
                for (int j = 0, maxj = textNodes.size(); j < maxj; j++) {
                    Node textNode = textNodes.get(j);
                    if (textNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                        ProcessingInstruction pi = (ProcessingInstruction) textNode;
                        TypedPlaceable placeable = createPiPlaceable(pi, tagCount);
                        contentBuilder.addPlaceable(placeable);
                    }
                    else if (textNode.getNodeType() == Node.TEXT_NODE) {
                        if (internalTagPattern == null) {
                            writeTranslatableTextToContentBuilder(contentBuilder, textNode.getText(), tagCount);
                        }
                        else {
                            handleTranslatableTextWithInlineTags(contentBuilder, textNode.getText(), tagCount, inlineTagId);
                        }
                    }
                    else {
                        // Text runs may hold only processing instructions and text nodes. Any
                        // other node type stops the whole extraction.
                        throw new RuntimeException("Unknown node type " + textNode.getNodeTypeName() + " found in text!");
                    }
                }
            }
            else if (tag.getTagType() == 3) {
                String text;
                // A tag with a positive block id is written as an object reference instead of its
                // XML, and it is shown as "image".
                if (tag.getBlockId() > 0)
                    text = "<object id=\"" + tag.getBlockId() + "\"/>";
                else
                    text = tag.getTag().asXML();

                TypedPlaceable placeable;
                // A Br tag becomes a line-break placeable rather than a generic x-Br placeable.
                if (tag.getTag().getName().equals("Br")) {
                    placeable = createBreakPlaceable(BreakPlaceableType.LINE_BREAK, PlaceableClosingType.STANDALONE, " ", tagCount);
                }
                else {
                    placeable = createPlaceable(text, "x-" + tag.getTag().getName(), PlaceableClosingType.STANDALONE, tagCount, 0);
                }

                if (tag.getBlockId() > 0) {
                    placeable.setDisplayText("image");
                }

                // A text variable shows its current ResultText as display text, unless that text
                // is blank.
                if (tag.getTag().getName().equals("TextVariableInstance")) {
                    String resultText = tag.getTag().attributeValue("ResultText");
                    if (StringUtils.isNotBlank(resultText)) {
                        placeable.setDisplayText(resultText);
                    }
                }
                contentBuilder.addPlaceable(placeable);
            }
            else if (tag.getTagType() == 1) {
                String text = createAttributeTag(tag.getTag());

                // handle "attr" followed by "properties" combination
                if (i < (max - 1)) {
                    IDMLTag tag2 = translatableList.get(i + 1);
                    if (tag2.getTagType() == 3 && tag2.getTag().getName().equals("Properties")) {
                        text = text + tag2.getTag().asXML();
                        i++;
                    }
                }

                TypedPlaceable placeable = createPlaceable(text, "x-" + tag.getTag().getName(), PlaceableClosingType.OPEN, tagCount, tag.getRid());
                // A tag whose buddy is found in the same list is added as a paired placeable.
                // Without a buddy, an opening or closing tag goes in as an isolated placeable.
                if (hasBuddy(translatableList, tag)) {
                    contentBuilder.addPlaceable(placeable);
                }
                else {
                    contentBuilder.addIsolatedPlaceable(placeable);
                }
            }
            else if (tag.getTagType() == 2) {
                String text = "</" + tag.getTag().getName() + ">";
                TypedPlaceable placeable = createPlaceable(text, "x-" + tag.getTag().getName(), PlaceableClosingType.CLOSE, tagCount, tag.getRid());
                if (hasBuddy(translatableList, tag)) {
                    contentBuilder.addPlaceable(placeable);
                }
                else {
                    contentBuilder.addIsolatedPlaceable(placeable);
                }
            }
        }
    }

    // counts the tags of the whole current paragraph (the field), not of the given list
    private int calculateMaxTagCount(List<IDMLTag> tagList) {
        int maxTagCount = 0;
        // The field is read rather than the argument. The +1 puts the first inline id above the
        // count.
        for (int i = 0, max = translatableList.size(); i < max; i++) {
            IDMLTag tag = translatableList.get(i);
            if (tag.isTag()) {
                maxTagCount++;
            }
        }
        return maxTagCount + 1;
    }

    /*
     * Writes the text, turning every match of the internal tag pattern into a
     * standalone variable placeable.
     */
    private void handleTranslatableTextWithInlineTags(XliffTranslatableContentBuilder contentBuilder, String text, MutableInt tagCount,
            MutableInt inlineTagCount) {
        XliffPlaceableContentBuilder xPlaceableBuilder;
        int pos = 0;
        Matcher matcher = internalTagPattern.matcher(text);
        // find(pos) resets the matcher and searches from pos, so each search starts after the
        // previous match.
        while (matcher.find(pos)) {
            if (matcher.start() > pos) {
                // write the internal text
                String line = text.substring(pos, matcher.start());
                writeTranslatableTextToContentBuilder(contentBuilder, line, tagCount);
            }

            // handle the new internal tag now
            xPlaceableBuilder = new XliffPlaceableContentBuilder();
            String variableName = matcher.group();
            xPlaceableBuilder.addText(variableName);
            PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();
            PlaceableTypeHolder type = PlaceableTypeHolder.createInstance("x-variable");
            // The id comes from the shared inlineTagCount, which is incremented after each use.
            // This keeps ids unique across all text nodes of one written list.
            TypedPlaceable tag = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type, String.valueOf(inlineTagCount.intValue()));

            tag.setEquivText(" ");
            contentBuilder.addPlaceable(tag);
            inlineTagCount.increment();
            pos = matcher.end();
        }

        if (pos < text.length()) {
            // write the last piece of text too
            String line = text.substring(pos);
            writeTranslatableTextToContentBuilder(contentBuilder, line, tagCount);
        }
    }

    /*
     * Writes the text, turning paragraph and line separators and tabs into
     * break placeables as the strategies say.
     */
    private void writeTranslatableTextToContentBuilder(XliffTranslatableContentBuilder contentBuilder, String text, MutableInt tagCount) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, max = text.length(); i < max; i++) {
            char ch = text.charAt(i);
            // NOTE use &#x2029; for Paragraph Break
            // NOTE use &#x2028; for Line Break
            if (ch == '\u2029' || ((ch == '\u2028') && "tag".equals(strategy2028))) {
                // Pending text is flushed first so the text and the placeable keep their order.
                if (sb.length() > 0) {
                    contentBuilder.addText(sb.toString());
                    sb.setLength(0);
                }

                TypedPlaceable placeable;
                if (ch == '\u2028') {
                    // u2028 is Line Feed
                    placeable = createBreakPlaceable(BreakPlaceableType.LINE_FEED, PlaceableClosingType.STANDALONE, " ", tagCount);
                }
                else {
                    // u2029 becomes a page break
                    placeable = createBreakPlaceable(BreakPlaceableType.PAGE_BREAK, PlaceableClosingType.STANDALONE, " ", tagCount);
                }

                contentBuilder.addPlaceable(placeable);
            }
            else if (ch == '\u2028' && "none".equals(strategy2028)) {
                // With strategy2028 "none", a line separator becomes a space, but it is dropped in
                // Far East source locales. With any other strategy value the character stays in
                // the text.
                if (!_sourceLocale.isFarEast())
                    sb.append(' ');
            }
            else if (ch == '\t' && "tag".equals(strategyTab)) {
                if (sb.length() > 0) {
                    contentBuilder.addText(sb.toString());
                    sb.setLength(0);
                }

                TypedPlaceable placeable = createBreakPlaceable(BreakPlaceableType.TAB, PlaceableClosingType.STANDALONE, " ", tagCount);
                contentBuilder.addPlaceable(placeable);
            }
            else {
                sb.append(ch);
            }
        }

        if (sb.length() > 0) {
            contentBuilder.addText(sb.toString());
        }
    }

    private TypedPlaceable createPiPlaceable(ProcessingInstruction pi, MutableInt tagCount) {
        XliffPlaceableContentBuilder xPlaceableBuilder = new XliffPlaceableContentBuilder();
        xPlaceableBuilder.addText(pi.asXML());
        PlaceableContentBuilder.PlaceableContent content = xPlaceableBuilder.getPlaceableContent();
        PlaceableTypeHolder type = PlaceableTypeHolder.createInstance("x-pi");
        // The count is incremented before it is used as the id, so the first id from a fresh
        // counter is "1".
        tagCount.increment();
        TypedPlaceable result = new TypedPlaceable(PlaceableClosingType.STANDALONE, content, type, tagCount.toString());
        String text = pi.getText();
        // The display and equivalent text depend on the instruction text. "7" and "8" are shown as
        // tab with a space equivalent, "18" and "19" get labels, and every other value gets none.
        if (text.equals("3") || text.equals("4")) {
            // no display text for these
        }
        else if (text.equals("7")) {
            result.setDisplayText("tab");
            result.setEquivText(" ");
        }
        else if (text.equals("8")) {
            result.setDisplayText("tab");
            result.setEquivText(" ");
        }
        else if (text.equals("18")) {
            result.setDisplayText("page number");
        }
        else if (text.equals("19")) {
            result.setDisplayText("section marker");
        }

        return result;
    }
}
