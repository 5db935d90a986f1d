/*
 * Turns a PositionInfo into start or end tag text for a preselected item, and parses such text
 * back into a placeable carrying a new PositionInfo. The two constants differ only in their
 * format. They share one pattern, so parsing through either accepts start and end tags alike, and
 * the result does not say which one matched. The structured-content and text-less overloads throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum SdtPreselectedItemPlaceableType implements PlaceableType {
 
    SDT_PRESELECTED_ITEM_START("<SdtPreselectedItem position=\"%d\">"),
    SDT_PRESELECTED_ITEM_END("</SdtPreselectedItem position=\"%d\">")
    ;

    /**
     * The optional slash after the opening bracket lets one pattern cover both formats. For
     * example, <SdtPreselectedItem position="4"> and </SdtPreselectedItem position="4"> both yield
     * 4.
     */
    private static final Pattern REGEX = Pattern.compile("^</?SdtPreselectedItem position=\"(\\d+)\">$");

    public static final String SDT_PRESELECTED_ITEM_PLACEABLE_TYPE = "x-structuredDocumentTagPreselectedItem";
    private String _value;

    private SdtPreselectedItemPlaceableType(String value) {
        _value = value;
    }




    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
                                          PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
        throw new UnsupportedOperationException();
    }



    /**
     * Keeps the caller's PositionInfo object rather than a new one. A null one throws
     * NullPointerException while the text is formatted.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PositionInfo positionInfo, String index) {
        String placeableText = getPlaceableText(positionInfo);
        SdtPreselectedItemPlaceable placeable = new SdtPreselectedItemPlaceable(closingType, placeableText, index);
        placeable.setPositionInfo(positionInfo);
        return placeable;
    }



    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        throw new UnsupportedOperationException();
    }




    /**
     * Returns null when the text is not exactly one start or end tag.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType placeableType, String text, String index) {
        SdtPreselectedItemPlaceable placeable = null;
        
        Matcher m = REGEX.matcher(text);
        if (m.find()) {
            Integer position = Integer.parseInt(m.group(1));
            placeable = new SdtPreselectedItemPlaceable(placeableType, text, index);
            placeable.setPositionInfo(new PositionInfo(position));
        }
        return placeable;
    }



    public String type() {
        return SDT_PRESELECTED_ITEM_PLACEABLE_TYPE;
    }



    private String getPlaceableText(PositionInfo position) {
        return String.format(value(), position.getPosition());
    }

    private String value() {
        return _value;
    }

}
