/*
 * Extracts a shape's alternative text as translatable content for one object at a time. write
 * feeds the text into a content builder helper, getTranslatableContent reads the accumulated
 * content, and reset swaps in a fresh helper. Callers must read the content before reset, or it is
 * lost.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IShape;

import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

public class ShapeAltTextWriter implements PresentationObjectWriter
{
    private PowerPointTranslatableContentBuilderHelper _contentBuilderHelper;

    public ShapeAltTextWriter()
    {
        _contentBuilderHelper = new PowerPointTranslatableContentBuilderHelper();
    }

    @Override
    public TranslatableContentBuilder.TranslatableContent getTranslatableContent()
    {
        return getContentBuilderHelper().getTranslatableContent();
    }

    @Override
    public void reset()
    {
        // A fresh helper discards the previous shape's content, so content from two shapes never
        // merges.
        setContentBuilderHelper(new PowerPointTranslatableContentBuilderHelper());
    }

    @Override
    public void write(PowerPointObject powerPointObject)
    {
        // The object is cast to IShape; it must carry a shape, as it does for ALTERNATIVE_TEXT
        // objects.
        IShape shape = (IShape) powerPointObject.getObject();
        String alternativeText = shape.getAlternativeText();
        getContentBuilderHelper().writeText(alternativeText, true);
    }

    PowerPointTranslatableContentBuilderHelper getContentBuilderHelper()
    {
        return _contentBuilderHelper;
    }

    void setContentBuilderHelper(PowerPointTranslatableContentBuilderHelper contentBuilderHelper)
    {
        _contentBuilderHelper = contentBuilderHelper;
    }
}
