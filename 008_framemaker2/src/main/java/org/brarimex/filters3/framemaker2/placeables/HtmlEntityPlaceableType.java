/*
 * Converts between a bare value and a <mifHtmlEntity value="..."> tag, producing
 * HtmlEntityPlaceable objects of type x-mifHtmlEntity. The STANDALONE format writes the tag, and
 * the anchored REGEX reads the value back from group 1, so the two must stay in step. One shared
 * instance comes from getInstance.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class HtmlEntityPlaceableType implements PlaceableType {

    private static final String PLACEABLE_TYPE = "x-mifHtmlEntity";

    /**
     * There is no slash before >, and REGEX expects exactly this form.
     */
    private static final String STANDALONE = "<mifHtmlEntity value=\"%s\">";

    /**
     * The greedy (.*) with the anchors captures everything up to the last ">, so a value that
     * contains a quote still reads back whole.
     */
    private static final Pattern REGEX = Pattern
            .compile("^<mifHtmlEntity value=\"(.*)\">$");

    private static HtmlEntityPlaceableType _htmlEntityPlaceableType;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HtmlEntityPlaceableType getInstance() {
        if (_htmlEntityPlaceableType == null) {
            _htmlEntityPlaceableType = new HtmlEntityPlaceableType();
        }
        return _htmlEntityPlaceableType;
    }

    private HtmlEntityPlaceableType() {

    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String id) {
        throw new UnsupportedOperationException();
    }

    /**
     * The value is parsed from text, and when text is not exactly one such tag the value is the
     * empty string rather than null.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String text, String id) {
        HtmlEntityPlaceable htmlEntityPlaceable = new HtmlEntityPlaceable(
                PlaceableClosingType.STANDALONE, text,
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), id);
        htmlEntityPlaceable.setHtmlEntityValue(getHtmlEntityValue(text));

        return htmlEntityPlaceable;
    }

    /**
     * For example, the value amp gives the text <mifHtmlEntity value="amp">. The value is stored
     * directly rather than parsed back from the text.
     */
    public TypedPlaceable createPlaceable(String htmlElementValue, String id) {
        HtmlEntityPlaceable htmlEntityPlaceable = new HtmlEntityPlaceable(
                PlaceableClosingType.STANDALONE, createPlaceableText(htmlElementValue),
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), id);
        htmlEntityPlaceable.setHtmlEntityValue(htmlElementValue);

        return htmlEntityPlaceable;
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

    private String createPlaceableText(String htmlElementValue) {
        return String.format(STANDALONE, htmlElementValue);
    }

    /**
     * Returns group 1 of the anchored match, or the empty string when there is no match.
     */
    private String getHtmlEntityValue(String text) {
        Matcher matcher = REGEX.matcher(text);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return StringUtils.EMPTY;
    }
}
