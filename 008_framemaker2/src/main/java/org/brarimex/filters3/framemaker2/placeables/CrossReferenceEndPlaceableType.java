/*
 * Makes CrossReferenceEndPlaceable objects under the type name "x-mifCrossReferenceEnd" from one
 * shared instance. Only the PlaceableContent overload throws UnsupportedOperationException; the
 * other two keep the caller's openOrClose instead of forcing standalone and attach a type holder
 * built from PLACEABLE_TYPE.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CrossReferenceEndPlaceableType implements PlaceableType {

  private static final String PLACEABLE_TYPE = "x-mifCrossReferenceEnd";

  private static CrossReferenceEndPlaceableType _crossReferenceEndPlaceableType;

  /**
   * The instance is created on the first call and the same one is returned on each later call.
   */
  public static CrossReferenceEndPlaceableType getInstance() {
    if (_crossReferenceEndPlaceableType == null) {
      _crossReferenceEndPlaceableType = new CrossReferenceEndPlaceableType();
    }
    return _crossReferenceEndPlaceableType;
  }

  private CrossReferenceEndPlaceableType() {
    // Do nothing
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose,
      PlaceableContentBuilder.PlaceableContent placeableContent, String localizable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose, String localizable) {
    return new CrossReferenceEndPlaceable(openOrClose, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), localizable);
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose, String repetition, String localizable) {
    // Differs from the two-argument form only in keeping the given repetition text.
    return new CrossReferenceEndPlaceable(openOrClose, repetition, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), localizable);
  }

  @Override
  public String type() {
    return PLACEABLE_TYPE;
  }
}
