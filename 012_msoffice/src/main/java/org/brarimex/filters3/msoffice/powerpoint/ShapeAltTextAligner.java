/*
 * Writes translated text back as a shape's alternative text: align appends the text of each holder
 * in order, and complete replaces the shape's alternative text with the joined result. Break
 * placeables contribute text converted by the inherited getBreakPlaceableText, and hyperlink
 * portions are dropped.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IShape;

import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;

public class ShapeAltTextAligner extends AbstractPresentationObjectAligner
{
    private IShape _shape;

    /**
     * Collects text across align calls until complete; nothing is written to the shape before
     * then.
     */
    private StringBuilder _shapeAltText;

    public ShapeAltTextAligner(IShape shape)
    {
        _shape = shape;
        _shapeAltText = new StringBuilder();
    }

    @Override
    public void addHyperlinkPortion(String portionText, String targetUrl)
    {
        // only one alt text can be applied to shape.
        // there is no support for link.
    }

    @Override
    public void align(TextHolder textHolder)
    {
        String text;
        if (textHolder instanceof BreakPlaceable)
        {
            text = getBreakPlaceableText((BreakPlaceable) textHolder);
        }
        else
        {
            text = textHolder.getText();
        }
        getShapeAltText().append(text);
    }

    @Override
    public void complete()
    {
        // Replaces any existing alternative text; text for one shape must therefore arrive
        // entirely before complete is called.
        getShape().setAlternativeText(getShapeAltText().toString());
    }

    private IShape getShape()
    {
        return _shape;
    }

    private StringBuilder getShapeAltText()
    {
        return _shapeAltText;
    }

}
