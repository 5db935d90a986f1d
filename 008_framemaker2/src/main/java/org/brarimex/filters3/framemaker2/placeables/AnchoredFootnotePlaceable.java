/*
 * A standalone placeable that carries a footnote id alongside its text.
 * AnchoredFootnotePlaceableType sets the id right after construction, and the id stays null until
 * setFootnoteId is called.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class AnchoredFootnotePlaceable extends TypedPlaceable {
   private String _footnoteId;

   public AnchoredFootnotePlaceable(PlaceableClosingType closingType, String value, PlaceableTypeHolder type,
                                    String tag) {
      super(closingType, value, type, tag);
   }

   public String getFootnoteId() {
      return _footnoteId;
   }

   public void setFootnoteId(String footnoteId) {
      _footnoteId = footnoteId;
   }

}
