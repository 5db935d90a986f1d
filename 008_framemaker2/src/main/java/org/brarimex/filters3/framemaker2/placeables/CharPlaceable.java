/*
 * A placeable that keeps its own _value field apart from the value given to the superclass. The
 * constructor leaves _value null, so getValue returns null until setValue is called.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class CharPlaceable extends TypedPlaceable {
   private String _value;

   public CharPlaceable(PlaceableClosingType closingType, String value, PlaceableTypeHolder type,
                        String tag) {
      super(closingType, value, type, tag);
   }

   public String getValue() {
      return _value;
   }

   public void setValue(String value) {
      _value = value;
   }

}
