/*
 * Handles three tag shapes around a structured document tag: opening, closing and standalone, each
 * a constant with its own format and pattern. Building from a position uses the calling constant's
 * shape. Parsing tries all three patterns whichever constant is used, so the result does not
 * record which shape matched. Every placeable gets the x-structuredDocumentTag type name. The
 * no-argument, structured-content and text-less overloads throw.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum SdtPlaceableType implements PlaceableType {


    OPEN_SDT("<SDT position=\"%d\"/>", Pattern.compile("^<SDT position=\"(\\d+)\"/>$")),
    /**
     * The closing pattern accepts an optional slash before the bracket. Both </SDT position="5">,
     * as formatted here, and </SDT position="5"/> parse to 5.
     */
    CLOSE_SDT("</SDT position=\"%d\">", Pattern.compile("^</SDT position=\"(\\d+)\"/?>$")),
    
    STANDALONE_SDT("<StructuredDocumentTag position=\"%d\"/>", Pattern.compile("^<StructuredDocumentTag position=\"(\\d+)\"/>$"))
    
    ;

    public static final String SDT_PLACEABLE_TYPE = "x-structuredDocumentTag";
    private String _value;
    private Pattern _regex;

    private SdtPlaceableType(String value, Pattern regex) {
        _value = value;
        _regex = regex;
    }


    public TypedPlaceable createPlaceable() {
        throw new UnsupportedOperationException();
    }

    /**
     * Uses this constant's format. For example, STANDALONE_SDT with 7 gives <StructuredDocumentTag
     * position="7"/>.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType placeableType, int position, String index) {
        SdtPlaceable placeable = null;
        String placeableText = getPlaceableText(position);
        placeable = new SdtPlaceable(placeableType, placeableText, PlaceableTypeHolder.createInstance(SDT_PLACEABLE_TYPE), index);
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
     * Unlike the other placeable types here, this never returns null. Text that matches no form
     * still yields a placeable with the text kept and position -1.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType placeableType, String text, String index) {
        SdtPlaceable placeable = null;
        Integer position = -1;
        // Try the opening, closing and standalone forms in turn; position stays -1 if none matches
        Matcher matcher = OPEN_SDT.getRegex().matcher(text);
        if (matcher.find()) {
            position = Integer.parseInt(matcher.group(1));
        } else {
            matcher = CLOSE_SDT.getRegex().matcher(text);
            if (matcher.find()) {
                position = Integer.parseInt(matcher.group(1));
            } else {
                matcher = STANDALONE_SDT.getRegex().matcher(text);
                if (matcher.find()) {
                    position = Integer.parseInt(matcher.group(1));
                }
            }
        }

        // Built after the matching, so the placeable exists whatever the outcome. The closing type
        // comes only from the caller, not from which form matched.
        placeable = new SdtPlaceable(placeableType, text, PlaceableTypeHolder.createInstance(SDT_PLACEABLE_TYPE), index);
        placeable.setPosition(position);
        return placeable;
    }



    public Pattern getRegex() {
        return _regex;
    }


    public String type() {
        return SDT_PLACEABLE_TYPE;
    }



    public String value() {
        return _value;
    }

    private String getPlaceableText(int position) {
        return String.format(value(), position);
    }


}
