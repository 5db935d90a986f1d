package org.brarimex.filters3.msoffice.excel.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Excel margin section placeable
 */
public class ExcelMarginSectionPlaceable extends TypedPlaceable {

    /**
     * Stays null until setPosition is called; the type class sets it right after construction.
     */
    private String _position;

    /**
     * Constructs excel margin section placeable
     *
     * @param closingType
     *            Closing type of placeable
     * @param placeableText
     *            text with placeholders
     * @param placeableIndex
     *            String representation of position index inside current placeable
     *            cell
     */
    public ExcelMarginSectionPlaceable(final PlaceableClosingType closingType, final String placeableText, final String placeableIndex) {
        // The text is stored as given; the position is not parsed here.
        super(closingType, placeableText, PlaceableTypeHolder.createInstance(ExcelMarginSectionPlaceableType.MARGIN_SECTION_PLACEABLE_TYPE), placeableIndex);
    }

    /**
     * @return position of current placeable
     */
    public String getPosition() {
        return _position;
    }

    /**
     * Sets position to current placeable
     *
     * @param position
     *            string position value
     */
    public void setPosition(final String position) {
        _position = position;
    }
}
