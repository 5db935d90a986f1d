/*
 * Carries nothing beyond what TypedPlaceable holds; both constructors, with and without repetition
 * text, forward their arguments unchanged to the matching superclass constructor.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CrossReferenceEndPlaceable extends TypedPlaceable {

  public CrossReferenceEndPlaceable(PlaceableClosingType openOrClose, PlaceableTypeHolder type, String localizable) {
    super(openOrClose, type, localizable);
  }

  public CrossReferenceEndPlaceable(PlaceableClosingType openOrClose, String repetition, PlaceableTypeHolder type,
      String localizable) {
    super(openOrClose, repetition, type, localizable);
  }
}
