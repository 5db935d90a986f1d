package org.brarimex.filters3.msoffice.excel.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Excel regex part placeable
 */
public class ExcelRegexPlaceable extends TypedPlaceable {
    /**
     * Holds the raw captured text, not escaped; null when the text did not match the pattern.
     */
    private String _captured;

    /**
     * Constructs excel regex part placeable
     *
     * @param closingType
     *            Closing type of placeable
     * @param placeableText
     *            text with placeholders
     * @param placeableIndex
     *            String representation of position index inside current placeable
     *            cell
     */
    public ExcelRegexPlaceable(final PlaceableClosingType closingType,
            final String placeableText, final String placeableIndex) {
        // Text and captured value are stored apart; callers keep them consistent.
        super(closingType, placeableText, PlaceableTypeHolder.createInstance(ExcelRegexPlaceableType.REGEX_PLACEABLE_TYPE),
                placeableIndex);
    }

    /**
     * @return captured of current placeable
     */
    public String getCaptured() {
        return _captured;
    }

    /**
     * Sets captured to current placeable
     *
     * @param captured
     *            captured to set
     */
    public void setCaptured(final String captured) {
        _captured = captured;
    }
}
