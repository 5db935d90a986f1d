/*
 * Creates building block placeables whose text and name always agree. A name is formatted into
 * text with STANDALONE, which uses a name attribute rather than an id, and REGEX pulls the name
 * back out of text. Only the value overload and the name overload build placeables, and the other
 * two interface overloads throw UnsupportedOperationException. The single instance comes from
 * getInstance.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class BuildingBlockPlaceableType implements PlaceableType {

   private static final String PLACEABLE_TYPE = "x-mifBuildingBlock";
   private static final String STANDALONE = "<mifBuildingBlock name=\"%s\">";
   private static BuildingBlockPlaceableType _buildingBlockPlaceableType;
   /**
    * Matches the whole value and inverts STANDALONE: `<mifBuildingBlock name="Note">` gives group
    * 1 = Note.
    */
   private static final Pattern REGEX = Pattern.compile("^<mifBuildingBlock name=\"(.*)\">$");

   /**
    * Creates the instance on the first call and returns that same instance on later calls.
    */
   public static BuildingBlockPlaceableType getInstance() {
      if (_buildingBlockPlaceableType == null) {
         _buildingBlockPlaceableType = new BuildingBlockPlaceableType();
      }

      return _buildingBlockPlaceableType;
   }

   private BuildingBlockPlaceableType() {
   }

   @Override
   public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent content, String tag) {
      throw new UnsupportedOperationException();
   }

   @Override
   public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String tag) {
      throw new UnsupportedOperationException();
   }

   @Override
   public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String value, String tag) {
      // closingType is not consulted, so the placeable is always STANDALONE.
      final BuildingBlockPlaceable buildingBlockPlaceable = new BuildingBlockPlaceable(
            PlaceableClosingType.STANDALONE,
            value,
            PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
            tag);

      // The name is parsed from the supplied text, keeping the text and the name in step.
      buildingBlockPlaceable.setBuildingBlockName(getBuildingBlockName(value));

      return buildingBlockPlaceable;
   }

   /**
    * Builds the text from the name: "Note" gives `<mifBuildingBlock name="Note">`, and "Note" is
    * stored as the building block name.
    */
   public TypedPlaceable createPlaceable(String buildingBlockName, String tag) {
      final BuildingBlockPlaceable characterFormatPlaceable = new BuildingBlockPlaceable(
            PlaceableClosingType.STANDALONE,
            createPlaceableText(buildingBlockName),
            PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
            tag);

      characterFormatPlaceable.setBuildingBlockName(buildingBlockName);

      return characterFormatPlaceable;
   }

   @Override
   public String type() {
      return "x-mifBuildingBlock";
   }

   private String createPlaceableText(String characterFormatName) {
      return String.format(STANDALONE, characterFormatName);
   }

   private String getBuildingBlockName(String input) {
      final Matcher matcher = REGEX.matcher(input);
      if (matcher.find()) {
         return matcher.group(1);
      }

      // A value without the expected form gives an empty name rather than null.
      return "";
   }
}
