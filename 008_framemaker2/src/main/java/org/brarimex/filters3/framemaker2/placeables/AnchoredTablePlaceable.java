/*
 * A standalone placeable that carries a table id next to its text. AnchoredTablePlaceableType
 * fills the id right after construction, and it is null until setTableId is called.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class AnchoredTablePlaceable extends TypedPlaceable {
   private String _tableId;

   public AnchoredTablePlaceable(PlaceableClosingType closingType, String value, PlaceableTypeHolder type,
                                 String tag) {
      super(closingType, value, type, tag);
   }

   public String getTableId() {
      return _tableId;
   }

   public void setTableId(String tableId) {
      _tableId = tableId;
   }

}
