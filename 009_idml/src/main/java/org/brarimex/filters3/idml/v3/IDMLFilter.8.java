package org.brarimex.filters3.idml.v3;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xml.XmlUtils;

@SuppressWarnings("nls")
public abstract class IDMLFilter extends SystemConfigurable implements Configurable {

    private boolean debugFontMapping = false;

    private List<IDMLTag> translatableList = new ArrayList<IDMLTag>(); //Stores list of the tags that need to be translated.

    private ArrayList<String> symbolFonts = new ArrayList<String>(); //Store list of fonts that should not be localized

    private ArrayList<String> unmappableStyles = new ArrayList<String>(); //Store list of styles that should not be localized

    private int targetLocaleWritingScript = -1; //-1 means undefined value, any value >= 0 means defined

    //Update paragraph styles from LTR to RTL and vice-versa
    //based on the target locale
    private void setStylesRtl(Document storyDoc, final Locale sourceLocale,
        final Locale targetLocale) {
        if (targetLocale == null) {
            return;
        }

        Element root = storyDoc.getRootElement();

        // Direction and justification are swapped only when exactly one of the two locales is RTL.
        // Both locales must be non-null here, while only a null target is guarded.
        if ((targetLocale.isRTL() && !sourceLocale.isRTL())
            || (sourceLocale.isRTL() && !targetLocale.isRTL())) {
            List<Element> styles = root.selectNodes("//ParagraphStyle");

            final int max = styles.size();
            for (int i = 0; i < max; i++) {
                Element style = styles.get(i);
                // Only the two known direction values are swapped. A style with no direction, or
                // another value, is left as it is.
                if ("LeftToRightDirection".equals(style
                                                  .attributeValue("ParagraphDirection"))) {
                    style.addAttribute("ParagraphDirection",
                                       "RightToLeftDirection");
                } else if ("RightToLeftDirection".equals(style
                                                         .attributeValue("ParagraphDirection"))) {
                    style.addAttribute("ParagraphDirection",
                                       "LeftToRightDirection");
                }
                if ("LeftAlign".equals(style.attributeValue("Justification"))) {
                    style.addAttribute("Justification", "RightAlign");
                } else if ("LeftJustified".equals(style.attributeValue("Justification"))) {
                    style.addAttribute("Justification", "RightJustified");
                } else if ("RightAlign".equals(style.attributeValue("Justification"))) {
                    style.addAttribute("Justification", "LeftAlign");
                } else if ("RightJustified".equals(style.attributeValue("Justification"))) {
                    style.addAttribute("Justification", "LeftJustified");
                }
                // The composer is set only when the target is RTL. A style flipped back to LTR
                // keeps whatever composer it had.
                if (targetLocale.isRTL()) {
                    style.addAttribute("Composer", "HL Composer Optyca");
                }
            }
        }
    }

    //Update the story direction based on the target locale
    private void setStoryRtl(Document storyDoc, final Locale sourceLocale,
        final Locale targetLocale) {
        if (targetLocale == null) {
            return;
        }
        Element root = storyDoc.getRootElement();
        // Unlike the style methods, this sets the story direction for every non-null target, even
        // when the source has the same direction. The root must have a Story child.
        if (targetLocale.isRTL()) {
            if (debugFontMapping) {
                System.err.println("Marking story as RightToLeftDirection.");
            }
            Element story = root.element("Story");
            Element prefs = story.element("StoryPreference");
            if (prefs == null) {
                prefs = DocumentHelper.createElement("StoryPreference");
                // A new StoryPreference is inserted as the first child of Story.
                story.content().add(0, prefs);
            }
            prefs.addAttribute("StoryDirection", "RightToLeftDirection");
        } else {
            Element story = root.element("Story");
            Element prefs = story.element("StoryPreference");
            if (prefs == null) {
                prefs = DocumentHelper.createElement("StoryPreference");
                story.content().add(0, prefs);
            }
            prefs.addAttribute("StoryDirection", "LeftToRightDirection");
        }
    }

    //Update the paragraph style ranges
    //from LTR to RTL and vice-versa based on the target locale
    private void setParagraphRtl(Document storyDoc, final Locale sourceLocale,
        final Locale targetLocale) {
        if (targetLocale == null) {
            return;
        }

        Element root = storyDoc.getRootElement();

        // Same rule as setStylesRtl, applied to ParagraphStyleRange elements anywhere in the
        // document.
        if ((targetLocale.isRTL() && !sourceLocale.isRTL())
            || (sourceLocale.isRTL() && !targetLocale.isRTL())) {
            List<Element> paras = root
                                      .selectNodes("//ParagraphStyleRange");

            final int max = paras.size();
            for (int i = 0; i < max; i++) {
                Element para = paras.get(i);
                if ("LeftToRightDirection"
                     .equals(para.attributeValue("ParagraphDirection"))) {
                    para.addAttribute("ParagraphDirection",
                                      "RightToLeftDirection");
                } else if ("RightToLeftDirection"
                            .equals(para.attributeValue("ParagraphDirection"))) {
                    para.addAttribute("ParagraphDirection",
                                      "LeftToRightDirection");
                }
                if ("LeftAlign".equals(para.attributeValue("Justification"))) {
                    para.addAttribute("Justification", "RightAlign");
                } else if ("LeftJustified"
                            .equals(para.attributeValue("Justification"))) {
                    para.addAttribute("Justification", "RightJustified");
                } else if ("RightAlign"
                            .equals(para.attributeValue("Justification"))) {
                    para.addAttribute("Justification", "LeftAlign");
                } else if ("RightJustified"
                            .equals(para.attributeValue("Justification"))) {
                    para.addAttribute("Justification", "LeftJustified");
                }
                if (targetLocale.isRTL()) {
                    para.addAttribute("Composer", "HL Composer Optyca");
                }
            }
        }
    }

    private void extractCustomBullets(Document styleDoc) {
        Element root = styleDoc.getRootElement();
        // Selects every NumberingExpression attribute in the styles document. Only those that pass
        // isCustomBulletTextExtractable are processed.
        List<Attribute> bullets = (List<Attribute>) root
                                                       .selectNodes("//@NumberingExpression");
        for (Attribute bullet : bullets) {
            String text = bullet.getStringValue();
            if (isCustomBulletTextExtractable(text)) {
                processCustomBullet(bullet, text);
            }
        }
    }

    //Recurse up the element tree to find the style
    private String getStoryStyleName(Element element) {
        String style = null;
        Attribute attr = null;
        String elementName = null;
        // Walks up through the parents to the nearest character or paragraph style range. It stops
        // at that range even when the range lacks the attribute, giving null. It also gives null
        // when no such ancestor exists.
        if (element != null) {
            elementName = element.getQName().getName();
            if (elementName != null) {
                if (elementName.equals("CharacterStyleRange")) {
                    attr = element.attribute("AppliedCharacterStyle");
                    if (attr != null) {
                        style = attr.getText();
                    }
                } else if (elementName.equals("ParagraphStyleRange")) {
                    attr = element.attribute("AppliedParagraphStyle");
                    if (attr != null) {
                        style = attr.getText();
                    }
                } else {
                    style = getStoryStyleName(element.getParent());
                }
            }
        }
        return style;
    }

    private Element getStyleElement(Element element) {
        // Returns the nearest enclosing ParagraphStyle or CharacterStyle element, or null when
        // none exists.
        if (element != null) {
            String elementName = element.getQName().getName();
            if (!elementName.equals("ParagraphStyle")
                && !elementName.equals("CharacterStyle")) {
                element = getStyleElement(element.getParent());
            }
        }
        return element;
    }

    private String getAppliedFont(Element elem) {
        // The font is read from the AppliedFont attribute first, then from a
        // Properties/AppliedFont child when the attribute is blank. It may still be null.
        String result = elem.attributeValue("AppliedFont");

        if (StringUtils.isBlank(result)) {
            Element child = elem.element("Properties");
            if (child != null) {
                Element child2 = child.element("AppliedFont");
                if (child2 != null) {
                    result = child2.getText();
                }
            }
        }

        return result;
    }

    private boolean isFontReplaceable(String font, String style) {
        // Symbol fonts and unmappable styles are never replaced.
        if (symbolFonts.contains(font)) {
            return false;
        }
        if (unmappableStyles.contains(style)) {
            return false;
        }
        int sourceWritingScript = getFontWritingScript(font);
        // A value of -1 turns off the script check. Otherwise, a font that already uses the
        // target's writing script is kept.
        if (targetLocaleWritingScript != -1
            && sourceWritingScript == targetLocaleWritingScript) {
            return false;
        }
        return true;
    }

    //Read the symbol fonts from the font mapping file
    private void populateSymbolFonts(Document fontmapDoc) {
        // Replaces the list rather than adding to it, so loading a second mapping document
        // discards the first. Entries are trimmed, so matching is exact on trimmed names.
        symbolFonts = new ArrayList<String>();
        List<Element> fontList = fontmapDoc.selectNodes("//symbol-font");
        for (Element element : fontList) {
            symbolFonts.add(element.getTextTrim());
        }
    }

    //Read the Unmappable Styles in font mapping file
    private void populateUnmappableStyles(Document fontmapDoc) {
        // Replaces the list on each load, like populateSymbolFonts. Entries are trimmed.
        unmappableStyles = new ArrayList<String>();
        List<Element> unmappableStyleList = fontmapDoc
                                                      .selectNodes("//unmappable-style");
        for (Element element : unmappableStyleList) {
            unmappableStyles.add(element.getTextTrim());
        }
    }

    //Add the <Content> tags back into the segment to recreate the xml
    private String composeContentText(List<TextHolder> holders) {
        // inText records whether a <Content> element is currently open. Text, tab, line feed,
        // paragraph break and x-pi holders open one if needed. Other placeables close it. For
        // example, "a", lb, "b" gives "<Content>a</Content>\n<Br/>\n<Content>b</Content>\n".
        final StringBuffer result = new StringBuffer();
        final MutableBoolean inText = new MutableBoolean(false);

        TextHolder prevHolder = null;
        final int max = holders.size();
        for (int i = 0; i < max; i++) {
            TextHolder currTextHolder = holders.get(i);
            composeContentText(result, holders.get(i), prevHolder, inText);
            prevHolder = currTextHolder;
        }

        // Closes a <Content> left open by trailing text, so the output stays well formed. An empty
        // list gives an empty string.
        if (inText.isTrue()) {
            result.append("</Content>\n");
            inText.setValue(false);
        }
        return result.toString();
    }

    private void composeContentText(StringBuffer result, TextHolder holder,
        TextHolder prevHolder, MutableBoolean inText) {
        if (holder instanceof TypedPlaceable) {
            TypedPlaceable tag = (TypedPlaceable) holder;
            if (holder instanceof BreakPlaceable) {
                PlaceableTypeHolder type = ((BreakPlaceable) holder).getType();
                if (type.getType().equals("lb")) {
                    if (inText.isTrue()) {
                        result.append("</Content>\n");
                        inText.setValue(false);
                    }
                    result.append("<Br/>\n");
                } else if (type.getType().equals("x-linefeed")) {
                    if (inText.isFalse()) {
                        result.append("<Content>");
                        inText.setValue(true);
                    }
                    // A forced line break is written as U+2028 inside the Content text, not as a
                    // separate element.
                    result.append("\u2028");
                } else if (type.getType().equals("pb")) {
                    if (inText.isFalse()) {
                        result.append("<Content>");
                        inText.setValue(true);
                    }
                    // A paragraph break is written as U+2029 inside the Content text.
                    result.append("\u2029");
                } else if (type.getType().equals("x-tab")) {
                    if (inText.isFalse()) {
                        result.append("<Content>");
                        inText.setValue(true);
                    }
                    result.append("\t");
                }
            } else if (tag.getType().getType().equals("x-pi")) {
                if (inText.isFalse()) {
                    result.append("<Content>");
                    inText.setValue(true);
                }
                // Processing-instruction text is appended raw, without entity encoding, and stays
                // inside Content.
                result.append(tag.getText());
            } else if (tag.getType().getType().equals("XMLAttributes")
                       || tag.getType().getType().equals("x-XMLAttributes")) {
                if (inText.isTrue()) {
                    result.append("</Content>\n");
                    inText.setValue(false);
                }
                String temp = tag.getText();
                // Only the wrapper element is stripped. The inner XMLAttribute elements are
                // written as they are.
                temp = StringUtils.remove(temp, "<XMLAttributes>");
                temp = StringUtils.remove(temp, "</XMLAttributes>");
                result.append(temp);
                result.append("\n");
            } else {
                if (inText.isTrue()) {
                    result.append("</Content>\n");
                    inText.setValue(false);
                }
                result.append(tag.getText());
                result.append("\n");
            }
        } else {
            if (inText.isFalse()) {
                result.append("<Content>");
                inText.setValue(true);
            }
            String text = holder.getText();
            // Plain text is entity-encoded. Placeable text above is written raw because it already
            // holds markup.
            text = XmlUtils.encodeXmlEntities(text);
            result.append(text);
        }
    }

    private String composeIDMLTagText(List<IDMLTag> tags) {
        final StringBuffer result = new StringBuffer();
        final MutableBoolean inText = new MutableBoolean(false);

        final int max = tags.size();
        for (int i = 0; i < max; i++) {
            composeIDMLTagText(result, tags.get(i), inText);
        }

        if (inText.isTrue()) {
            result.append("</Content>\n");
            inText.setValue(false);
        }
        return result.toString();
    }

    // Tag types: 0 = text, 1 = start tag, 2 = end tag, 3 = element
    private void composeIDMLTagText(StringBuffer result, IDMLTag holder,
        MutableBoolean inText) {
        if (holder.getTagType() == 3) {
            if (inText.isTrue()) {
                result.append("</Content>\n");
                inText.setValue(false);
            }

            // A tag with a positive block id is written as a placeholder object element carrying
            // that id instead of its XML.
            if (holder.getBlockId() > 0) {
                result.append("<object id=\"").append(holder.getBlockId())
                      .append("\"/>");
            } else if (holder.getTag().getName().equals("XMLAttributes")) {
                result.append(XmlUtils.getInnerXml(holder.getTag()));
            } else {
                result.append(holder.getTag().asXML());
            }

        } else if (holder.getTagType() == 1) {
            if (inText.isTrue()) {
                result.append("</Content>\n");
                inText.setValue(false);
            }

            // A start tag is rebuilt from the element's attributes. Its matching end tag comes
            // from a separate type-2 entry.
            result.append(createAttributeTag(holder.getTag()));
        } else if (holder.getTagType() == 2) {
            if (inText.isTrue()) {
                result.append("</Content>\n");
                inText.setValue(false);
            }

            result.append("</").append(holder.getTag().getName()).append(">");
        } else if (holder.getTagType() == 0) {
            if (inText.isFalse()) {
                result.append("<Content>");
                inText.setValue(true);
            }

            // Only text and processing-instruction nodes are written. Any other node type in a
            // text tag is silently skipped.
            List<Node> nodes = holder.getTextNodes();
            final int maxj = nodes.size();
            for (int j = 0; j < maxj; j++) {
                Node node = nodes.get(j);
                if (node.getNodeType() == Node.TEXT_NODE) {
                    result.append(XmlUtils.encodeXmlEntities(node.getText()));
                } else if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                    result.append(node.asXML());
                }
            }
        }
    }

    //Merge each run of consecutive XMLAttribute tags into a single XMLAttributes tag.
    void simplifyXMLAttributes(List<IDMLTag> translatableList) {
        // Removes entries from the list while indexing it, so the list must be mutable. Index i is
        // not advanced past the merged run, because the run has collapsed into slot i.
        for (int i = 0; i < translatableList.size(); i++) {
            IDMLTag tag = translatableList.get(i);
            if (tag.getTagType() == 3
                && tag.getTag().getName().equals("XMLAttribute")) {
                Element newTag = DocumentHelper
                                               .createElement("XMLAttributes");
                // Adds a clone, because dom4j refuses to add an element that already has a parent.
                newTag.add((Element) tag.getTag().clone());
                while (i + 1 < translatableList.size()) {
                    IDMLTag nextTag = translatableList.get(i + 1);
                    if (nextTag.getTagType() == 3
                        && nextTag.getTag().getName().equals("XMLAttribute")) {
                        translatableList.remove(i + 1);
                        newTag.add((Element) nextTag.getTag().clone());
                    } else {
                        break;
                    }
                }
                // The merged tag keeps the block id of the first XMLAttribute in the run. Ids of
                // the later ones are dropped.
                translatableList.set(i, new IDMLTag(newTag, tag.getBlockId()));
            }
        }
    }

    //The list alternates between leading tags, translatable segment and trailing tags.
    //For each translatable segment, move leading and trailing tags without
    //translatable text into the neighbouring lists.
    void simplifyTranslatableSegment(List<List<IDMLTag>> list) {
        // The list must hold an odd number of entries: before, segment, after, segment, after, and
        // so on. Each trailing list at an even index also serves as the leading list of the next
        // segment, so tags peeled from the end of one segment and the start of the next land in
        // the same shared list.
        final int max = list.size();
        // Only odd indexes hold segments. An even-sized list would make get(i + 1) run past the
        // end.
        for (int i = 1; i < max; i += 2) {
            List<IDMLTag> before = list.get(i - 1);
            List<IDMLTag> translatableList = list.get(i);
            List<IDMLTag> after = list.get(i + 1);
            translatableList = simplifyTranslatableSegment(before,
                                                           translatableList,
                                                           after);
            // The returned value is a subList view over the old segment list, not a copy.
            list.set(i, translatableList);
        }
    }

    // This routine removes leading and trailing tags of translatableList in order to isolate the
    // core tags that should be translated. The removed tags are returned in before and after.
    // It repeats until no more tags can be removed.
    List<IDMLTag> simplifyTranslatableSegment(List<IDMLTag> before,
        List<IDMLTag> translatableList, List<IDMLTag> after) {
        // Repeats both passes until a round removes nothing. Each pass returns a subList of its
        // input, so the size never grows and the loop ends. A second round can peel tags that only
        // became leading or trailing after the first round.
        int lastLen;
        do {
            lastLen = translatableList.size();
            translatableList = simplifyTranslatableSegment1(before,
                                                            translatableList,
                                                            after);
            translatableList = simplifyTranslatableSegment2(before,
                                                            translatableList,
                                                            after);
        } while (translatableList.size() < lastLen);
        return translatableList;
    }

    // This routine removes leading and trailing tags of translatableList in order to isolate the
    // core tags that should be translated. The removed tags are returned in before and after.
    List<IDMLTag> simplifyTranslatableSegment1(List<IDMLTag> before,
        List<IDMLTag> translatableList, List<IDMLTag> after) {
        // startIndex is one past the last tag moved into before. endIndex is the first tag moved
        // into after. The result is the span between them.
        int startIndex = 0;
        int endIndex = translatableList.size();

        // Identify tags in translatableList to be removed.
        // The removed tags are added to before and/or after.
        // There are different structures of removable tags depending on the
        // distance from the start (and end) of translatableList. We need to
        // check for these different structures in order to partition the
        // structures within before and after.
        final int max = translatableList.size();
        // Scans forward and stops at the first tag that fits none of the removable shapes.
        // Everything before that tag is appended to before, in document order.
        for (int i = 0; i < max; i++) {
            IDMLTag tag = translatableList.get(i);
            if (tag.isText()
                && StringUtils.isBlank(tag.getDisplayText())) {
                before.add(tag);
                startIndex = i + 1;
            } else if (tag.getTagType() == 3
                       && tag.getBlockId() > 0) {
                before.add(tag);
                startIndex = i + 1;
            } else if (tag.getTagType() == 3
                       && (tag.getTag().getName().equals("Br")
                           || tag.getTag().getName().equals("XMLAttributes")
                           || tag.getTag().getName().equals("XMLAttribute"))) {
                before.add(tag);
                startIndex = i + 1;
            } else if (tag.getTagType() == 2) {
                before.add(tag);
                startIndex = i + 1;
            } else if (tag.getTagType() == 1
                       && (tag.getTag().getName()
                              .equals("CharacterStyleRange")
                           || tag.getTag().getName()
                                 .equals("XMLElement"))
                       && !hasBuddy(tag, translatableList)) {
                before.add(tag);
                startIndex = i + 1;

                // After this start tag, check for a Properties tag
                if (i < max - 2) {
                    IDMLTag tag2 = translatableList.get(i + 1);
                    // Add the Properties tag
                    if (tag2.getTagType() == 3
                        && tag2.getTag().getName().equals("Properties")) {
                        before.add(tag2);
                        // Skips the Properties tag so it is not examined again as a leading tag.
                        i++;
                        startIndex = i + 1;
                    }
                }
            } else if (i < max - 2) {
                IDMLTag tag1 = tag;
                IDMLTag tag2 = translatableList.get(i + 1);
                IDMLTag tag3 = translatableList.get(i + 2);
                // This removes a cstyle holding only a break or blank text
                if ((tag1.getTagType() == 1
                     && tag1.getTag().getName()
                            .equals("CharacterStyleRange"))
                    && (tag2.getTagType() == 3
                        && tag2.getTag().getName().equals("Br")
                        || tag2.getTagType() == 0
                           && StringUtils.isBlank(tag2.getDisplayText()))
                    && tag3.getTagType() == 2
                    && tag3.getTag().getName()
                           .equals("CharacterStyleRange")
                    && (tag1.getRid() == tag3.getRid())) {
                    before.add(tag1);
                    before.add(tag2);
                    before.add(tag3);
                    // Moves past the two extra tags consumed here. The loop's own i++ then steps
                    // past the third.
                    i += 2;
                    startIndex = i + 1;
                }
                // tag1: <CharacterStyleRange AppliedCharacterStyle="$ID/NormalParagraphStyle" AppliedFont="Wingdings:Regular" FontStyle="Regular" PointSize="10.000000Pt">
                // tag2: >>
                // tag3: </CharacterStyleRange>
                else if ((tag1.getTagType() == 1
                          && tag1.getTag().getName()
                                 .equals("CharacterStyleRange"))
                         && isSymbolFont(getAppliedFont(tag1.getTag()))
                         && tag2.getTagType() == 0
                         && tag3.getTagType() == 2
                         && tag3.getTag().getName()
                                .equals("CharacterStyleRange")
                         && (tag1.getRid() == tag3.getRid())) {
                    before.add(tag1);
                    before.add(tag2);
                    before.add(tag3);
                    i += 2;
                    startIndex = i + 1;
                } else if (i < max - 3) {
                    IDMLTag tag4 = translatableList.get(i + 3);
                    if ((tag1.getTagType() == 1
                         && tag1.getTag().getName()
                                .equals("CharacterStyleRange"))
                        && tag2.getTagType() == 3
                        && tag2.getTag().getName().equals("Properties")
                        && isSymbolFont(getAppliedFont(tag1.getTag()))
                        && tag3.getTagType() == 0
                        && tag4.getTagType() == 2
                        && tag4.getTag().getName()
                               .equals("CharacterStyleRange")
                        && (tag1.getRid() == tag4.getRid())) {
                        before.add(tag1);
                        before.add(tag2);
                        before.add(tag3);
                        before.add(tag4);
                        i += 3;
                        startIndex = i + 1;
                    } else if ((tag1.getTagType() == 1
                                && tag1.getTag().getName()
                                       .equals("CharacterStyleRange"))
                               && (tag2.getTagType() == 3
                                   && tag2.getTag().getName()
                                          .equals("Properties"))
                               && (tag3.getTagType() == 0
                                   && StringUtils.isBlank(tag3
                                                              .getDisplayText()))
                               && (tag4.getTagType() == 2
                                   && tag4.getTag().getName()
                                          .equals("CharacterStyleRange"))
                               && (tag1.getRid() == tag4.getRid())) {
                        before.add(tag1);
                        before.add(tag2);
                        before.add(tag3);
                        before.add(tag4);
                        i += 3;
                        startIndex = i + 1;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        // Identify tags to be removed from the ending structures of translatableList.
        // startIndex refers to the index following the last removed leading tag.
        // Loop from back to index == startIndex.
        // Stop this loop when tags are found that do not fit into identified structures.
        for (int i = translatableList.size() - 1; i >= startIndex; i--) {
            IDMLTag tag = translatableList.get(i);
            if (tag.isText()
                && StringUtils.isBlank(tag.getDisplayText())) {
                // Inserting at index 0 keeps after in document order while walking backwards.
                after.add(0, tag);
                endIndex = i;
            } else if (tag.getTagType() == 3
                       && tag.getBlockId() > 0) {
                after.add(0, tag);
                endIndex = i;
            } else if (tag.getTagType() == 3
                       && (tag.getTag().getName().equals("Br")
                           || tag.getTag().getName().equals("XMLAttributes")
                           || tag.getTag().getName().equals("XMLAttribute"))) {
                after.add(0, tag);
                endIndex = i;
            } else if (tag.getTagType() == 1
                       || (tag.getTagType() == 3
                           && tag.getTag().getName().equals("Properties"))) {
                after.add(0, tag);
                endIndex = i;
            } else if (tag.getTagType() == 2
                       && !hasBuddy(tag, translatableList)) {
                after.add(0, tag);
                endIndex = i;
            } else if (i < startIndex + 2) {
                break;
            } else {
                IDMLTag tag1 = tag;
                IDMLTag tag2 = translatableList.get(i - 1);
                IDMLTag tag3 = translatableList.get(i - 2);
                if (tag1.getTagType() == 2
                    && tag1.getTag().getName()
                           .equals("CharacterStyleRange")
                    && (tag2.getTagType() == 3
                        && tag2.getTag().getName().equals("Br")
                        || tag2.getTagType() == 0
                           && StringUtils.isBlank(tag2.getDisplayText()))
                    && tag3.getTagType() == 1
                    && tag3.getTag().getName()
                           .equals("CharacterStyleRange")
                    && (tag1.getRid() == tag3.getRid())) {
                    after.add(0, tag1);
                    after.add(0, tag2);
                    after.add(0, tag3);
                    // Steps back over the two extra tags. The loop's own i-- then moves before the
                    // third.
                    i -= 2;
                    endIndex = i;
                } else if (i < startIndex + 3) {
                    break;
                } else {
                    IDMLTag tag4 = translatableList.get(i - 3);
                    if (tag1.getTagType() == 2
                        && tag1.getTag().getName()
                               .equals("CharacterStyleRange")
                        && tag2.getTagType() == 0
                        && StringUtils.isBlank(tag2.getDisplayText())
                        && tag3.getTagType() == 3
                        && tag3.getTag().getName().equals("Properties")
                        && tag4.getTagType() == 1
                        && tag4.getTag().getName()
                               .equals("CharacterStyleRange")
                        && (tag1.getRid() == tag4.getRid())) {
                        after.add(0, tag1);
                        after.add(0, tag2);
                        after.add(0, tag3);
                        after.add(0, tag4);
                        i -= 3;
                        endIndex = i;
                    } else {
                        break;
                    }
                }
            }
        }
        // When nothing is peeled, this returns the whole list, from 0 to size. When everything is
        // peeled from the front, startIndex equals size and the result is empty.
        return translatableList.subList(startIndex, endIndex);
    }

}
