/*
 * Placeable for a PowerPoint field that carries, besides its text, the field type and optional
 * field content. Both start as null. In PowerPointFieldPlaceableType, the createPlaceable overload
 * taking closing type, text and id fills them from the parsed text, while the overload taking a
 * field type leaves them unset.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IFieldType;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * This class is used to store attributes that are necessary to handle the
 * domain object associated with a field.
 */
public class PowerPointFieldPlaceable extends TypedPlaceable
{
    private IFieldType _fieldType;
    /**
     * Null when the placeable text has no content attribute.
     */
    private String _fieldContent;

    public PowerPointFieldPlaceable(final PlaceableClosingType p_closingType, final String p_placeableText, final PlaceableTypeHolder p_type,
            final String p_id)
    {
        super(p_closingType, p_placeableText, p_type, p_id);
    }

    public IFieldType getFieldType()
    {
        return _fieldType;
    }

    public void setFieldType(final IFieldType p_fieldType)
    {
        _fieldType = p_fieldType;
    }

    public String getFieldContent()
    {
        return _fieldContent;
    }

    public void setFieldContent(final String p_fieldContent)
    {
        _fieldContent = p_fieldContent;
    }
}
