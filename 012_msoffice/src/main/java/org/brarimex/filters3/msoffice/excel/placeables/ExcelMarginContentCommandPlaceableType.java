package org.brarimex.filters3.msoffice.excel.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Excel margin section content command type implementaion
 */
public class ExcelMarginContentCommandPlaceableType implements PlaceableType {

    /**
     * Type identifier shared with ExcelMarginContentCommandPlaceable through the type holder.
     */
    public static final String MARGIN_CONTENT_COMMAND_PLACEABLE_TYPE = "x-marginContent";

    /**
     * Text form is the command wrapped in quotes, which getCommand relies on when reading it back.
     */
    private static final String MARGIN_CONTENT_COMMAND_PLACEABLE_VALUE = "<marginContent command=\"%s\"/>";

    /**
     * @return instance of excel margin section content command placeable type
     */
    public static ExcelMarginContentCommandPlaceableType createInstance() {
        return new ExcelMarginContentCommandPlaceableType();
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
     * Rebuilds a placeable from its stored text, taking the command back out of the quoted part.
     */
    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String placeableText, final String placeableIndex) {
        ExcelMarginContentCommandPlaceable commandPlaceable = new ExcelMarginContentCommandPlaceable(closingType, placeableText, placeableIndex);
        commandPlaceable.setCommand(getCommand(placeableText));

        return commandPlaceable;
    }

    /**
     * Creates excel margin content command placeable
     *
     * @param closingType
     *            Closing type of placeable
     * @param command
     *            String command for current margin content placeable
     * @param placeableIndex
     *            String representation of position index inside current placeable
     *            cell
     * @return margin section content command placeable of TypedPlaceable instance
     */
    public TypedPlaceable createCommandPlaceable(final PlaceableClosingType closingType, final String command, final String placeableIndex) {
        // Builds the text from the command so that parsing the text later gives the same command
        // back, as long as the command holds no quote.
        String placeableText = getPlaceableText(command);

        ExcelMarginContentCommandPlaceable commandPlaceable = new ExcelMarginContentCommandPlaceable(closingType, placeableText, placeableIndex);
        commandPlaceable.setCommand(command);

        return commandPlaceable;
    }

    @Override
    public String type() {
        return MARGIN_CONTENT_COMMAND_PLACEABLE_TYPE;
    }

    /**
     * @param placeableText
     * @return command of current placeable
     */
    private String getCommand(final String placeableText) {
        // Takes everything between the first and last quote, so a command holding quotes comes
        // back whole. For <marginContent command="&P"/> the result is &P.
        int firstQuotOccurrence = placeableText.indexOf("\"");
        int lastQuotOccurrence = placeableText.lastIndexOf("\"");

        // Text with no quote gives -1 for both indexes and substring(0, -1) throws; text with a
        // single quote throws as well.
        return placeableText.substring(firstQuotOccurrence + 1, lastQuotOccurrence);
    }

    /**
     * @param command
     * @return string value of {@code excel margin section content command
     * placeable} with specified command
     */
    private String getPlaceableText(final String command) {
        return String.format(MARGIN_CONTENT_COMMAND_PLACEABLE_VALUE, command);
    }
}
