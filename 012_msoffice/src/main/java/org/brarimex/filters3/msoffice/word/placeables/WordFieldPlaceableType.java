/*
 * START, SEPARATOR and END are the three parts of a Word field, and each holds a format template
 * and an anchored regex for its placeable text. createPlaceable with an XliffFieldInfo formats the
 * info into text and also stores that text in a field shared by all users of the constant.
 * createPlaceable with text parses it back into an XliffFieldInfo using the regex. Both paths mark
 * the placeable required and take the type holder from createPlaceableInternal. The remaining
 * overloads throw UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.word.XliffFieldInfo;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum WordFieldPlaceableType implements PlaceableType {

  /**
   * The value part of the regex is optional, which shifts the group numbers to type 1, whole value
   * attribute 2, value 3, position 4 and movable 5. The template always writes a value.
   */
  END("<fieldEnd type=\"%d\" value=\"%s\" position=\"%d\" movable=\"%s\"/>",
      Pattern.compile(
          "^<fieldEnd type=\"(\\d+)\"( value=\"(.*)\")? position=\"(\\d+)\" movable=\"(.*)\"/>$")),
  /**
   * The separator carries no value, so its groups are type 1, position 2 and movable 3.
   */
  SEPARATOR("<fieldSeparator type=\"%d\" position=\"%d\" movable=\"%s\"/>",
      Pattern.compile(
          "^<fieldSeparator type=\"(\\d+)\" position=\"(\\d+)\" movable=\"(.*)\"/>$")),
  /**
   * (?s) lets the value span line breaks. Its .* is greedy, so a value that contains a quote still
   * parses up to the last " position=" that fits.
   */
  START("<fieldStart type=\"%d\" value=\"%s\" position=\"%d\" movable=\"%s\"/>",
      Pattern.compile(
          "^<fieldStart type=\"(\\d+)\" value=\"(.*(?s).*)\" position=\"(\\d+)\" movable=\"(.*)\"/>$"));

  public static final String FIELD_END_PLACEABLE_TYPE = "x-fieldEnd";
  public static final String FIELD_SEPARATOR_PLACEABLE_TYPE = "x-fieldSeparator";
  public static final String FIELD_START_PLACEABLE_TYPE = "x-fieldStart";

  /**
   * Written only by the XliffFieldInfo overload and shared through the enum singleton, so it
   * reflects the most recent call on this constant.
   */
  private String _fieldText;

  private Pattern _regex;
  private String _value;

  /**
   * Leaves the regex null, so a constant built with this constructor could format text but not
   * parse it.
   */
  WordFieldPlaceableType(String value) {

    _value = value;

    _regex = null;
  }

  WordFieldPlaceableType(String value, Pattern regex) {

    _value = value;

    _regex = regex;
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

    // Null when the text does not match, and the placeable is still built with that null info.
    XliffFieldInfo fieldInfo = getFieldInfo(placeableText);

    WordFieldPlaceable fieldPlaceable = createPlaceableInternal(pcType,
        placeableText, tagId);
    fieldPlaceable.setFieldInfo(fieldInfo);
    // Both building paths mark field parts as required.
    fieldPlaceable.setRequired(true);
    return fieldPlaceable;
  }

  public TypedPlaceable createPlaceable(PlaceableClosingType pcType,
      XliffFieldInfo fieldInfo, String tagId) {

    String placeableText = getPlaceableText(fieldInfo);

    setFieldText(placeableText);

    WordFieldPlaceable fieldPlaceable = createPlaceableInternal(pcType,
        placeableText, tagId);

    fieldPlaceable.setFieldInfo(fieldInfo);
    fieldPlaceable.setRequired(true);

    return fieldPlaceable;
  }

  public String getFieldPlaceableText() {

    return _fieldText;
  }

  public String type() {

    switch (this) {
    case START:
      return FIELD_START_PLACEABLE_TYPE;
    case SEPARATOR:
      return FIELD_SEPARATOR_PLACEABLE_TYPE;
    case END:
      return FIELD_END_PLACEABLE_TYPE;
    default:
      return null;
    }
  }

  private WordFieldPlaceable createPlaceableInternal(PlaceableClosingType pcType,
      String placeableText, String tagId) {

    switch (this) {
    case START:
      return new WordFieldPlaceable(pcType, placeableText,
          PlaceableTypeHolder.createInstance(FIELD_START_PLACEABLE_TYPE),
          tagId);
    case SEPARATOR:
      return new WordFieldPlaceable(pcType, placeableText,
          PlaceableTypeHolder.createInstance(FIELD_SEPARATOR_PLACEABLE_TYPE),
          tagId);
    case END:
      return new WordFieldPlaceable(pcType, placeableText,
          PlaceableTypeHolder.createInstance(FIELD_END_PLACEABLE_TYPE),
          tagId);
    default:
      return null;
    }
  }

  /**
   * For example, with START, <fieldStart type="37" value="x" position="2" movable="true"/> yields
   * type 37, value x, position 2 and movable true. Boolean.parseBoolean treats anything other than
   * "true", in any case, as false. If nothing matches, the method falls through to return null.
   */
  private XliffFieldInfo getFieldInfo(String placeableText) {

    Matcher matcher = regex().matcher(placeableText);
    switch (this) {
    case START:
      if (matcher.find()) {
        String type = matcher.group(1);
        String value = matcher.group(2);
        String position = matcher.group(3);
        String movable = matcher.group(4);
        XliffFieldInfo txlfFieldInfo = new XliffFieldInfo(Integer.parseInt(type));
        txlfFieldInfo.setFieldValue(value);
        txlfFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.START);
        txlfFieldInfo.setFieldPosition(Integer.parseInt(position));
        txlfFieldInfo.setMovable(Boolean.parseBoolean(movable));
        return txlfFieldInfo;
      }
      break;
    case SEPARATOR:
      if (matcher.find()) {
        String type = matcher.group(1);
        String position = matcher.group(2);
        String movable = matcher.group(3);
        XliffFieldInfo txlfFieldInfo = new XliffFieldInfo(Integer.parseInt(type));
        txlfFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.SEPARATOR);
        txlfFieldInfo.setFieldPosition(Integer.parseInt(position));
        txlfFieldInfo.setMovable(Boolean.parseBoolean(movable));
        return txlfFieldInfo;
      }
      break;
    case END:
      if (matcher.find()) {
        String type = matcher.group(1);
        // Position and movable are groups 4 and 5 because the optional value wrapper is group 2.
        // When the value attribute is absent, group 3 is null and so is the field value.
        String position = matcher.group(4);
        String movable = matcher.group(5);
        XliffFieldInfo txlfFieldInfo = new XliffFieldInfo(Integer.parseInt(type));
        txlfFieldInfo.setFieldPart(XliffFieldInfo.FieldPart.END);
        txlfFieldInfo.setFieldValue(matcher.group(3));
        txlfFieldInfo.setFieldPosition(Integer.parseInt(position));
        txlfFieldInfo.setMovable(Boolean.parseBoolean(movable));
        return txlfFieldInfo;
      }
      break;
    default:
      break;
    }
    return null;
  }

  private String getPlaceableText(XliffFieldInfo fieldInfo) {

    // All four values are read before the branch, but SEPARATOR leaves out the value. A null value
    // is written through %s as the text null.
    int type = fieldInfo.getFieldType();
    String value = fieldInfo.getFieldValue();
    int position = fieldInfo.getFieldPosition();
    boolean movable = fieldInfo.isMovable();

    switch (this) {
    case START:
      return String.format(value(), type, value, position, movable);
    case SEPARATOR:
      return String.format(value(), type, position, movable);
    case END:
      return String.format(value(), type, value, position, movable);
    default:
      return null;
    }
  }

  private Pattern regex() {
    return _regex;
  }

  private void setFieldText(String fieldText) {

    _fieldText = fieldText;
  }

  private String value() {
    return _value;
  }
}
