/*
 * Value object for a text portion's outline with a solid fill: inherited outline settings plus the
 * line's solid fill colour, compared for equality and hashing. Objects built from the same
 * effective portion data compare equal and hash alike.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IPortionFormatEffectiveData;

import java.awt.Color;
import java.util.Objects;

public class SolidOutlineInfo extends AbstractPortionOutlineInfo
{

    private Color _solidFillColor;

    /**
     * Leaves the colour unset; setSolidFillColor supplies it.
     */
    public SolidOutlineInfo()
    {
        super();
    }

    public SolidOutlineInfo(IPortionFormatEffectiveData portionFormatEffectiveData)
    {
        super(portionFormatEffectiveData);
        // The colour comes from the fill of the portion's effective line format, not from the text
        // fill.
        _solidFillColor = portionFormatEffectiveData.getLineFormat().getFillFormat().getSolidFillColor();
    }

    /**
     * Equality needs all six inherited outline attributes to match by == or != and then the
     * colours to match by Color.equals, which compares their RGBA values.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SolidOutlineInfo))
        {
            return false;
        }

        SolidOutlineInfo incomingOutlineInfo = (SolidOutlineInfo) obj;

        if (getFillType() != incomingOutlineInfo.getFillType()
                || getJoinStyle() != incomingOutlineInfo.getJoinStyle()
                || getWidth() != incomingOutlineInfo.getWidth()
                || getLineDashStyle() != incomingOutlineInfo.getLineDashStyle()
                || getCapStyle() != incomingOutlineInfo.getCapStyle()
                || getLineStyle() != incomingOutlineInfo.getLineStyle())
        {
            return false;
        }

        if (!getSolidFillColor().equals(incomingOutlineInfo.getSolidFillColor()))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same seven values that equals compares, so equal outlines produce equal hash
        // codes.
        return Objects.hash(getWidth(), getLineDashStyle(), getCapStyle(), getJoinStyle(), getLineStyle(),
                getFillType(), getSolidFillColor());
    }

    Color getSolidFillColor()
    {
        return _solidFillColor;
    }

    void setSolidFillColor(Color solidFillColor)
    {
        _solidFillColor = solidFillColor;
    }
}
