/*
 * Holds a snapshot of a pattern fill's back color, fore color and pattern style so that two fills
 * can be compared by value. An instance is either built from effective pattern data or filled
 * field by field through the package-private setters after the empty constructor.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IPatternFormatEffectiveData;

import java.awt.Color;
import java.util.Objects;

/**
 * Auxiliary class to store pattern format information of some object and use it
 * in equals and hashCode later 
 */
public class PatternFormatInfo
{
    private Color _backColor;
    private Color _foreColor;
    private byte  _patternStyle;

    public PatternFormatInfo()
    {
    }

    /**
     * Reads each of the three values from the effective pattern data once, during construction.
     */
    public PatternFormatInfo( IPatternFormatEffectiveData patternFormat )
    {
        _backColor = patternFormat.getBackColor();
        _foreColor = patternFormat.getForeColor();
        _patternStyle = patternFormat.getPatternStyle();
    }

    /**
     * Compares 2 instances of PatternFormatInfo.
     */
    @Override
    public boolean equals( Object obj )
    {
        // Equal only to another PatternFormatInfo whose colors match by Color.equals and whose
        // style byte is the same. Any other type, including null, gives false.
        if ( obj instanceof PatternFormatInfo )
        {
            PatternFormatInfo incomingPatternFormatInfo = (PatternFormatInfo) obj;
            if ( !getBackColor().equals( incomingPatternFormatInfo.getBackColor() ) ||
                 !getForeColor().equals( incomingPatternFormatInfo.getForeColor() ) ||
                 getPatternStyle() != incomingPatternFormatInfo.getPatternStyle() )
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
        // Hashes exactly the three values that equals compares, so instances that are equal also
        // have equal hash codes.
        return Objects.hash( getBackColor(), getForeColor(), getPatternStyle() );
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

    void setForeColor( Color foreColo )
    {
        _foreColor = foreColo;
    }

    void setPatternStyle( byte patternStyle )
    {
        _patternStyle = patternStyle;
    }

}
