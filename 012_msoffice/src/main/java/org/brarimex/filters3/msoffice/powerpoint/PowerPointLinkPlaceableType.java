/*
 * Turns PowerPoint hyperlinks into placeables and back. Each constant stands for one tag shape:
 * opening, closing or standalone. Tag text coming in is parsed by regex into a PowerPointLinkInfo,
 * and a PowerPointLinkInfo coming in is formatted into tag text. Either way the resulting
 * PowerPointLinkPlaceable carries both the text and the info. Opening and standalone text written
 * by the templates is matched again by the patterns that read it.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PowerPointLinkPlaceableType implements PlaceableType {
    CLOSE_POWERPOINT_LINK, OPEN_POWERPOINT_LINK, STANDALONE_POWERPOINT_LINK;

    public static final String POWERPOINT_LINK_TYPE = "x-powerpointLink";

    private static final String CLOSE_POWERPOINT_LINK_VALUE = "</powerpointLink>";

    /**
     * For example, link "a.pptx", action type 1 and tooltip "t" give <powerpointLink link="a.pptx"
     * actionType="1" toolTip="t">.
     */
    private static final String OPEN_POWERPOINT_LINK_VALUE = "<powerpointLink link=\"%s\" actionType=\"%d\" toolTip=\"%s\">";

    /**
     * Anchored at both ends. The inline (?s) flag lets the dot match line breaks from that point
     * on, so part of the link and the whole tooltip may span lines. The action type must be an
     * optionally negative whole number.
     */
    private static final Pattern OPEN_POWERPOINT_LINK_REGEX = Pattern
            .compile("^<powerpointLink link=\"(.*(?s).*)\" actionType=\"(-?\\d+)\" toolTip=\"(.*(?s).*)\">$");

    /**
     * Unlike the opening template, this one also holds the display text, and it formats the action
     * type with %s.
     */
    private static final String STANDALONE_POWERPOINT_LINK_VALUE = "<powerpointLink link=\"%s\" displayText=\"%s\"" +
            " actionType=\"%s\" toolTip=\"%s\"/>";

    /**
     * Link and action type come before (?s), so they stop at line breaks. Display text and tooltip
     * may span lines.
     */
    private static final Pattern STANDALONE_POWERPOINT_LINK_REGEX = Pattern
            .compile("^<powerpointLink link=\"(.*)\" displayText=\"(.*(?s).*)\" actionType=\"(.*)\" " +
                    "toolTip=\"(.*(?s).*)\"/>$");

    private static Pattern getOpenPptLinkRegex() {
        return OPEN_POWERPOINT_LINK_REGEX;
    }

    private static Pattern getStandalonePptLinkRegex() {
        return STANDALONE_POWERPOINT_LINK_REGEX;
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        throw new UnsupportedOperationException();
    }

    /**
     * Parses the text before building. Text that matches neither pattern leaves the link info
     * null. For a closing type the stored text is always the fixed closing tag, whatever was
     * passed in.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index) {
        PowerPointLinkInfo linkInfo = getLinkInfo(text);
        PowerPointLinkPlaceable pptLinkPlaceable = createPlaceableInternal(closingType, text, index);
        pptLinkPlaceable.setLinkInfo(linkInfo);
        return pptLinkPlaceable;
    }

    /**
     * Takes the closing type from the constant and builds the text from the info. The closing
     * constant needs no text because createPlaceableInternal supplies the fixed closing tag.
     */
    public TypedPlaceable createPlaceable(PowerPointLinkInfo linkInfo, String index) {
        String placeableText = null;
        PlaceableClosingType closingType;
        switch (this) {
        case OPEN_POWERPOINT_LINK:
            closingType = PlaceableClosingType.OPEN;
            placeableText = getOpenPlaceableText(linkInfo);
            break;

        case CLOSE_POWERPOINT_LINK:
            closingType = PlaceableClosingType.CLOSE;
            break;

        case STANDALONE_POWERPOINT_LINK:
            closingType = PlaceableClosingType.STANDALONE;
            placeableText = getStandalonePlaceableText(linkInfo);
            break;

        // Not reached for the three constants, but it keeps closingType definitely assigned for
        // the compiler.
        default:
            return null;
        }

        PowerPointLinkPlaceable pptLinkPlaceable = createPlaceableInternal(closingType, placeableText, index);
        pptLinkPlaceable.setLinkInfo(linkInfo);
        return pptLinkPlaceable;
    }

    @Override
    public String type() {
        return POWERPOINT_LINK_TYPE;
    }

    /**
     * Opening and standalone placeables keep the given text; any other closing type yields null.
     */
    private PowerPointLinkPlaceable createPlaceableInternal(PlaceableClosingType closingType, String text,
            String index) {
        switch (closingType) {
        case OPEN:
            return new PowerPointLinkPlaceable(closingType, text,
                    PlaceableTypeHolder.createInstance(POWERPOINT_LINK_TYPE), index);
        case CLOSE:
            return new PowerPointLinkPlaceable(closingType, CLOSE_POWERPOINT_LINK_VALUE,
                    PlaceableTypeHolder.createInstance(POWERPOINT_LINK_TYPE), index);
        case STANDALONE:
            return new PowerPointLinkPlaceable(closingType, text,
                    PlaceableTypeHolder.createInstance(POWERPOINT_LINK_TYPE), index);
        default:
            return null;
        }
    }

    /**
     * Tries the opening pattern, then the standalone one. Returns null when neither matches, as
     * for the closing tag.
     */
    private PowerPointLinkInfo getLinkInfo(String placeableText) {
        Matcher openLinkMatcher = getOpenPptLinkRegex().matcher(placeableText);
        PowerPointLinkInfo linkInfo = null;
        if (openLinkMatcher.find()) {
            String link = openLinkMatcher.group(1);
            int actionType = Integer.parseInt(openLinkMatcher.group(2));
            String toolTip = openLinkMatcher.group(3);

            linkInfo = new PowerPointLinkInfo();
            linkInfo.setActionType(actionType);
            linkInfo.setLink(link);
            linkInfo.setToolTip(toolTip);
        }
        else {
            Matcher standaloneLinkMatcher = getStandalonePptLinkRegex().matcher(placeableText);
            if (standaloneLinkMatcher.find()) {
                String link = standaloneLinkMatcher.group(1);
                String displayText = standaloneLinkMatcher.group(2);
                // This group is not limited to digits, so Integer.parseInt throws
                // NumberFormatException when it captures something other than a whole number.
                int actionType = Integer.parseInt(standaloneLinkMatcher.group(3));
                String toolTip = standaloneLinkMatcher.group(4);

                linkInfo = new PowerPointLinkInfo();
                linkInfo.setLink(link);
                linkInfo.setDisplayText(displayText);
                linkInfo.setActionType(actionType);
                linkInfo.setToolTip(toolTip);
            }
        }

        return linkInfo;
    }

    /**
     * Values go into the template as given; String.format writes a null link or tooltip as the
     * text null.
     */
    private String getOpenPlaceableText(PowerPointLinkInfo linkInfo) {
        return String.format(OPEN_POWERPOINT_LINK_VALUE, linkInfo.getLink(), linkInfo.getActionType(),
                linkInfo.getToolTip());
    }

    /**
     * For example, link "a", display "b", action 2 and tooltip "c" give <powerpointLink link="a"
     * displayText="b" actionType="2" toolTip="c"/>.
     */
    private String getStandalonePlaceableText(PowerPointLinkInfo linkInfo) {
        return String.format(STANDALONE_POWERPOINT_LINK_VALUE, linkInfo.getLink(), linkInfo.getDisplayText(),
                linkInfo.getActionType(), linkInfo.getToolTip());
    }
}
