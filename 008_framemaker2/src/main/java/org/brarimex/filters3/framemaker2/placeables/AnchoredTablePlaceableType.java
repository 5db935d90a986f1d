/*
 * Creates anchored-table placeables and keeps their text and table id consistent. STANDALONE turns
 * an id into text, and REGEX extracts the id back out of text. The value overload and the id
 * overload build placeables, and the remaining two interface overloads throw
 * UnsupportedOperationException. getInstance hands out one lazily created instance.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class AnchoredTablePlaceableType implements PlaceableType {

   private static final String PLACEABLE_TYPE = "x-mifAnchoredTable";
   private static final String STANDALONE = "<mifAnchoredTable id=\"%s\">";
   private static AnchoredTablePlaceableType _anchoredTablePlaceableType;
   /**
    * Matches the whole value and undoes STANDALONE: `<mifAnchoredTable id="T7">` gives group 1 =
    * T7.
    */
   private static final Pattern REGEX = Pattern.compile("^<mifAnchoredTable id=\"(.*)\">$");

   /**
    * Creates the instance on the first call and returns that same instance on later calls.
    */
   public static AnchoredTablePlaceableType getInstance() {
      if (_anchoredTablePlaceableType == null) {
         _anchoredTablePlaceableType = new AnchoredTablePlaceableType();
      }

      return _anchoredTablePlaceableType;
   }

   private AnchoredTablePlaceableType() {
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
      // The closingType argument is ignored, and the result is always STANDALONE.
      final AnchoredTablePlaceable anchoredTablePlaceable = new AnchoredTablePlaceable(
            PlaceableClosingType.STANDALONE,
            value,
            PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
            tag);

      // The table id comes from parsing the given text, so both always match.
      anchoredTablePlaceable.setTableId(getTableId(value));

      return anchoredTablePlaceable;
   }

   /**
    * Builds the text from the id: tableId "T7" gives `<mifAnchoredTable id="T7">`, and "T7" is
    * stored as the table id.
    */
   public TypedPlaceable createPlaceable(String tableId, String tag) {
      final AnchoredTablePlaceable anchoredTablePlaceable = new AnchoredTablePlaceable(
            PlaceableClosingType.STANDALONE,
            createPlaceableText(tableId),
            PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
            tag);

      anchoredTablePlaceable.setTableId(tableId);

      return anchoredTablePlaceable;
   }

   @Override
   public String type() {
      return "x-mifAnchoredTable";
   }

   private String createPlaceableText(String tableId) {
      return String.format(STANDALONE, tableId);
   }

   private String getTableId(String input) {
      final Matcher matcher = REGEX.matcher(input);
      if (matcher.find()) {
         return matcher.group(1);
      }

      // Text in any other form gives an empty table id instead of null.
      return "";
   }
}
