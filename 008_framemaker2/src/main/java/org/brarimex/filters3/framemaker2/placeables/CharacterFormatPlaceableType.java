/*
 * Builds standalone placeables of type "x-mifCharacterFormat" that carry a character format name.
 * A name is formatted into a <mifCharacterFormat name="..."> tag, and tag text is parsed back into
 * a name with REGEX, so either creation path gives a placeable whose text and name agree. Only the
 * repetition-based and name-based createPlaceable overloads build anything; the other two throw
 * UnsupportedOperationException. One shared instance comes from getInstance.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CharacterFormatPlaceableType implements PlaceableType {

  private static final String PLACEABLE_TYPE = "x-mifCharacterFormat";

  private static final String STANDALONE = "<mifCharacterFormat name=\"%s\">";

  /**
   * Must match the whole text; the greedy group takes everything up to the last quote-bracket
   * pair, and since . does not match line breaks, a name holding one does not match at all.
   */
  private static final Pattern REGEX = Pattern.compile("^<mifCharacterFormat name=\"(.*)\">$");

  private static CharacterFormatPlaceableType _characterFormatPlaceableType;

  public static CharacterFormatPlaceableType getInstance() {
    if (_characterFormatPlaceableType == null) {
      _characterFormatPlaceableType = new CharacterFormatPlaceableType();
    }
    return _characterFormatPlaceableType;
  }

  private CharacterFormatPlaceableType() {
    // Do nothing
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose,
      PlaceableContentBuilder.PlaceableContent placeableContent, String localizable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose, String localizable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose, String repetition, String localizable) {
    // openOrClose is not used: the result is always standalone, with repetition kept as its text.
    CharacterFormatPlaceable characterFormatPlaceable = new CharacterFormatPlaceable(PlaceableClosingType.STANDALONE, repetition,
        PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), localizable);
    characterFormatPlaceable.setCharacterFormatName(getCharacterFormatName(repetition));
    return characterFormatPlaceable;
  }

  public TypedPlaceable createPlaceable(String characterFormatName, String localizable) {
    // For the name Emphasis the text becomes <mifCharacterFormat name="Emphasis">, and the name
    // itself is stored as passed.
    CharacterFormatPlaceable characterFormatPlaceable = new CharacterFormatPlaceable(PlaceableClosingType.STANDALONE,
        createPlaceableText(characterFormatName), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), localizable);
    characterFormatPlaceable.setCharacterFormatName(characterFormatName);
    return characterFormatPlaceable;
  }

  @Override
  public String type() {
    return PLACEABLE_TYPE;
  }

  private String createPlaceableText(String characterFormatName) {
    return String.format(STANDALONE, characterFormatName);
  }

  /**
   * Returns "" when the text is not one whole tag, so callers get an empty name, never null.
   */
  private String getCharacterFormatName(String mifCharacterFormat) {
    Matcher matcher = REGEX.matcher(mifCharacterFormat);

    if (matcher.find()) {
      return matcher.group(1);
    }
    return "";
  }
}
