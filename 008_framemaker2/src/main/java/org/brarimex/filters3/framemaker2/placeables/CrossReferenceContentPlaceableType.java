/*
 * Factory for CrossReferenceContentPlaceable objects under the type name
 * "x-mifCrossReferenceContent", reached through one shared instance from getInstance. It parses no
 * text and stores no value, so each supported overload only wraps its arguments with a type holder
 * made from PLACEABLE_TYPE; the PlaceableContent overload throws UnsupportedOperationException.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CrossReferenceContentPlaceableType implements PlaceableType {

  private static final String PLACEABLE_TYPE = "x-mifCrossReferenceContent";

  private static CrossReferenceContentPlaceableType _crossReferenceContentPlaceableType;

  public static CrossReferenceContentPlaceableType getInstance() {
    if (_crossReferenceContentPlaceableType == null) {
      _crossReferenceContentPlaceableType = new CrossReferenceContentPlaceableType();
    }
    return _crossReferenceContentPlaceableType;
  }

  private CrossReferenceContentPlaceableType() {
    // Do nothing
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose,
      PlaceableContentBuilder.PlaceableContent placeableContent, String localizable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose, String localizable) {
    // openOrClose is passed on as given, not forced to standalone, and no repetition text is set.
    return new CrossReferenceContentPlaceable(openOrClose, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), localizable);
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose, String repetition, String localizable) {
    // Same as the two-argument form but keeps the given repetition text.
    return new CrossReferenceContentPlaceable(openOrClose, repetition, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), localizable);
  }

  @Override
  public String type() {
    return PLACEABLE_TYPE;
  }
}
