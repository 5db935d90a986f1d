/*
 * Extends the shared font format description with a flag recording whether the fill is solid, and
 * redefines equality around that flag. equals picks its rule from the argument's flag. With a
 * solid fill it defers to the base class; otherwise it compares a fixed list of colour channels,
 * size, names and the hidden flag. hashCode hashes that same list minus the font name.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import java.util.Objects;

import org.brarimex.foundation3.placeables.FontFormatInfo;

public class PowerPointFontFormatInfo extends FontFormatInfo {

    /**
     * Defaults to false, so an instance whose setter is never called is compared field by field
     * when passed as the argument to equals.
     */
    private boolean _fillTypeSolid;

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PowerPointFontFormatInfo)) {
            return false;
        }
        PowerPointFontFormatInfo fontFormatInfo = (PowerPointFontFormatInfo) object;
        // The branch depends on the object compared against, not on this one, so a.equals(b) and
        // b.equals(a) can follow different rules when only one of them is solid.
        if (fontFormatInfo.isFillTypeSolid()) {
            return super.equals(object);
        }

        int backgroundRed = fontFormatInfo.getBackgroundRed();
        int backgroundGreen = fontFormatInfo.getBackgroundGreen();
        int backgroundBlue = fontFormatInfo.getBackgroundBlue();
        int backgroundAlfa = fontFormatInfo.getBackgroundAlpha();
        double size = fontFormatInfo.getFontSize();
        int foregroundRed = fontFormatInfo.getForegroundRed();
        int foregroundGreen = fontFormatInfo.getForegroundGreen();
        int foregroundBlue = fontFormatInfo.getForegroundBlue();
        int foregroundAlfa = fontFormatInfo.getForegroundAlpha();
        int highlightRed = fontFormatInfo.getHighlightRed();
        int highlightGreen = fontFormatInfo.getHighlightGreen();
        int highlightBlue = fontFormatInfo.getHighlightBlue();
        int highlightAlfa = fontFormatInfo.getHighlightAlpha();
        String fontName = fontFormatInfo.getFontName();
        String biName = fontFormatInfo.getBiName();
        boolean hidden = fontFormatInfo.isHidden();

        // Channels are compared as ints and the size with exact double equality, so 12.0 and
        // 12.000001 differ. The names are compared by calling equals on this object's values,
        // which therefore must be non-null.
        return getBackgroundRed() == backgroundRed
                && getBackgroundGreen() == backgroundGreen
                && getBackgroundBlue() == backgroundBlue
                && getBackgroundAlpha() == backgroundAlfa
                && getFontSize() == size
                && getForegroundRed() == foregroundRed
                && getForegroundGreen() == foregroundGreen
                && getForegroundBlue() == foregroundBlue
                && getForegroundAlpha() == foregroundAlfa
                && getHighlightRed() == highlightRed
                && getHighlightGreen() == highlightGreen
                && getHighlightBlue() == highlightBlue
                && getHighlightAlpha() == highlightAlfa
                && getFontName().equals(fontName)
                && getBiName().equals(biName) && isHidden() == hidden;
    }

    /**
     * The fill flag is not hashed, since equals does not compare it. The font name is left out
     * of the hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getBackgroundRed(), getBackgroundGreen(),
                getBackgroundBlue(), getBackgroundAlpha(), getFontSize(),
                getForegroundRed(), getForegroundGreen(), getForegroundBlue(),
                getForegroundAlpha(), getHighlightRed(), getHighlightGreen(),
                getHighlightBlue(), getHighlightAlpha(), getBiName(),
                isHidden());
    }

    boolean isFillTypeSolid() {
        return _fillTypeSolid;
    }

    void setFillTypeSolid(boolean isSolid) {
        _fillTypeSolid = isSolid;
    }
}
