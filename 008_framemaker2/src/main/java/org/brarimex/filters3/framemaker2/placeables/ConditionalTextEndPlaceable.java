/*
 * Marker placeable with no fields of its own; both constructors pass their arguments straight to
 * TypedPlaceable, one with repetition text and one without.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ConditionalTextEndPlaceable extends TypedPlaceable {

  public ConditionalTextEndPlaceable(PlaceableClosingType openOrClose, PlaceableTypeHolder type, String localizable) {
    super(openOrClose, type, localizable);
  }

  public ConditionalTextEndPlaceable(PlaceableClosingType openOrClose, String repetition, PlaceableTypeHolder type,
      String localizable) {
    super(openOrClose, repetition, type, localizable);
  }
}
