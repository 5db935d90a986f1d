/*
 * Placeable that carries a CrossReferenceInfo beside its repetition text; the info starts null
 * until setCrossReferenceInfo is called, and the object is stored as given, so later changes to it
 * show through.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CrossReferencePlaceable extends TypedPlaceable {

  private CrossReferenceInfo _crossReferenceInfo;

  public CrossReferencePlaceable(PlaceableClosingType openOrClose, String repetition, PlaceableTypeHolder type,
      String localizable) {
    super(openOrClose, repetition, type, localizable);
  }

  public CrossReferenceInfo getCrossReferenceInfo() {
    return _crossReferenceInfo;
  }

  public void setCrossReferenceInfo(CrossReferenceInfo crossReferenceInfo) {
    _crossReferenceInfo = crossReferenceInfo;
  }
}
