/*
 * A standalone placeable that carries a building block name alongside its text.
 * BuildingBlockPlaceableType sets the name right after construction, and the name stays null until
 * setBuildingBlockName is called.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class BuildingBlockPlaceable extends TypedPlaceable {

   private String _buildingBlockName;

   public BuildingBlockPlaceable(PlaceableClosingType closingType, String value, PlaceableTypeHolder type,
                                 String tag) {
      super(closingType, value, type, tag);
   }

   public String getBuildingBlockName() {
      return _buildingBlockName;
   }

   public void setBuildingBlockName(String buildingBlockName) {
      _buildingBlockName = buildingBlockName;
   }
}
