/*
 * Defines the placeable that marks the end of a text inset; both constructors only forward their
 * arguments to TypedPlaceable and add no state of their own.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class TextInsetEndPlaceable extends TypedPlaceable {

  public TextInsetEndPlaceable(PlaceableClosingType closingType, PlaceableTypeHolder type, String index) {
    super(closingType, type, index);
  }

  /**
   * Unlike the other constructor, this one also passes text content through to the base class.
   */
  public TextInsetEndPlaceable(PlaceableClosingType closingType, String placeableContent, PlaceableTypeHolder type,
      String index) {
    super(closingType, placeableContent, type, index);
  }
}
