/*
 * START and END build bookmark placeables, and both read and write the same <bookmark name="..."/>
 * text. One createPlaceable overload formats a BookmarkInfo's name into that text, and another
 * pulls the name back out of given text. Both first check the closing type with
 * PlaceableUtils.checkStandaloneClosingType. createPlaceableInternal then picks the type holder
 * and marker from this constant, and the BookmarkInfo is attached last.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.BookmarkInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.PlaceableUtils;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum WordBookmarkPlaceableType implements PlaceableType {
  END, START;

  public static final String BOOKMARK_END_PLACEABLE_TYPE = "x-bookmarkEnd";
  public static final String BOOKMARK_START_PLACEABLE_TYPE = "x-bookmarkStart";

  /**
   * The inline (?s) turns on DOTALL from that point onward, so the second .* can cross line
   * breaks. The group is greedy, so the name runs to the last quote before "/>. For example,
   * <bookmark name="a"b"/> gives the name a"b.
   */
  private static final Pattern BOOKMARK_INFO = Pattern
      .compile("^<bookmark name=\"(.*(?s).*)\"/>$");

  private static final String BOOKMARK_VALUE = "<bookmark name=\"%s\"/>";

  public TypedPlaceable createPlaceable(PlaceableClosingType pcType,
      BookmarkInfo bookmarkInfo, String tagId) {

    // This check runs before any text is built, so a rejected closing type never reaches
    // createPlaceableInternal.
    PlaceableUtils.checkStandaloneClosingType(pcType);

    String placeableText = getPlaceableText(bookmarkInfo);

    WordBookmarkPlaceable bookmarkPlaceable = createPlaceableInternal(pcType,
        placeableText, tagId);

    bookmarkPlaceable.setBookmarkInfo(bookmarkInfo);

    return bookmarkPlaceable;
  }

  public TypedPlaceable createPlaceable(PlaceableClosingType pcType,
      PlaceableContentBuilder.PlaceableContent phContentInfo, String tagId) {

    throw new UnsupportedOperationException();
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType pcType,
      String tagId) {

    throw new UnsupportedOperationException();
  }

  public TypedPlaceable createPlaceable(PlaceableClosingType pcType,
      String placeableText, String tagId) {

    PlaceableUtils.checkStandaloneClosingType(pcType);

    // Returns null when the text does not match. The placeable is still created, just without
    // bookmark info.
    BookmarkInfo bookmarkInfo = getBookmarkInfo(placeableText);

    WordBookmarkPlaceable bookmarkPlaceable = createPlaceableInternal(pcType,
        placeableText, tagId);

    bookmarkPlaceable.setBookmarkInfo(bookmarkInfo);

    return bookmarkPlaceable;
  }

  public String type() {
    switch (this) {
    case START:
      return BOOKMARK_START_PLACEABLE_TYPE;
    case END:
      return BOOKMARK_END_PLACEABLE_TYPE;
    default:
      return null;
    }
  }

  /**
   * START and END differ only in the type-holder string and the marker they record. The default
   * branch returns null.
   */
  private WordBookmarkPlaceable createPlaceableInternal(
      PlaceableClosingType pcType, String placeableTex, String tagId) {

    switch (this) {
    case START:
      WordBookmarkPlaceable bookmarkPlaceable = new WordBookmarkPlaceable(
          pcType,
          placeableTex,
          PlaceableTypeHolder.createInstance(BOOKMARK_START_PLACEABLE_TYPE),
          tagId);
      bookmarkPlaceable.setBookmarkPlaceableType(START);
      return bookmarkPlaceable;
    case END:
      bookmarkPlaceable = new WordBookmarkPlaceable(pcType, placeableTex,
          PlaceableTypeHolder.createInstance(BOOKMARK_END_PLACEABLE_TYPE),
          tagId);

      bookmarkPlaceable.setBookmarkPlaceableType(END);
      return bookmarkPlaceable;
    default:
      return null;
    }
  }

  private BookmarkInfo getBookmarkInfo(String placeableText) {

    Matcher matcher = BOOKMARK_INFO.matcher(placeableText);
    if (matcher.find()) {
      String bookmarkName = matcher.group(1);
      return new BookmarkInfo(bookmarkName);
    }
    return null;
  }

  private String getPlaceableText(BookmarkInfo bookmarkInfo) {

    // The name is placed into %s, so a null name is written as the text null.
    String placeableText = String.format(BOOKMARK_VALUE,
        bookmarkInfo.getBookmarkName());
    return placeableText;
  }
}
