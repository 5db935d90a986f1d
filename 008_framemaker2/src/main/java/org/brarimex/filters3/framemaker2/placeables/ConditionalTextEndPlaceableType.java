/*
 * Creates ConditionalTextEndPlaceable objects tagged "x-mifConditionalTextEnd" through one shared
 * instance from getInstance. Unlike the tag-parsing types, it keeps the caller's openOrClose and
 * stores no value, so it needs no pattern; only the PlaceableContent overload throws
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ConditionalTextEndPlaceableType implements PlaceableType {

  private static final String PLACEABLE_TYPE = "x-mifConditionalTextEnd";

  private static ConditionalTextEndPlaceableType _conditionalTextEndPlaceableType;

  public static ConditionalTextEndPlaceableType getInstance() {
    if (_conditionalTextEndPlaceableType == null) {
      _conditionalTextEndPlaceableType = new ConditionalTextEndPlaceableType();
    }
    return _conditionalTextEndPlaceableType;
  }

  private ConditionalTextEndPlaceableType() {
    // Do nothing
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose,
      PlaceableContentBuilder.PlaceableContent placeableContent, String localizable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose, String localizable) {
    // Without repetition text the placeable gets only its closing type, a type holder built from
    // PLACEABLE_TYPE and the localizable string.
    return new ConditionalTextEndPlaceable(openOrClose, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), localizable);
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose, String repetition, String localizable) {
    // Passes openOrClose on unchanged rather than forcing standalone, and keeps the given
    // repetition text.
    return new ConditionalTextEndPlaceable(openOrClose, repetition, PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
        localizable);
  }

  @Override
  public String type() {
    return PLACEABLE_TYPE;
  }
}
