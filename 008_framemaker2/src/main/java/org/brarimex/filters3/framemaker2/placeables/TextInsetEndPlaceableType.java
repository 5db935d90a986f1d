/*
 * Supplies the single placeable type that builds TextInsetEndPlaceable objects, all tagged with
 * the fixed type string "x-mifTextInsetEnd". Callers get the shared instance from getInstance and
 * use a createPlaceable overload that takes either a plain content string or no content.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class TextInsetEndPlaceableType implements PlaceableType {

  private static final String PLACEABLE_TYPE = "x-mifTextInsetEnd";

  private static TextInsetEndPlaceableType _textInsetEndPlaceableType;

  /**
   * The instance is built on the first call and the same object is returned on every later call.
   */
  public static TextInsetEndPlaceableType getInstance() {
    if (_textInsetEndPlaceableType == null) {
      _textInsetEndPlaceableType = new TextInsetEndPlaceableType();
    }
    return _textInsetEndPlaceableType;
  }

  // Singleton
  private TextInsetEndPlaceableType() {
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
      PlaceableContentBuilder.PlaceableContent placeableContent, String placeableGuid) {
    // Structured content is not accepted here, so callers must use one of the other two overloads
    // to get an end placeable.
    throw new UnsupportedOperationException();
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableGuid) {
    // Each call wraps the type string in a new PlaceableTypeHolder and passes the caller's GUID on
    // as the placeable index.
    return new TextInsetEndPlaceable(closingType, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), placeableGuid);
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableContent,
      String placeableGuid) {
    return new TextInsetEndPlaceable(closingType, placeableContent, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
        placeableGuid);
  }

  @Override
  public String type() {
    // Returns the same constant that is put into every placeable this type creates.
    return PLACEABLE_TYPE;
  }

}
