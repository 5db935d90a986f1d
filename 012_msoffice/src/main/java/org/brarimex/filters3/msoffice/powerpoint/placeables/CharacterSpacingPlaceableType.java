/*
 * Creates opening and closing character-spacing placeables whose text is a
 * powerpointCharacterSpacing tag with the spacing number in its value attribute. Code that builds
 * content calls createOpeningPlaceable with a float and createClosingPlaceable. createPlaceable
 * instead rebuilds a placeable from existing tag text and reads the number back out of it with
 * REGEX. A single shared instance is handed out by getInstance.
 */
package org.brarimex.filters3.msoffice.powerpoint.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CharacterSpacingPlaceableType implements PlaceableType {
    public static final String TYPE = "x-powerpointCharacterSpacing"; //$NON-NLS-1$

    private static final String CLOSE_VALUE = "</powerpointCharacterSpacing>"; //$NON-NLS-1$
    private static final String OPEN_VALUE = "<powerpointCharacterSpacing value=\"%s\">"; //$NON-NLS-1$
    /**
     * Anchored at both ends, so only a whole opening tag matches; group 1 is the attribute text.
     */
    private static final Pattern REGEX = Pattern.compile("^<powerpointCharacterSpacing value=\"(.*)\">$"); //$NON-NLS-1$
    private static CharacterSpacingPlaceableType _placeableType;

    public static CharacterSpacingPlaceableType getInstance() {
        // Created lazily on the first call and reused afterwards.
        if (_placeableType == null) {
            _placeableType = new CharacterSpacingPlaceableType();
        }
        return _placeableType;
    }

    private CharacterSpacingPlaceableType() {
    }

    public TypedPlaceable createClosingPlaceable(String regExMatchGroupName) {
        // The spacing is not set here, so a closing placeable built this way holds 0.
        return new CharacterSpacingPlaceable(PlaceableClosingType.CLOSE, CLOSE_VALUE, PlaceableTypeHolder.createInstance(TYPE), regExMatchGroupName);
    }

    public TypedPlaceable createOpeningPlaceable(float characterSpacingValue, String regExMatchGroupName) {
        final CharacterSpacingPlaceable placeable = new CharacterSpacingPlaceable(PlaceableClosingType.OPEN,
                                                                                  createPlaceableText(characterSpacingValue),
                                                                                  PlaceableTypeHolder.createInstance(TYPE),
                                                                                  regExMatchGroupName);
        // Stores the same number that was formatted into the text, so the tag and the field agree.
        placeable.setCharacterSpacing(characterSpacingValue);
        return placeable;
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType type, PlaceableContentBuilder.PlaceableContent placeableContent, String regExMatchGroupName) {
        // Only the overload that takes the placeable text is supported; this variant and the next
        // one throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType type, String regExMatchGroupName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType type, String placeableText, String regExMatchGroupName) {
        CharacterSpacingPlaceable placeable = null;
        switch (type) {
            case OPEN:
                // An opening tag keeps the caller's text as given; a closing tag always gets the
                // fixed CLOSE_VALUE.
                placeable = new CharacterSpacingPlaceable(type, placeableText, PlaceableTypeHolder.createInstance(TYPE), regExMatchGroupName);
                break;
            case CLOSE:
                placeable = new CharacterSpacingPlaceable(type, CLOSE_VALUE, PlaceableTypeHolder.createInstance(TYPE), regExMatchGroupName);
                break;
            default:
                break;
        }
        // The value comes from the caller's text, so closing-tag text, which does not match REGEX,
        // yields 0.
        placeable.setCharacterSpacing(getValue(placeableText));
        return placeable;
    }

    @Override
    public String type() {
        return TYPE;
    }

    private String createPlaceableText(float characterSpacingValue) {
        // %s prints the float in its Java string form, so 2.5f becomes value="2.5", which getValue
        // parses back to 2.5.
        return String.format(OPEN_VALUE, characterSpacingValue);
    }

    private float getValue(String placeableText) {
        final Matcher matcher = REGEX.matcher(placeableText);
        if (matcher.find()) {
            // A captured value that is not a number makes Float.parseFloat throw
            // NumberFormatException.
            return Float.parseFloat(matcher.group(1));
        } else {
            return 0;
        }
    }
}
