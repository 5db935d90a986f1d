/*
 * A single-constant enum that builds form-field status-bar placeables of the form
 * <formFieldStatusBar position="N"/>. It can build one from a position, formatting the template,
 * or from existing text, parsing the position with the public anchored pattern. Both paths keep
 * the caller's closing type and create a fresh type holder from this enum's type string. The
 * overloads taking neither position nor text throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum FormFieldStatusBarPlaceableType implements PlaceableType {
    FORM_FIELD_STATUS_BAR("<formFieldStatusBar position=\"%d\"/>",
            Pattern.compile("^<formFieldStatusBar position=\"(\\d+)\"/>$"));

    public static final String FORM_FIELD_STATUS_BAR_PLACEABLE_TYPE = "x-formFieldStatusBar";

    private String _value;
    private Pattern _regex;

    private FormFieldStatusBarPlaceableType(String value, Pattern regex) {
        _value = value;
        _regex = regex;
    }

    /**
     * The closing type is passed through rather than fixed. Example: position 9 gives the text
     * <formFieldStatusBar position="9"/> and a placeable position of 9.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, int position, String uniqueId) {
        String value = getPlaceableText(position);
        FormFieldStatusBarPlaceable formFieldStatusBarPlaceable = new FormFieldStatusBarPlaceable(closingType, value,
                PlaceableTypeHolder.createInstance(FORM_FIELD_STATUS_BAR_PLACEABLE_TYPE), uniqueId);
        formFieldStatusBarPlaceable.setPosition(position);
        return formFieldStatusBarPlaceable;
    }

    /**
     * Returns null rather than throwing when the text does not match the whole pattern, so callers
     * must check the result before use. A digit run beyond the int range makes parseInt throw
     * NumberFormatException.
     */
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String value, String uniqueId) {
        FormFieldStatusBarPlaceable formFieldStatusBarPlaceable = null;
        Matcher matcher = getRegex().matcher(value);
        if (matcher.find()) {
            Integer position = Integer.parseInt(matcher.group(1));
            formFieldStatusBarPlaceable = new FormFieldStatusBarPlaceable(closingType, value,
                    PlaceableTypeHolder.createInstance(FORM_FIELD_STATUS_BAR_PLACEABLE_TYPE), uniqueId);
            formFieldStatusBarPlaceable.setPosition(position);
        }
        return formFieldStatusBarPlaceable;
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
        return FORM_FIELD_STATUS_BAR_PLACEABLE_TYPE;
    }

    public String value() {
        return _value;
    }

    private String getPlaceableText(int position) {
        return String.format(value(), position);
    }
}
