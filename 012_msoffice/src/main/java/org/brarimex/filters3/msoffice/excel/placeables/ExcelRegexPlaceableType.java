package org.brarimex.filters3.msoffice.excel.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Excel regex placeable type implementaion
 */
public class ExcelRegexPlaceableType implements PlaceableType {

    public static final String REGEX_PLACEABLE_TYPE = "x-regex";

    /**
     * Greedy and DOTALL, so captured text holding quotes or newlines still matches up to the final
     * quote before "/>".
     */
    private static final Pattern REGEX_PLACEABLE_PATTERN = Pattern.compile("^<regex captured=\"(.*)\"/>$", Pattern.DOTALL);

    private static final String REGEX_PLACEABLE_VALUE = "<regex captured=\"%s\"/>";

    /**
     * @return instance of excel regex part placeable type
     */
    public static ExcelRegexPlaceableType createInstance() {
        return new ExcelRegexPlaceableType();
    }

    /**
     * Creates excel regex placeable
     *
     * @param closingType
     *            Closing type of placeable
     * @param capturedText
     *            String captured data for current regex placeable
     * @param placeableIndex
     *            String representation of position index inside current placeable
     *            cell
     * @return regex placeable of TypedPlaceable instance
     */
    public TypedPlaceable createCapturedPlaceable(final PlaceableClosingType closingType, final String capturedText, final String placeableIndex) {
        // The captured text goes into the quotes unescaped; the greedy pattern still reads it back
        // whole.
        String placeableText = getPlaceableText(capturedText);

        ExcelRegexPlaceable regexPlaceable = new ExcelRegexPlaceable(closingType, placeableText, placeableIndex);
        regexPlaceable.setCaptured(capturedText);

        return regexPlaceable;
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final PlaceableContentBuilder.PlaceableContent placeableContent, final String placeableIndex) {
        // method not supported for current placeable type
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String placeableIndex) {
        // method not supported for current placeable type
        throw new UnsupportedOperationException();
    }

    /**
     * Text that does not fit the pattern still yields a placeable, with captured left null.
     */
    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String placeableText, final String placeableIndex) {
        ExcelRegexPlaceable regexPlaceable = new ExcelRegexPlaceable(closingType, placeableText, placeableIndex);

        String capturedText = getCapturedText(placeableText);
        regexPlaceable.setCaptured(capturedText);

        return regexPlaceable;
    }

    @Override
    public String type() {
        return REGEX_PLACEABLE_TYPE;
    }

    /**
     * @param placeableText
     * @return data of current placeable
     */
    private String getCapturedText(final String placeableText) {
        Matcher matcher = REGEX_PLACEABLE_PATTERN.matcher(placeableText);

        // The pattern is anchored with ^ and $, so find() only succeeds when the whole text
        // matches.
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * @param capturedText
     * @return string value of {@code regex part placeable of excel}
     * with specified data
     */
    private String getPlaceableText(final String capturedText) {
        return String.format(REGEX_PLACEABLE_VALUE, capturedText);
    }
}
