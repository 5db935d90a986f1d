package org.brarimex.filters3.msoffice.excel.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Excel margin section type implementaion
 */
public class ExcelMarginSectionPlaceableType implements PlaceableType {

    /**
     * Type identifier shared with ExcelMarginSectionPlaceable through the type holder.
     */
    public static final String MARGIN_SECTION_PLACEABLE_TYPE = "x-marginSection";

    /**
     * The position is written inside quotes; getPosition reads back only its first character.
     */
    private static final String MARGIN_SECTION_PLACEABLE_VALUE = "<marginSection position=\"%s\"/>";

    /**
     * @return instance of excel margin section placeable type
     */
    public static ExcelMarginSectionPlaceableType createInstance() {
        return new ExcelMarginSectionPlaceableType();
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
     * Rebuilds from text; the position is the single character after the first quote.
     */
    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String placeableText, final String placeableIndex) {
        ExcelMarginSectionPlaceable marginSectionPlaceable = new ExcelMarginSectionPlaceable(closingType, placeableText, placeableIndex);
        marginSectionPlaceable.setPosition(getPosition(placeableText));

        return marginSectionPlaceable;
    }

    /**
     * Creates excel margin section placeable
     *
     * @param closingType
     *            Closing type of placeable
     * @param position
     *            String position of margin content for current margin section
     * @param placeableIndex
     *            String representation of position index inside current placeable
     *            cell
     * @return margin section placeable of TypedPlaceable instance
     */
    public TypedPlaceable createPositionPlaceable(final PlaceableClosingType closingType, final String position, final String placeableIndex) {
        // Only one-character positions round-trip: a longer position is written in full but read
        // back as just its first character.
        String placeableText = getPlaceableText(position);

        ExcelMarginSectionPlaceable marginSectionPlaceable = new ExcelMarginSectionPlaceable(closingType, placeableText, placeableIndex);
        marginSectionPlaceable.setPosition(position);

        return marginSectionPlaceable;
    }

    @Override
    public String type() {
        return MARGIN_SECTION_PLACEABLE_TYPE;
    }

    /**
     * @param placeableText
     * @return position of current placeable
     */
    private String getPosition(final String placeableText) {
        // With no quote, indexOf gives -1 and charAt(0) returns the first character of the text
        // instead of failing.
        int firstQuotOccurrence = placeableText.indexOf("\"");

        // For <marginSection position="L"/> this returns "L". A quote as the last character throws
        // StringIndexOutOfBoundsException.
        return String.valueOf(placeableText.charAt(firstQuotOccurrence + 1));
    }

    /**
     * @param position
     * @return string value of {@code excel margin section placeable}
     * with specified position
     */
    private String getPlaceableText(final String position) {
        return String.format(MARGIN_SECTION_PLACEABLE_VALUE, position);
    }
}
