/*
 * Converts between a bare value and a self-closing <mifHexChar value="..."/> tag, producing
 * HexCharPlaceable objects of type x-mifHexChar. The single enum constant HEX_CHAR pairs the
 * format used for writing with the anchored pattern used for reading, so the two must describe the
 * same tag. Text can be parsed into a placeable with any closing type, or a value can be rendered
 * into a STANDALONE one.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum HexCharPlaceableType implements PlaceableType{

    /**
     * Format and pattern must stay in step: a value v is written as <mifHexChar value="v"/> and
     * read back as v from group 1. The greedy (.*) together with the anchors takes everything up
     * to the last "/>, so a value containing a quote still reads back whole.
     */
    HEX_CHAR("<mifHexChar value=\"%s\"/>", Pattern.compile("^<mifHexChar value=\"(.*)\"/>$"));

    private static final String HEX_CHAR_TYPE = "x-mifHexChar";

    private String _value;
    private Pattern _regex;

    HexCharPlaceableType(String value, Pattern regex) {
        _value = value;
        _regex = regex;
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content,
            String id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps closingType and content as given. The value is parsed from content and is null when
     * content is not exactly one mifHexChar tag.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String content,
            String id) {
        HexCharPlaceable result = new HexCharPlaceable(
                closingType,
                content,
                PlaceableTypeHolder.createInstance(HEX_CHAR_TYPE), id);

        result.setHexChar(getHexChar(content));

        return result;
    }

    /**
     * Always STANDALONE. The value is put into the text without escaping and is stored as it was
     * passed.
     */
    public TypedPlaceable createPlaceable(String hexCharValue, String id) {
        HexCharPlaceable result = new HexCharPlaceable(
                PlaceableClosingType.STANDALONE,
                getStringContent(hexCharValue),
                PlaceableTypeHolder.createInstance(HEX_CHAR_TYPE), id);

        result.setHexChar(hexCharValue);

        return result;
    }

    @Override
    public String type() {
        return HEX_CHAR_TYPE;
    }

    /**
     * Returns null when there is no match, whereas the two HTML placeable types return an empty
     * string.
     */
    private String getHexChar(String content) {
        Matcher matcher = getRegex().matcher(content);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    private Pattern getRegex() {
        return _regex;
    }

    private String getStringContent(String hexCharValue) {
        return String.format(getValue(), hexCharValue);
    }

    private String getValue() {
        return _value;
    }
}
