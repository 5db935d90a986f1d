/*
 * Placeable that carries a ConditionalTextInfo next to its repetition text;
 * ConditionalTextPlaceableType sets it on creation, but it is null when the text did not parse as
 * a conditional text tag.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ConditionalTextPlaceable extends TypedPlaceable {

  private ConditionalTextInfo _conditionalTextInfo;

  public ConditionalTextPlaceable(PlaceableClosingType openOrClose, String repetition, PlaceableTypeHolder type,
      String localizable) {
    super(openOrClose, repetition, type, localizable);
  }

  public ConditionalTextInfo getConditionalTextInfo() {
    return _conditionalTextInfo;
  }

  public void setConditionalTextInfo(ConditionalTextInfo conditionalTextInfo) {
    _conditionalTextInfo = conditionalTextInfo;
  }

}
