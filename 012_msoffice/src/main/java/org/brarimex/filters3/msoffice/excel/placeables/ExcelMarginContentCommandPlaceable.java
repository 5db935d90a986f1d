package org.brarimex.filters3.msoffice.excel.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Excel margin section content command placeable
 */
public class ExcelMarginContentCommandPlaceable extends TypedPlaceable {

    /**
     * Stays null until setCommand is called; both factory paths in the type class set it right
     * after construction.
     */
    private String _command;

    /**
     * Constructs excel margin section content command placeable
     *
     * @param closingType
     *            Closing type of placeable
     * @param placeableText
     *            String representation of current placeable
     * @param placeableIndex
     *            String representation of position index inside current placeable
     *            cell
     */
    public ExcelMarginContentCommandPlaceable(final PlaceableClosingType closingType, final String placeableText, final String placeableIndex) {
        // The text is stored as given; the command is not parsed here, so callers must set it to
        // match the text.
        super(closingType, placeableText, PlaceableTypeHolder.createInstance(ExcelMarginContentCommandPlaceableType.MARGIN_CONTENT_COMMAND_PLACEABLE_TYPE),
                placeableIndex);
    }

    /**
     * @return command of current placeable
     */
    public String getCommand() {
        return _command;
    }

    /**
     * Sets command to current placeable
     *
     * @param command
     *            string command value
     */
    public void setCommand(final String command) {
        _command = command;
    }
}
