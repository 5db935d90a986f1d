/*
 * A typed placeable for one part of a Word field that carries the parsed or supplied
 * XliffFieldInfo. WordFieldPlaceableType sets that info after construction.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.filters3.msoffice.word.XliffFieldInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class WordFieldPlaceable extends TypedPlaceable {

  /**
   * Null until set. It also stays null when the source text did not match the part's pattern.
   */
  private XliffFieldInfo _fieldInfo;

  public WordFieldPlaceable(PlaceableClosingType pcType,
      String placeableText, PlaceableTypeHolder placeableTypeHolder,
      String tagId) {

    super(pcType, placeableText, placeableTypeHolder, tagId);
  }

  public XliffFieldInfo getFieldInfo() {
    return _fieldInfo;
  }

  public void setFieldInfo(XliffFieldInfo fieldInfo) {
    _fieldInfo = fieldInfo;
  }
}
