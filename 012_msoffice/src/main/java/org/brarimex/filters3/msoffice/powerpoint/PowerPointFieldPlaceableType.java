/*
 * Creates field placeables in two ways. From a field type and optional content, it formats the
 * placeable text; from existing placeable text, it parses the type and content back out with one
 * regular expression. getInstance creates a single shared instance on first use. Of the four
 * createPlaceable overloads, the one taking placeable content and the one without an id throw
 * UnsupportedOperationException.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.FieldType;
import com.aspose.slides.IFieldType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * This class represents a field. It is able to create and manage a placeable
 * containing the field type plus optional content associated with it.
 *
 * Placeable syntax:
 *
 * <powerpointField type="..." [content="value"]>
 */
public class PowerPointFieldPlaceableType implements PlaceableType
{
    private static final String PLACEABLE_TYPE = "x-powerpointField";
    private static final String PLACEABLE_FIELD_TYPE = "<powerpointField type=\"%s\"";
    private static final String PLACEABLE_FIELD_CONTENT = " content=\"%s\"";

    /**
     * Group 1 is the type, which cannot contain a double quote. Group 3 is the content; it is
     * greedy and may contain quotes, since it runs to the last quote before the closing bracket.
     * Group 3 is null when the content attribute is absent.
     */
    private static final Pattern PLACEABLE_REGEX = Pattern.compile("^<powerpointField type=\"([^\"]*)\"( content=\"(.*)\")?>$");
    private static PowerPointFieldPlaceableType _powerpointFieldPlaceableType = null;

    public static PowerPointFieldPlaceableType getInstance()
    {
        if (_powerpointFieldPlaceableType == null)
        {
            _powerpointFieldPlaceableType = new PowerPointFieldPlaceableType();
        }

        return _powerpointFieldPlaceableType;
    }

    private PowerPointFieldPlaceableType()
    {

    }

    /**
     * Builds a standalone placeable whose field type and content live only in its text; they are
     * not set on the placeable object. The cast means the type must be a FieldType instance.
     */
    public TypedPlaceable createPlaceable(final IFieldType p_fieldType, final String p_fieldContent, final String p_id)
    {
        final PowerPointFieldPlaceable placeable = new PowerPointFieldPlaceable(PlaceableClosingType.STANDALONE,
                getPlaceableText((FieldType) p_fieldType, p_fieldContent), PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), p_id);

        return placeable;
    }

    public TypedPlaceable createPlaceable(final PlaceableClosingType p_closingType, final PlaceableContentBuilder.PlaceableContent p_content, final String p_id)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(final PlaceableClosingType p_closingType, final String p_placeableText)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Example: the text <powerpointField type="T" content="abc"> gives the field type that
     * PowerPointFieldUtils.getFieldType returns for "T", and content "abc". Text without a content
     * attribute gives null content, and text that does not match at all gives null for both.
     */
    public TypedPlaceable createPlaceable(final PlaceableClosingType p_closingType, final String p_placeableText, final String p_id)
    {
        final PowerPointFieldPlaceable placeable = new PowerPointFieldPlaceable(p_closingType, p_placeableText,
                PlaceableTypeHolder.createInstance(PLACEABLE_TYPE), p_id);

        placeable.setFieldType(getFieldType(p_placeableText));
        placeable.setFieldContent(getFieldContent(p_placeableText));

        return placeable;
    }

    public String type()
    {
        return PLACEABLE_TYPE;
    }

    private IFieldType getFieldType(final String p_placeableText)
    {
        final Matcher matcher = PLACEABLE_REGEX.matcher(p_placeableText);

        if (matcher.find())
        {
            return PowerPointFieldUtils.getFieldType(matcher.group(1));
        }

        return null;
    }

    private String getFieldContent(final String p_placeableText)
    {
        final Matcher matcher = PLACEABLE_REGEX.matcher(p_placeableText);

        if (matcher.find())
        {
            return matcher.group(3);
        }

        return null;
    }

    private String getPlaceableText(final FieldType p_fieldType, final String p_fieldContent)
    {
        String placeableText = String.format(PLACEABLE_FIELD_TYPE, PowerPointFieldUtils.getFieldTypeAsString(p_fieldType));

        // Content is inserted as given. A null content leaves out the attribute, which parsing
        // reads back as null content, so the round trip keeps both cases apart.
        if (p_fieldContent != null)
        {
            placeableText += String.format(PLACEABLE_FIELD_CONTENT, p_fieldContent);
        }

        placeableText += ">";

        return placeableText;
    }
}
