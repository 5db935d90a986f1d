/*
 * Placeable with no fields of its own; one constructor takes repetition text and one does not, and
 * both hand every argument straight to TypedPlaceable.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CrossReferenceContentPlaceable extends TypedPlaceable {

  public CrossReferenceContentPlaceable(PlaceableClosingType openOrClose, PlaceableTypeHolder type, String localizable) {
    super(openOrClose, type, localizable);
  }

  public CrossReferenceContentPlaceable(PlaceableClosingType openOrClose, String repetition, PlaceableTypeHolder type,
      String localizable) {
    super(openOrClose, repetition, type, localizable);
  }
}
