/*
 * A typed placeable for a font border that the constructor always types as x-fontBorder, whatever
 * the caller passes. The FontBorderInfo is attached separately through the setter.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class WordFontBorderPlaceable extends TypedPlaceable {

  /**
   * Null until setFontBorderInfo is called, because the constructor does not take it.
   */
  private FontBorderInfo _fontBorderInfo;

  public WordFontBorderPlaceable(PlaceableClosingType pcType,
      String placeableText, String tagId) {

    super(pcType, placeableText,
        PlaceableTypeHolder.createInstance("x-fontBorder"),
        tagId);
  }

  public FontBorderInfo getFontBorderInfo() {
    return _fontBorderInfo;
  }

  public void setFontBorderInfo(FontBorderInfo fontBorderInfo) {
    _fontBorderInfo = fontBorderInfo;
  }
}
