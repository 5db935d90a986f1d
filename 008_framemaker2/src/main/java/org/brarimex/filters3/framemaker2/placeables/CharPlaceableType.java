/*
 * Builds standalone placeables of type "x-mifChar" that carry an id, either from the id itself or
 * from tag text of the form <mifChar id="...">. The two paths mirror each other: one formats the
 * id into the tag, the other pulls it back out with REGEX, so text and value agree either way. One
 * shared instance comes from getInstance.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CharPlaceableType implements PlaceableType {

  private static final String PLACEABLE_TYPE = "x-mifChar";

  private static final String STANDALONE = "<mifChar id=\"%s\">";

  /**
   * Anchored at both ends with a greedy group, so the whole text must be one tag and the id runs
   * up to the last quote-bracket pair.
   */
  private static final Pattern REGEX = Pattern.compile("^<mifChar id=\"(.*)\">$");

  private static CharPlaceableType _charPlaceableType;

  /**
   * Creates the instance on the first call and returns that same one on every later call.
   */
  public static CharPlaceableType getInstance() {
    if (_charPlaceableType == null) {
      _charPlaceableType = new CharPlaceableType();
    }
    return _charPlaceableType;
  }

  private CharPlaceableType() {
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
    // The result is always standalone, whatever openOrClose says; the repetition text is kept as
    // given and the id found in it becomes the value.
    CharPlaceable charPlaceable =
        new CharPlaceable(PlaceableClosingType.STANDALONE, repetition, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), localizable);
    charPlaceable.setValue(getValue(repetition));
    return charPlaceable;
  }

  public TypedPlaceable createPlaceable(String frameId, String localizable) {
    CharPlaceable charPlaceable =
        new CharPlaceable(PlaceableClosingType.STANDALONE, createPlaceableText(frameId), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), localizable);
    // The frameId is stored as passed, so <mifChar id="12"> is built from 12 and 12 is also the
    // value.
    charPlaceable.setValue(frameId);
    return charPlaceable;
  }

  @Override
  public String type() {
    return PLACEABLE_TYPE;
  }

  private String createPlaceableText(String frameId) {
    return String.format(STANDALONE, frameId);
  }

  /**
   * For <mifChar id="12"> this returns 12; text that is not exactly one such tag gives "" rather
   * than null.
   */
  private String getValue(String mifChar) {
    Matcher matcher = REGEX.matcher(mifChar);

    if (matcher.find()) {
      return matcher.group(1);
    }
    return "";
  }
}
