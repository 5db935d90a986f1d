/*
 * Creates placeables of type "x-mifElementEnd" whose text has the form <mifElementEnd tag="...">
 * and which also carry the bare tag. Callers get the one shared instance from getInstance. From
 * existing text the tag is read back with REGEX; from a bare tag the text is built with
 * STANDALONE. Both routes yield an ElementEndPlaceable with consistent text and tag.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ElementEndPlaceableType implements PlaceableType {

    private static final String PLACEABLE_TYPE = "x-mifElementEnd";

    /**
     * Format used by createPlaceableText; REGEX below reads the same shape back.
     */
    private static final String STANDALONE = "<mifElementEnd tag=\"%s\">";

    /**
     * The greedy group is anchored at both ends, so the tag runs up to the final
     * quote-and-bracket; e.g. <mifElementEnd tag="a">b"> yields a">b, which keeps the round trip
     * with STANDALONE intact.
     */
    private static final Pattern REGEX = Pattern.compile("^<mifElementEnd tag=\"(.*)\">$");

    private static ElementEndPlaceableType _elementEndPlaceableType;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the private
     * constructor makes this the only way to obtain one.
     */
    public static ElementEndPlaceableType getInstance() {
        if (_elementEndPlaceableType == null) {
            _elementEndPlaceableType = new ElementEndPlaceableType();
        }
        return _elementEndPlaceableType;
    }

    private ElementEndPlaceableType() {

    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType,
            final PlaceableContentBuilder.PlaceableContent placeableContent, final String index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String text,
            final String index) {
        // The text is kept as given and the tag is derived from it, so text that does not match
        // REGEX gives a placeable with an empty tag.
        ElementEndPlaceable elementEndPlaceable = new ElementEndPlaceable(closingType, text,
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), index);
        elementEndPlaceable.setElementEndTag(getElementEndTag(text));
        return elementEndPlaceable;
    }

    /**
     * Always standalone: for tag "Title" the text becomes <mifElementEnd tag="Title">. A null tag
     * is formatted as the word null inside the quotes, while the stored tag stays null.
     */
    public TypedPlaceable createPlaceable(final String elementEndTag, final String index) {
        ElementEndPlaceable elementEndPlaceable = new ElementEndPlaceable(PlaceableClosingType.STANDALONE,
                createPlaceableText(elementEndTag), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), index);
        elementEndPlaceable.setElementEndTag(elementEndTag);
        return elementEndPlaceable;
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

    private String createPlaceableText(final String elementEndTag) {
        return String.format(STANDALONE, elementEndTag);
    }

    private String getElementEndTag(final String text) {
        Matcher matcher = REGEX.matcher(text);

        // With ^ and $ the whole text must match; a tag containing a line break fails because .
        // does not match line terminators.
        if (matcher.find()) {
            return matcher.group(1);
        }

        return "";
    }
}
