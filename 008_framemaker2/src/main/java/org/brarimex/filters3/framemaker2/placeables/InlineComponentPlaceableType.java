/*
 * Singleton factory for placeables of type x-mifInlineComponent, whose text is a single standalone
 * tag naming the component type. One path starts from an InlineComponentType and writes the tag
 * text with STANDALONE. The other starts from existing tag text and reads the type back out with
 * REGEX. Both paths give an InlineComponentPlaceable with STANDALONE closing type and the
 * component type set. The overloads with a PlaceableContent, or with no text value at all, throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.framemaker2.elements.InlineComponent.InlineComponentType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder.PlaceableContent;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class InlineComponentPlaceableType implements PlaceableType {

    private static final String PLACEABLE_TYPE = "x-mifInlineComponent";
    /**
     * The single %s receives InlineComponentType.getValue(), so REGEX can capture the same text
     * again when the tag is parsed.
     */
    private static final String STANDALONE = "<mifInlineComponent type=\"%s\">";
    private static final Pattern REGEX = Pattern.compile("^<mifInlineComponent type=\"(.*)\">$");

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static InlineComponentPlaceableType _inlineComponentPlaceableType;

    public static InlineComponentPlaceableType getInstance() {
        if (_inlineComponentPlaceableType == null) {
            _inlineComponentPlaceableType = new InlineComponentPlaceableType();
        }

        return _inlineComponentPlaceableType;
    }

    private InlineComponentPlaceableType() {
    }

    /**
     * Writes the tag text from the type and stores the given type object directly, so this path
     * never runs the regex.
     */
    public TypedPlaceable createPlaceable(final InlineComponentType componentType, final String id) {
        final InlineComponentPlaceable inlineComponentPlaceable = new InlineComponentPlaceable(
                PlaceableClosingType.STANDALONE, createPlaceableText(componentType),
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), id);
        inlineComponentPlaceable.setComponentType(componentType);
        return inlineComponentPlaceable;
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType,
                                          final PlaceableContent placeableBuilder, final String patternId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String patternId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType closingType, final String value,
                                          final String patternId) {
        // Whatever closingType is passed in, the placeable is built as STANDALONE.
        final InlineComponentPlaceable inlineComponentPlaceable = new InlineComponentPlaceable(
                PlaceableClosingType.STANDALONE, value, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), patternId);
        // The component type is null if value is not a tag of the expected form.
        inlineComponentPlaceable.setComponentType(getComponentType(value));
        return inlineComponentPlaceable;
    }

    @Override
    public String type() {
        return PLACEABLE_TYPE;
    }

    private String createPlaceableText(final InlineComponentType componentType) {
        return String.format(STANDALONE, componentType.getValue());
    }

    /**
     * Returns null unless the whole value matches the tag; otherwise it passes group 1 to
     * InlineComponentType.getType. For <mifInlineComponent type="x">, group 1 is x. The group is
     * greedy, so it runs up to the last quote that sits before the final >.
     */
    private InlineComponentType getComponentType(final String value) {
        final Matcher matcher = REGEX.matcher(value);
        if (matcher.find()) {
            return InlineComponentType.getType(matcher.group(1));
        }

        return null;
    }

}
