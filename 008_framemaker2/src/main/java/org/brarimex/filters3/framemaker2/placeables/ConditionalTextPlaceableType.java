/*
 * Converts between ConditionalTextInfo and standalone "x-mifConditionalText" placeables. From an
 * info it joins the conditions with colons into a <mifConditionalText conditions="..."> tag and
 * keeps that same info object; from tag text it splits the captured list into a new info. The
 * other overloads throw UnsupportedOperationException, and one shared instance comes from
 * getInstance.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ConditionalTextPlaceableType implements PlaceableType {

  private static final String PLACEABLE_TYPE = "x-mifConditionalText";

  private static final String STANDALONE = "<mifConditionalText conditions=\"%s\">";

  private static final Pattern REGEX = Pattern.compile("^<mifConditionalText conditions=\"(.*)\">$");

  /**
   * Used both to join and to split, so a condition name that contains a colon comes back as two
   * conditions after parsing.
   */
  private static final String VALUE_SEPARATOR = ":";

  private static ConditionalTextPlaceableType _conditionalTextPlaceableType;

  public static ConditionalTextPlaceableType getInstance() {
    if (_conditionalTextPlaceableType == null) {
      _conditionalTextPlaceableType = new ConditionalTextPlaceableType();
    }
    return _conditionalTextPlaceableType;
  }

  private ConditionalTextPlaceableType() {
    // Do nothing
  }

  public TypedPlaceable createPlaceable(ConditionalTextInfo conditionalText, String localizable) {
    ConditionalTextPlaceable placeable = new ConditionalTextPlaceable(PlaceableClosingType.STANDALONE,
        createPlaceableText(conditionalText), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), localizable);
    // Stores the caller's info object itself, so later edits to its list change what this
    // placeable reports while its text stays as built.
    placeable.setConditionalTextInfo(conditionalText);
    return placeable;
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose,
      PlaceableContentBuilder.PlaceableContent placeableContent, String localizable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose, String localizable) {
    throw new UnsupportedOperationException();
  }

  @Override
  public TypedPlaceable createPlaceable(PlaceableClosingType openOrClose, String repetition, String localizable) {
    // Always standalone, whatever openOrClose says.
    ConditionalTextPlaceable placeable = new ConditionalTextPlaceable(PlaceableClosingType.STANDALONE, repetition,
        PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), localizable);
    placeable.setConditionalTextInfo(createConditionalTextInfo(repetition));
    return placeable;
  }

  @Override
  public String type() {
    return PLACEABLE_TYPE;
  }

  /**
   * For conditions="A:B" this returns conditions A and B; text that is not one whole tag gives
   * null, not an empty info. String.split drops trailing empty parts, so "A:" yields just A, while
   * an empty list "" yields one empty condition.
   */
  private ConditionalTextInfo createConditionalTextInfo(String mifConditionalText) {
    Matcher matcher = REGEX.matcher(mifConditionalText);

    if (matcher.find()) {
      ConditionalTextInfo condText = new ConditionalTextInfo();

      String[] conditions = matcher.group(1).split(VALUE_SEPARATOR);
      for (String condition : conditions) {
        condText.addCondition(condition);
      }
      return condText;
    }
    return null;
  }

  private String createPlaceableText(ConditionalTextInfo conditionalText) {
    StringBuilder conditions = new StringBuilder("");
    List<String> conditionsList = conditionalText.getConditions();
    // The first condition goes in bare and each later one behind a colon, so A, B, C gives A:B:C;
    // an empty list gives conditions="".
    if (!conditionsList.isEmpty()) {
      conditions.append(conditionsList.get(0));
      for (int i = 1; i < conditionsList.size(); i++) {
        conditions.append(VALUE_SEPARATOR).append(conditionsList.get(i));
      }
    }
    return String.format(STANDALONE, conditions.toString());
  }
}
