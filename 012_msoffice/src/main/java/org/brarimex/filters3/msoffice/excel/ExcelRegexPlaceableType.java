/*
 * Builds "x-regex" placeables in two directions. createCapturedPlaceable wraps captured text into
 * the form <regex captured="..."/>, and the three-argument createPlaceable parses that form back
 * out of placeable text. Both store the captured string on the ExcelRegexPlaceable, while the
 * other creation variants throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.excel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ExcelRegexPlaceableType implements PlaceableType {

    public static final String REGEX_PLACEABLE_TYPE = "x-regex";

    /**
     * The pattern is anchored at both ends and uses DOTALL, so captured text may span lines. Its
     * greedy group runs to the last quote before "/>", so a"b written as <regex captured="a"b"/>
     * reads back as a"b.
     */
    private static final Pattern REGEX_PLACEABLE_PATTERN = Pattern.compile("^<regex captured=\"(.*)\"/>$", Pattern.DOTALL);

    private static final String REGEX_PLACEABLE_VALUE = "<regex captured=\"%s\"/>";

    public static ExcelRegexPlaceableType createInstance() {
        return new ExcelRegexPlaceableType();
    }

    public TypedPlaceable createCapturedPlaceable(PlaceableClosingType closingType, String capturedText, String index) {
        String placeableText = getPlaceableText(capturedText);
        ExcelRegexPlaceable regexPlaceable = new ExcelRegexPlaceable(closingType, placeableText, index);
        regexPlaceable.setCaptured(capturedText);
        return regexPlaceable;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        throw new UnsupportedOperationException();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index) {
        ExcelRegexPlaceable regexPlaceable = new ExcelRegexPlaceable(closingType, text, index);
        String capturedText = getCapturedText(text);
        regexPlaceable.setCaptured(capturedText);
        return regexPlaceable;
    }

    public String type() {
        return REGEX_PLACEABLE_TYPE;
    }

    /**
     * Returns null when the text is not exactly in the wrapper form, which leaves the placeable's
     * captured value null.
     */
    private String getCapturedText(String text) {
        Matcher matcher = REGEX_PLACEABLE_PATTERN.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Inserts the captured text without escaping: "12" becomes <regex captured="12"/>.
     */
    private String getPlaceableText(String capturedText) {
        String placeableText = String.format(REGEX_PLACEABLE_VALUE, capturedText);
        return placeableText;
    }
}
