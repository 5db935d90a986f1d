/*
 * Single-constant enum that converts between a special-character position and its placeable text.
 * createPlaceable(int, String) formats the number into the template and stores it directly.
 * createPlaceable(closing type, text, tagId) parses the number back out of the text with the
 * anchored regex. Both paths use the x-specialChar type holder, and the remaining overloads throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum SpecialCharPlaceableType implements PlaceableType {
  SPECIAL_CHAR("<specialChar position=\"%d\"/>",
      Pattern.compile("^<specialChar position=\"(\\d+)\"/>$"));

  public static final String SPECIAL_CHAR_PLACEABLE_TYPE = "x-specialChar";

  private Pattern _regex;
  private String _value;

  SpecialCharPlaceableType(String value, Pattern regex) {

    _value = value;

    _regex = regex;
  }

  /**
   * Always STANDALONE. For example, position 3 gives the text <specialChar position="3"/> and also
   * sets position 3 on the placeable, with no parsing involved.
   */
  public TypedPlaceable createPlaceable(int position, String tagId) {

    SpecialCharPlaceable specialCharPlaceable = new SpecialCharPlaceable(
        PlaceableClosingType.STANDALONE,
        getPlaceableText(position),
        PlaceableTypeHolder.createInstance(SPECIAL_CHAR_PLACEABLE_TYPE),
        tagId);

    specialCharPlaceable.setPosition(position);
    return specialCharPlaceable;
  }

  public TypedPlaceable createPlaceable(PlaceableClosingType pcType,
      PlaceableContentBuilder.PlaceableContent phContentInfo, String tagId) {

    throw new UnsupportedOperationException();
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType pcType,
      String tagId) {

    throw new UnsupportedOperationException();
  }

  /**
   * The closing type is taken as given. The placeable is built first, and then getPosition throws
   * RuntimeException if phContent does not match the whole pattern, so nothing is returned in that
   * case.
   */
  public TypedPlaceable createPlaceable(PlaceableClosingType pcType,
      String phContent, String tagId) {

    SpecialCharPlaceable specialCharPlaceable = new SpecialCharPlaceable(
        pcType,
        phContent,
        PlaceableTypeHolder.createInstance(SPECIAL_CHAR_PLACEABLE_TYPE),
        tagId);

    specialCharPlaceable.setPosition(getPosition(phContent));
    return specialCharPlaceable;
  }

  /**
   * The ^ and $ anchors require an exact match, and group 1 captures only the digits. For example,
   * <specialChar position="12"/> yields 12.
   */
  public int getPosition(String phContent) {

    Matcher matcher = regex().matcher(phContent);
    if (matcher.find()) {
      return Integer.parseInt(matcher.group(1));
    }
    throw new RuntimeException(
        "Could not parse special char position from placeable.");
  }

  public String type() {
    return SPECIAL_CHAR_PLACEABLE_TYPE;
  }

  private String getPlaceableText(int position) {

    String phContent = String.format(value(), position);

    return phContent;
  }

  private Pattern regex() {
    return _regex;
  }

  private String value() {
    return _value;
  }
}
