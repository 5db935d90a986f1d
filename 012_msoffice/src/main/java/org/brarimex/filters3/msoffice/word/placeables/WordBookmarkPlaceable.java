/*
 * A typed placeable for a Word bookmark that carries its BookmarkInfo and whether it is a START or
 * END marker. WordBookmarkPlaceableType sets both fields after construction.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import org.brarimex.filters3.msoffice.word.BookmarkInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class WordBookmarkPlaceable extends TypedPlaceable {

  /**
   * Null until set. It also stays null when the placeable was built from text that did not match
   * the bookmark pattern.
   */
  private BookmarkInfo _bookmarkInfo;

  /**
   * Set to the same constant that built this placeable, which mirrors its x-bookmarkStart or
   * x-bookmarkEnd type holder.
   */
  private WordBookmarkPlaceableType _bookmarkPlaceableType;

  public WordBookmarkPlaceableType getBookmarkPlaceableType() {
    return _bookmarkPlaceableType;
  }

  public void setBookmarkPlaceableType(
      WordBookmarkPlaceableType bookmarkPlaceableType) {

    _bookmarkPlaceableType = bookmarkPlaceableType;
  }

  public WordBookmarkPlaceable(PlaceableClosingType pcType,
      String placeableText, PlaceableTypeHolder placeableTypeHolder,
      String tagId) {

    super(pcType, placeableText, placeableTypeHolder, tagId);
  }

  public BookmarkInfo getBookmarkInfo() {
    return _bookmarkInfo;
  }

  public void setBookmarkInfo(BookmarkInfo bookmarkInfo) {
    _bookmarkInfo = bookmarkInfo;
  }
}
