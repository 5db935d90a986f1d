/*
 * Converts between a structured document tag title position and SDTTitle tag text in both
 * directions. It labels each SdtTitlePlaceable with the x-structuredDocumentTagTitle type name and
 * sets its position after construction. The structured-content and text-less overloads throw
 * UnsupportedOperationException, which leaves only the position and text factories.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum SdtTitlePlaceableType implements PlaceableType {


    /**
     * Only unsigned digits match, so parsed positions are never negative.
     */
    SDT_TITLE("<SDTTitle position=\"%d\"/>", Pattern.compile("^<SDTTitle position=\"(\\d+)\"/>$")) ;

    public static final String SDT_TITLE_PLACEABLE_TYPE = "x-structuredDocumentTagTitle";
    private String _value;
    private Pattern _regex;

    private SdtTitlePlaceableType(String value, Pattern regex) {
        _value = value;
        _regex = regex;
    }

    /**
     * Backs the parsing factory. Callers can use the same pattern to test text before parsing it.
     */
    public Pattern getRegex() {
        return _regex;
    }


    public String type() {
        return SDT_TITLE_PLACEABLE_TYPE;
    }



    public String value() {
        return _value;
    }

    private String getPlaceableText(int position) {
        return String.format(value(), position);
    }


    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
                                          PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
        throw new UnsupportedOperationException();
    }


    /**
     * For example, position 1 gives text <SDTTitle position="1"/> and getPosition 1.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType placeableType, int position, String index) {
        String placeableText = getPlaceableText(position);
        SdtTitlePlaceable placeable = new SdtTitlePlaceable(placeableType, placeableText, PlaceableTypeHolder.createInstance(SDT_TITLE_PLACEABLE_TYPE), index);
        placeable.setPosition(position);
        return placeable;
    }


    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        throw new UnsupportedOperationException();
    }


    /**
     * Keeps the given text and returns null unless it is exactly one SDTTitle tag. A digit run too
     * large for an int makes parseInt throw NumberFormatException.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType placeableType, String text, String index) {
        SdtTitlePlaceable placeable = null;
        
        Matcher m = getRegex().matcher(text);
        if (m.find()) {
            Integer position = Integer.parseInt(m.group(1));
            placeable = new SdtTitlePlaceable(placeableType, text, PlaceableTypeHolder.createInstance(SDT_TITLE_PLACEABLE_TYPE), index);
            placeable.setPosition(position);
        }
        return placeable;
    }





}
