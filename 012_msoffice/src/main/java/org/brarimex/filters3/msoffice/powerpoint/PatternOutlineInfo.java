/*
 * Captures a text portion's outline settings together with the pattern of its line fill. The
 * shared outline values come from AbstractPortionOutlineInfo, and this class adds the pattern's
 * back color, fore color and style. The second constructor reads everything from effective portion
 * format data. The empty constructor plus the setters let a caller build a value to compare
 * against. equals and hashCode cover all nine values, so instances compare and hash by value.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.ILineFillFormatEffectiveData;
import com.aspose.slides.IPatternFormatEffectiveData;
import com.aspose.slides.IPortionFormatEffectiveData;

import java.awt.Color;
import java.util.Objects;

public class PatternOutlineInfo extends AbstractPortionOutlineInfo
{
    private Color _backColor;
    private Color _foreColor;
    private byte  _patternStyle;

    public PatternOutlineInfo()
    {
    }

    public PatternOutlineInfo( IPortionFormatEffectiveData portionFormatEffectiveData )
    {
        super( portionFormatEffectiveData );

        // Follows the line format to its fill format and then to its pattern format. The pattern
        // values are read whatever the fill type is, because no fill type check happens here.
        ILineFillFormatEffectiveData fillFormat = portionFormatEffectiveData.getLineFormat().getFillFormat();

        IPatternFormatEffectiveData patterFormat = fillFormat.getPatternFormat();
        _patternStyle = patterFormat.getPatternStyle();
        _foreColor = patterFormat.getForeColor();
        _backColor = patterFormat.getBackColor();
    }

    /**
     * Compares 2 instances of PatternOutlineInfo.
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( obj instanceof PatternOutlineInfo )
        {
            PatternOutlineInfo incomingOutlineInfo = (PatternOutlineInfo) obj;
            // The six inherited outline values are compared with != and the two colors with
            // Color.equals. A difference in any of the nine values makes the instances unequal,
            // and an object of another class, or null, is never equal.
            if ( getFillType() != incomingOutlineInfo.getFillType() ||
                 getJoinStyle() != incomingOutlineInfo.getJoinStyle() ||
                 getWidth() != incomingOutlineInfo.getWidth() ||
                 getLineDashStyle() != incomingOutlineInfo.getLineDashStyle() ||
                 getCapStyle() != incomingOutlineInfo.getCapStyle() ||
                 getLineStyle() != incomingOutlineInfo.getLineStyle() ||
                 !getBackColor().equals( incomingOutlineInfo.getBackColor() ) ||
                 !getForeColor().equals( incomingOutlineInfo.getForeColor() ) ||
                 getPatternStyle() != incomingOutlineInfo.getPatternStyle() )
            {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the nine values that equals compares, keeping hashCode consistent with
        // equals.
        return Objects.hash( getWidth(), getLineDashStyle(), getCapStyle(), getJoinStyle(), getLineStyle(),
                             getFillType(), getBackColor(), getForeColor(), getPatternStyle() );
    }

    Color getBackColor()
    {
        return _backColor;
    }

    Color getForeColor()
    {
        return _foreColor;
    }

    byte getPatternStyle()
    {
        return _patternStyle;
    }

    void setBackColor( Color backColor )
    {
        _backColor = backColor;
    }

    void setForeColor( Color foreColor )
    {
        _foreColor = foreColor;
    }

    void setPatternStyle( byte patternStyle )
    {
        _patternStyle = patternStyle;
    }
}
