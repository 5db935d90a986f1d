/*
 * Converts between a hyperlink value position and its tag text. One factory formats a position
 * into the tag and records it. Another parses a tag string back, keeps the text as given and reads
 * the position from the captured digits. Both label the placeable with the x-hyperlinkValue type
 * name. The structured-content and text-less overloads throw.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum HyperlinkValuePlaceableType implements PlaceableType {
    /**
     * Only unsigned digits match, so parsing yields non-negative positions.
     */
    HYPERLINK_VALUE("<hyperlinkValue position=\"%d\"/>", Pattern.compile("^<hyperlinkValue position=\"(\\d+)\"/>$")) ;

    public static final String HYPERLINK_VALUE_PLACEABLE_TYPE = "x-hyperlinkValue";
    private String _value;
    private Pattern _regex;

    private HyperlinkValuePlaceableType(String value, Pattern regex) {
        _value = value;
        _regex = regex;
    }



    /**
     * For example, position 3 gives the text <hyperlinkValue position="3"/> and getPosition 3.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, int position, String index) {
        String placeableText = getPlaceableText(position);
        HyperlinkValuePlaceable placeable = new HyperlinkValuePlaceable(closingType, placeableText,
                PlaceableTypeHolder.createInstance(HYPERLINK_VALUE_PLACEABLE_TYPE), index);
        placeable.setPosition(position);
        return placeable;
    }



    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
                                          PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
        throw new UnsupportedOperationException();
    }



    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
        throw new UnsupportedOperationException();
    }





    /**
     * Returns null instead of throwing when the text is not exactly one hyperlink value tag. A
     * digit run too large for an int makes parseInt throw NumberFormatException.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType placeableType, String text, String index) {
        HyperlinkValuePlaceable placeable = null;
        
        Matcher m = getRegex().matcher(text);
        if (m.find()) {
            Integer position = Integer.parseInt(m.group(1));
            placeable = new HyperlinkValuePlaceable(placeableType, text, PlaceableTypeHolder.createInstance(HYPERLINK_VALUE_PLACEABLE_TYPE), index);
            placeable.setPosition(position);
        }
        return placeable;
    }



    public Pattern getRegex() {
        return _regex;
    }



    public String type() {
        return HYPERLINK_VALUE_PLACEABLE_TYPE;
    }



    public String value() {
        return _value;
    }

    private String getPlaceableText(int position) {
        return String.format(value(), position);
    }

}
