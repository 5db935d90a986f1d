/*
 * Produces structured document tag item placeables in two ways. From a
 * StructuredDocumentTagItemInfo, its position is formatted into an SDTItem tag. From tag text, its
 * digits are parsed back into the position. Each result is an SdtItemPlaceable typed by the
 * x-structuredDocumentTagItem name, with its position set after construction. The
 * structured-content and text-less overloads throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.StructuredDocumentTagItemInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum SdtItemPlaceableType implements PlaceableType {


    /**
     * The format and the pattern mirror each other, so text built from a non-negative position
     * parses back to the same number.
     */
    SDT_ITEM("<SDTItem position=\"%d\"/>", Pattern.compile("^<SDTItem position=\"(\\d+)\"/>$")) ;

    public static final String SDT_ITEM_PLACEABLE_TYPE = "x-structuredDocumentTagItem";
    private String _value;
    private Pattern _regex;

    private SdtItemPlaceableType(String value, Pattern regex) {
        _value = value;
        _regex = regex;
    }

    public Pattern getRegex() {
        return _regex;
    }


    public String type() {
        return SDT_ITEM_PLACEABLE_TYPE;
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
     * Reads the position once and uses it for both the text and the field, so the two agree. For
     * example, position 2 gives <SDTItem position="2"/>. A null info object throws
     * NullPointerException.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, StructuredDocumentTagItemInfo structuredDocumentTagItemInfo, String index) {
        int position = structuredDocumentTagItemInfo.getPosition();
        String placeableText = getPlaceableText(position);
        SdtItemPlaceable placeable = new SdtItemPlaceable(closingType, placeableText,
                PlaceableTypeHolder.createInstance(SDT_ITEM_PLACEABLE_TYPE), index);
        placeable.setPosition(position);
        return placeable;
    }



    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        throw new UnsupportedOperationException();
    }





    /**
     * Keeps the given text unchanged and returns null when it is not exactly one SDTItem tag. A
     * digit run too large for an int makes parseInt throw.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType placeableType, String text, String index) {
        SdtItemPlaceable placeable = null;
        
        Matcher m = getRegex().matcher(text);
        if (m.find()) {
            Integer position = Integer.parseInt(m.group(1));
            placeable = new SdtItemPlaceable(placeableType, text, PlaceableTypeHolder.createInstance(SDT_ITEM_PLACEABLE_TYPE), index);
            placeable.setPosition(position);
        }
        return placeable;
    }




}
