/*
 * Value object describing a text portion's fill. The constructor records the fill type and keeps
 * gradient details only for type 2 and pattern details only for type 3, leaving the other null.
 * equals and hashCode let portions be compared and grouped by their fill.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IFillFormatEffectiveData;
import com.aspose.slides.IPortionFormatEffectiveData;

import java.util.Objects;

public class TextFillInfo
{

    /**
     * Fill type as reported by the effective fill format; 2 and 3 select the detail objects below.
     */
    private byte _fillType;

    private GradientFormatInfo _gradientFormat;

    private PatternFormatInfo _patternFormat;

    public TextFillInfo()
    {
        super();
    }

    public TextFillInfo(IPortionFormatEffectiveData portionFormatEffectiveData)
    {
        IFillFormatEffectiveData fillFormat = portionFormatEffectiveData.getFillFormat();
        _fillType = fillFormat.getFillType();
        // Both helpers receive the same type, so at most one of the two detail objects is
        // non-null.
        _gradientFormat = createFormatInfo(_fillType, fillFormat);
        _patternFormat = createPatternFormatInfo(_fillType, fillFormat);
    }

    /**
     * Fill types must match first. For gradient and pattern fills the detail objects are compared,
     * with two nulls counting as equal and one null as unequal. Any other type is equal on type
     * alone, so two fills of type 0 match whatever their detail fields hold.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof TextFillInfo))
        {
            return false;
        }

        TextFillInfo incomingTextFillInfo = (TextFillInfo) obj;
        byte fillType = incomingTextFillInfo.getFillType();

        if (getFillType() != fillType)
        {
            return false;
        }

        // gradient fill
        if (fillType == 2)
        {
            GradientFormatInfo gradientFormat = getGradientFormat();
            GradientFormatInfo incomingGradientFormat = incomingTextFillInfo.getGradientFormat();

            if (gradientFormat != null && incomingGradientFormat != null)
            {
                return gradientFormat.equals(incomingGradientFormat);
            }
            else if (gradientFormat != null || incomingGradientFormat != null)
            {
                return false;
            }

            return true;
        }

        // pattern fill
        if (fillType == 3)
        {
            PatternFormatInfo patternFormat = getPatternFormat();
            PatternFormatInfo incomingPatternFormat = incomingTextFillInfo.getPatternFormat();

            if (patternFormat != null && incomingPatternFormat != null)
            {
                return patternFormat.equals(incomingPatternFormat);
            }
            else if (patternFormat != null || incomingPatternFormat != null)
            {
                return false;
            }

            return true;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the fill type with both detail objects; from the data constructor the unused
        // detail is always null and adds a constant.
        return Objects.hash(getFillType(), getGradientFormat(), getPatternFormat());
    }

    /**
     * Returns gradient details for fill type 2 and null otherwise; createPatternFormatInfo below
     * does the same for type 3 and patterns.
     */
    private GradientFormatInfo createFormatInfo(byte fillType, IFillFormatEffectiveData fillFormat)
    {
        if (fillType == 2)
        {
            return new GradientFormatInfo(fillFormat.getGradientFormat());
        }

        return null;
    }

    private PatternFormatInfo createPatternFormatInfo(byte fillType, IFillFormatEffectiveData fillFormat)
    {
        if (fillType == 3)
        {
            return new PatternFormatInfo(fillFormat.getPatternFormat());
        }

        return null;
    }

    byte getFillType()
    {
        return _fillType;
    }

    GradientFormatInfo getGradientFormat()
    {
        return _gradientFormat;
    }

    PatternFormatInfo getPatternFormat()
    {
        return _patternFormat;
    }

    void setFillType(byte fillType)
    {
        _fillType = fillType;
    }

    void setGradientFormat(GradientFormatInfo gradientFormat)
    {
        _gradientFormat = gradientFormat;
    }

    void setPatternFormat(PatternFormatInfo patternFormat)
    {
        _patternFormat = patternFormat;
    }
}
