/*
 * Tracks underline formatting across a run of portions in two directions. When text is read,
 * createUnderlinePlaceable sends opening and closing underline placeables to the content builder
 * helper and uses the started flag to know whether an underline is open. When text is written
 * back, collectUnderlinePlaceableInfo records the type and color of an opening placeable, or
 * clears them for any other placeable. applyUnderline then writes that record onto a portion
 * format. reset, like the constructor, sets all three fields back to no underline open, type 0 and
 * no color.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IFillFormat;
import com.aspose.slides.IPortionFormat;
import com.aspose.slides.IPortionFormatEffectiveData;

import java.awt.Color;

import org.brarimex.foundation3.placeables.PlaceableClosingType;

public class PortionUnderlineHelper
{
    /**
     * Type and color taken from the last collected placeable; only applyUnderline reads them.
     */
    private byte _currentUnderlineType;
    private Color _currentUnderlineColor;
    /**
     * True while an opening underline placeable has been sent and not yet closed; only
     * createUnderlinePlaceable uses it.
     */
    private boolean _underlineStarted;

    PortionUnderlineHelper()
    {
        setUnderlineStarted(false);

        setCurrentUnderlineType((byte) 0);
        setCurrentUnderlineColor(null);
    }

    private Color getCurrentUnderlineColor()
    {
        return _currentUnderlineColor;
    }

    private byte getCurrentUnderlineType()
    {
        return _currentUnderlineType;
    }

    private boolean isUnderlineStarted()
    {
        return _underlineStarted;
    }

    private void setCurrentUnderlineColor(final Color p_underlineColor)
    {
        _currentUnderlineColor = p_underlineColor;
    }

    private void setCurrentUnderlineType(final byte p_underlineType)
    {
        _currentUnderlineType = p_underlineType;
    }

    private void setUnderlineStarted(final boolean p_underlineStarted)
    {
        _underlineStarted = p_underlineStarted;
    }

    /**
     * The Byte is unboxed for the comparison. The format is written for every stored type except
     * -1. This includes 0, the value left by the constructor, by reset and by any non-opening
     * placeable, and in that case the color passed is null.
     */
    void applyUnderline(final IPortionFormat p_portionFormat)
    {
        final Byte currentUnderlineType = getCurrentUnderlineType();

        if (currentUnderlineType != -1)
        {
            p_portionFormat.setHardUnderlineFill((byte) 1);
            p_portionFormat.setFontUnderline(currentUnderlineType);

            final IFillFormat underlineFillFormat = p_portionFormat.getUnderlineFillFormat();
            underlineFillFormat.setFillType((byte) 1);
            underlineFillFormat.getSolidFillColor().setColor(getCurrentUnderlineColor());
        }
    }

    /**
     * Only an OPEN placeable carries underline info; every other closing type resets to type 0 and
     * no color.
     */
    void collectUnderlinePlaceableInfo(final PowerPointUnderlinePlaceable p_placeable)
    {
        if (PlaceableClosingType.OPEN.equals(p_placeable.getClosingType()))
        {
            final PowerPointUnderlineInfo underlineInfo = p_placeable.getUnderlineInfo();

            final Color color = new Color(underlineInfo.getRed(), underlineInfo.getGreen(), underlineInfo.getBlue(), underlineInfo.getAlpha());

            setCurrentUnderlineType(underlineInfo.getType());
            setCurrentUnderlineColor(color);
        }
        else
        {
            setCurrentUnderlineType((byte) 0);
            setCurrentUnderlineColor(null);
        }
    }

    /**
     * Example over four portions. A portion without underline while nothing is open sends nothing.
     * An underlined one opens a placeable with its type and color. A further underlined one, even
     * of the same type, closes the open placeable and opens a new one. A following one with type 0
     * or -1 closes it. A closing placeable gets a fresh info object with no type or color set.
     */
    void createUnderlinePlaceable(final PowerPointTranslatableContentBuilderHelper p_contentBuilderHelper,
            final IPortionFormatEffectiveData p_portionFormatEffectiveData)
    {
        final byte underlineType = p_portionFormatEffectiveData.getFontUnderline();
        final PowerPointUnderlineInfo underlineInfo = new PowerPointUnderlineInfo();

        // Handle closing placeable:
        // - text without underline ends the underline that was started

        if ((underlineType == 0 || underlineType == -1) && isUnderlineStarted())
        {
            // Create a closing placeable.

            p_contentBuilderHelper.handlePowerPointUnderlinePlaceable(underlineInfo, false);
            setUnderlineStarted(false);
        }

        // Handle opening placeable:
        // - start a new underline style when a style different from "no
        // underline" (0) or "not defined" (-1) is found
        else if (underlineType != 0 && underlineType != -1)
        {
            // If the current portion has an underline style, but one is
            // already started, then close it.
            if (isUnderlineStarted())
            {
                p_contentBuilderHelper.handlePowerPointUnderlinePlaceable(underlineInfo, false);
            }

            underlineInfo.setType(underlineType);

            // Set the underline color as RGBA components (solid fill only).

            if (p_portionFormatEffectiveData.getUnderlineFillFormat().getFillType() == 1)
            {
                final Color underlineColor = p_portionFormatEffectiveData.getUnderlineFillFormat().getSolidFillColor();
                setUnderlineRGBA(underlineInfo, underlineColor);
            }
            else
            {
                setUnderlineRGBA(underlineInfo, null);
            }

            p_contentBuilderHelper.handlePowerPointUnderlinePlaceable(underlineInfo, true);
            // Marks the placeable as open, so the next portion without underline, or with an
            // underline of its own, closes it.
            setUnderlineStarted(true);
        }

        // Otherwise: do nothing
    }

    /**
     * Clears the open flag so that an underline left open by one run of content is not closed at
     * the start of the next.
     */
    void reset()
    {
        setUnderlineStarted(false);

        setCurrentUnderlineType((byte) 0);
        setCurrentUnderlineColor(null);
    }

    /**
     * Store the color's RGBA components into the given underline info object;
     * a null color is stored as all zeros.
     */
    private void setUnderlineRGBA(final PowerPointUnderlineInfo p_underlineInfo, final Color p_color)
    {
        if (p_color == null)
        {
            p_underlineInfo.setRed(0);
            p_underlineInfo.setGreen(0);
            p_underlineInfo.setBlue(0);
            p_underlineInfo.setAlpha(0);
        }
        else
        {
            p_underlineInfo.setRed(p_color.getRed());
            p_underlineInfo.setGreen(p_color.getGreen());
            p_underlineInfo.setBlue(p_color.getBlue());
            p_underlineInfo.setAlpha(p_color.getAlpha());
        }
    }
}
