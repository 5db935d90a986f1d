/*
 * A typed placeable for a special character that adds an integer position to the base placeable.
 * SpecialCharPlaceableType sets the position after it constructs the placeable.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SpecialCharPlaceable extends TypedPlaceable {

  /**
   * Stays 0 until setPosition is called.
   */
  private int _position;

  public SpecialCharPlaceable(PlaceableClosingType pcType,
      String placeableText, PlaceableTypeHolder placeableTypeHolder,
      String tagId) {

    super(pcType, placeableText, placeableTypeHolder, tagId);
  }

  public int getPosition() {
    return _position;
  }

  public void setPosition(int position) {
    _position = position;
  }
}
