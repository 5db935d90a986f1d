/*
 * A single-constant enum that builds form-field help-key placeables of the form <formFieldHelpKey
 * position="N"/>. It can build one from a position, formatting the template, or from existing
 * text, parsing the position with the public anchored pattern. Both paths keep the caller's
 * closing type and create the type holder from this enum's type string. The overloads taking
 * neither position nor text throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum FormFieldHelpKeyPlaceableType implements PlaceableType {
    FORM_FIELD_HELP_KEY("<formFieldHelpKey position=\"%d\"/>",
            Pattern.compile("^<formFieldHelpKey position=\"(\\d+)\"/>$"));

    public static final String FORM_FIELD_HELP_KEY_PLACEABLE_TYPE = "x-formFieldHelpText";

    private String _value;
    private Pattern _regex;

    private FormFieldHelpKeyPlaceableType(String value, Pattern regex) {
        _value = value;
        _regex = regex;
    }

    /**
     * The closing type is passed through rather than fixed. Example: position 5 gives the text
     * <formFieldHelpKey position="5"/> and a placeable position of 5.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, int position, String uniqueId) {
        String value = getPlaceableText(position);
        FormFieldHelpKeyPlaceable formFieldHelpKeyPlaceable = new FormFieldHelpKeyPlaceable(closingType, value,
                PlaceableTypeHolder.createInstance(FORM_FIELD_HELP_KEY_PLACEABLE_TYPE), uniqueId);
        formFieldHelpKeyPlaceable.setPosition(position);
        return formFieldHelpKeyPlaceable;
    }

    /**
     * Returns null rather than throwing when the text does not match the whole pattern, so callers
     * must check the result. A position beyond the int range still makes parseInt throw
     * NumberFormatException.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String value, String uniqueId) {
        FormFieldHelpKeyPlaceable formFieldHelpKeyPlaceable = null;
        Matcher matcher = getRegex().matcher(value);
        if (matcher.find()) {
            Integer position = Integer.parseInt(matcher.group(1));
            formFieldHelpKeyPlaceable = new FormFieldHelpKeyPlaceable(closingType, value,
                    PlaceableTypeHolder.createInstance(FORM_FIELD_HELP_KEY_PLACEABLE_TYPE), uniqueId);
            formFieldHelpKeyPlaceable.setPosition(position);
        }
        return formFieldHelpKeyPlaceable;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent content, String uniqueId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String uniqueId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Public, so callers can test text against the same anchored pattern that the text-based
     * factory uses.
     */
    public Pattern getRegex() {
        return _regex;
    }

    public String type() {
        return FORM_FIELD_HELP_KEY_PLACEABLE_TYPE;
    }

    public String value() {
        return _value;
    }

    private String getPlaceableText(int position) {
        return String.format(value(), position);
    }
}
