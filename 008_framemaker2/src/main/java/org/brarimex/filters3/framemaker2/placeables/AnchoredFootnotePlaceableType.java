/*
 * Creates anchored-footnote placeables and keeps their text and footnote id consistent. Given an
 * id, it formats the text with STANDALONE; given existing text, it recovers the id with REGEX.
 * Only the value overload and the id overload build anything, and the other two interface
 * overloads throw UnsupportedOperationException. Callers reach the single instance through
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

public class AnchoredFootnotePlaceableType implements PlaceableType {

   private static final String PLACEABLE_TYPE = "x-mifAnchoredFootnote";
   private static final String STANDALONE = "<mifAnchoredFootnote id=\"%s\">";
   private static AnchoredFootnotePlaceableType _anchoredFootnotePlaceableType;
   /**
    * Matches the whole value and is the inverse of STANDALONE: `<mifAnchoredFootnote id="12">`
    * gives group 1 = 12.
    */
   private static final Pattern REGEX = Pattern.compile("^<mifAnchoredFootnote id=\"(.*)\">$");

   /**
    * Creates the instance on the first call and returns that same instance on later calls.
    */
   public static AnchoredFootnotePlaceableType getInstance() {
      if (_anchoredFootnotePlaceableType == null) {
         _anchoredFootnotePlaceableType = new AnchoredFootnotePlaceableType();
      }

      return _anchoredFootnotePlaceableType;
   }

   private AnchoredFootnotePlaceableType() {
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
      // The closingType argument is not consulted, so the placeable is always built as STANDALONE.
      final AnchoredFootnotePlaceable anchoredFootnotePlaceable = new AnchoredFootnotePlaceable(
            PlaceableClosingType.STANDALONE,
            value,
            PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
            tag);

      // The id is parsed out of the given text, so the text and the id always agree.
      anchoredFootnotePlaceable.setFootnoteId(getFootnoteId(value));

      return anchoredFootnotePlaceable;
   }

   /**
    * Builds the text from the id: id "12" with tag "t" gives the text `<mifAnchoredFootnote
    * id="12">` and the footnote id "12".
    */
   public TypedPlaceable createPlaceable(String footnoteId, String tag) {
      final AnchoredFootnotePlaceable anchoredFootnotePlaceable = new AnchoredFootnotePlaceable(
            PlaceableClosingType.STANDALONE,
            createPlaceableText(footnoteId),
            PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
            tag);

      anchoredFootnotePlaceable.setFootnoteId(footnoteId);

      return anchoredFootnotePlaceable;
   }

   @Override
   public String type() {
      return "x-mifAnchoredFootnote";
   }

   private String createPlaceableText(String frameId) {
      return String.format(STANDALONE, frameId);
   }

   private String getFootnoteId(String input) {
      final Matcher matcher = REGEX.matcher(input);
      if (matcher.find()) {
         return matcher.group(1);
      }

      // Text that is not in the STANDALONE form yields an empty id rather than null.
      return "";
   }
}
