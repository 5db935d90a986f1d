/*
 * Creates anchored-frame placeables whose text and frame id always agree. An id is turned into
 * text through STANDALONE, and text is turned back into an id through REGEX. Only the value
 * overload and the id overload work, and the other two interface overloads throw
 * UnsupportedOperationException. A single lazily created instance is returned by getInstance.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class AnchoredFramePlaceableType implements PlaceableType {

   private static final String PLACEABLE_TYPE = "x-mifAnchoredFrame";
   private static final String STANDALONE = "<mifAnchoredFrame id=\"%s\">";
   private static AnchoredFramePlaceableType _anchoredFramePlaceableType;
   /**
    * Matches the whole value and is the inverse of STANDALONE: `<mifAnchoredFrame id="F3">` gives
    * group 1 = F3.
    */
   private static final Pattern REGEX = Pattern.compile("^<mifAnchoredFrame id=\"(.*)\">$");

   /**
    * Creates the instance on the first call and returns that same instance on later calls.
    */
   public static AnchoredFramePlaceableType getInstance() {
      if (_anchoredFramePlaceableType == null) {
         _anchoredFramePlaceableType = new AnchoredFramePlaceableType();
      }

      return _anchoredFramePlaceableType;
   }

   private AnchoredFramePlaceableType() {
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
      // Whatever closingType is passed, the placeable is built as STANDALONE.
      final AnchoredFramePlaceable anchoredFramePlaceable = new AnchoredFramePlaceable(PlaceableClosingType.STANDALONE,
            value,
            PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
            tag);

      // The frame id is recovered from the supplied text rather than passed separately.
      anchoredFramePlaceable.setFrameId(getFrameId(value));

      return anchoredFramePlaceable;
   }

   /**
    * Builds the text from the id: frameId "F3" gives `<mifAnchoredFrame id="F3">`, and "F3" is
    * stored as the frame id.
    */
   public TypedPlaceable createPlaceable(String frameId, String tag) {
      final AnchoredFramePlaceable anchoredFramePlaceable = new AnchoredFramePlaceable(PlaceableClosingType.STANDALONE,
            createPlaceableText(frameId),
            PlaceableTypeHolder.createInstance(PLACEABLE_TYPE),
            tag);

      anchoredFramePlaceable.setFrameId(frameId);

      return anchoredFramePlaceable;
   }

   @Override
   public String type() {
      return "x-mifAnchoredFrame";
   }

   private String createPlaceableText(String frameId) {
      return String.format(STANDALONE, frameId);
   }

   private String getFrameId(String input) {
      final Matcher matcher = REGEX.matcher(input);
      if (matcher.find()) {
         return matcher.group(1);
      }

      // Any value not in the STANDALONE form produces an empty frame id, never null.
      return "";
   }
}
