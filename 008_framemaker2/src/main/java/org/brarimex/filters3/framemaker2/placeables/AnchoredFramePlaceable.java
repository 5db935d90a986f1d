/*
 * A standalone placeable that carries a frame id alongside its text. AnchoredFramePlaceableType
 * sets the id right after construction, and it stays null until setFrameId is called.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class AnchoredFramePlaceable extends TypedPlaceable {
   private String _frameId;

   public AnchoredFramePlaceable(PlaceableClosingType closingType, String value, PlaceableTypeHolder type,
                                 String tag) {
      super(closingType, value, type, tag);
   }

   public String getFrameId() {
      return _frameId;
   }

   public void setFrameId(String frameId) {
      _frameId = frameId;
   }

}
