/*
 * Builds Word smart-tag placeables, with SMART_TAG_START formatting a position into its template
 * and SMART_TAG_END using its fixed text. The PositionInfo overload and the text overload both
 * hand off to createInternal. createInternal chooses start or end from the closing type (OPEN or
 * CLOSE), not from the enum constant, and for OPEN it reads the position back out of the text with
 * this constant's regex. Formatting a start tag also stores the text in a field of the constant,
 * which getSmartTagPlaceableText later returns. The PlaceableContent overload and the
 * closing-type-only overload throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.PositionInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum SmartTagPlaceableType implements PlaceableType {
  SMART_TAG_END("<smartTagEnd/>", Pattern
      .compile("^<smartTagEnd/>$")), SMART_TAG_START(
      "<smartTagStart position=\"%d\"/>",
      Pattern.compile("^<smartTagStart position=\"(\\d+)\"/>$"));

  private static final String SMART_TAG_END_TEXT = "x-smartTagEnd";

  private static final String SMART_TAG_PLACEABLE_TYPE = "x-smartTag";

  /**
   * Written only when getPlaceableText(Integer) formats a start tag, and null before that. Enum
   * constants are singletons, so every caller shares this value and it holds whatever the most
   * recent call produced.
   */
  private String _placeableText = null;
  private Pattern _regex;
  private String _value;

  SmartTagPlaceableType(String value, Pattern regex) {

    _value = value;
    _regex = regex;
  }

  public TypedPlaceable createPlaceable(
      PlaceableClosingType closingType,
      PlaceableContentBuilder.PlaceableContent phContentInfo,
      String tagId) {

    throw new UnsupportedOperationException();
  }

  public TypedPlaceable createPlaceable(
      PlaceableClosingType closingType,
      PositionInfo positionInfo,
      String tagId) {

    // The branch follows the constant, while createInternal branches on closingType. For
    // SMART_TAG_START with position 7, the text becomes <smartTagStart position="7"/> and is also
    // stored for getSmartTagPlaceableText.
    switch (this) {
    case SMART_TAG_START:
      int position = positionInfo.getPosition();
      String placeableText = getPlaceableText(position);

      SmartTagPlaceable smartTagPlaceable = createInternal(
          closingType, placeableText, tagId);
      return smartTagPlaceable;

    case SMART_TAG_END:

      // The end tag takes its template unchanged, because that template has no format specifier.
      smartTagPlaceable = createInternal(closingType,
          value(), tagId);
      return smartTagPlaceable;

    default:
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public TypedPlaceable createPlaceable(
      PlaceableClosingType closingType, String tagId) {

    throw new UnsupportedOperationException();
  }

  public TypedPlaceable createPlaceable(
      PlaceableClosingType closingType,
      String placeableText, String tagId) {

    // OPEN and CLOSE make the same call, so the text is used as given. Any other closing type,
    // such as STANDALONE, throws here instead of reaching createInternal's null default.
    switch (closingType) {
    case OPEN:
      SmartTagPlaceable smartTagPlaceable = createInternal(
          closingType, placeableText, tagId);
      return smartTagPlaceable;
    case CLOSE:
      smartTagPlaceable = createInternal(closingType,
          placeableText, tagId);
      return smartTagPlaceable;

    default:
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Because the pattern is anchored with ^ and $, the whole string must match. A string that does
   * not match throws RuntimeException, and digits too large for an int make parseInt throw
   * NumberFormatException.
   */
  public int getPosition(String phContent) {

    Matcher matcher = regex().matcher(phContent);
    if (matcher.find()) {
      return Integer.parseInt(matcher.group(1));
    }
    throw new RuntimeException(
        "Could not parse smart tag position from placeable.");
  }

  /**
   * Returns the text from the last start-tag formatting on this constant, or null if none has
   * happened yet.
   */
  public String getSmartTagPlaceableText() {
    return getPlaceableText();
  }

  public String type() {
    switch (this) {
    case SMART_TAG_START:
      return SMART_TAG_PLACEABLE_TYPE;
    case SMART_TAG_END:
      return SMART_TAG_END_TEXT;
    default:
      throw new RuntimeException();
    }
  }

  /**
   * Both branches give the placeable the x-smartTag type holder and differ only in the marker
   * constant and the position. For OPEN, the position is parsed back from the text with this
   * constant's regex, so a text the regex does not match leaves the position null. Closing types
   * other than OPEN and CLOSE return null.
   */
  private SmartTagPlaceable createInternal(
      PlaceableClosingType closingType, String placeableText,
      String tagId) {

    switch (closingType) {
    case OPEN:

      SmartTagPlaceable smartTag = new SmartTagPlaceable(
          closingType, placeableText,
          PlaceableTypeHolder.createInstance(SMART_TAG_PLACEABLE_TYPE),
          tagId);
      smartTag.setSmartTagType(SMART_TAG_START);
      smartTag.setPosition(getPositionInfo(placeableText));
      return smartTag;
    case CLOSE:
      smartTag = new SmartTagPlaceable(closingType,
          placeableText,
          PlaceableTypeHolder.createInstance(SMART_TAG_PLACEABLE_TYPE),
          tagId);
      smartTag.setSmartTagType(SMART_TAG_END);
      return smartTag;
    default:
      return null;
    }
  }

  private String getPlaceableText() {

    return _placeableText;
  }

  /**
   * Also stores the result as a side effect, so calling this method changes what
   * getSmartTagPlaceableText returns.
   */
  private String getPlaceableText(Integer position) {

    String placeableText = String.format(value(),
        position);
    setPlaceabelText(placeableText);
    return placeableText;
  }

  /**
   * Unlike getPosition, this returns null rather than throwing when the text does not match.
   */
  private PositionInfo getPositionInfo(String placeableText) {

    Matcher matcher = regex().matcher(placeableText);
    if (matcher.find()) {
      String position = matcher.group(1);
      return new PositionInfo(Integer.parseInt(position));
    }
    return null;
  }

  private Pattern regex() {
    return _regex;
  }

  private void setPlaceabelText(String placeableText) {
    _placeableText = placeableText;
  }

  private String value() {
    return _value;
  }
}
