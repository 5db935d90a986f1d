/*
 * Value object describing a font border: red, green, blue and alpha colour components, a distance
 * from the text, a width, a style code and a shadow flag. The public constructor leaves every
 * field at zero or false. The package-private constructor sets all eight. There are no setters, so
 * values are fixed once built. equals compares all eight fields, letting callers tell whether two
 * borders match.
 */
package org.brarimex.filters3.msoffice.word;

public class FontBorderInfo {
    /**
     * Also used as the default style code, not only for the colour channels.
     */
    private static final int NO_COLOR = 0;
    private static final double ZERO = 0;

    private int _colorRed = NO_COLOR;
    private int _colorGreen = NO_COLOR;
    private int _colorBlue = NO_COLOR;
    private int _colorAlpha = NO_COLOR;
    private double _distanceFromText = ZERO;
    private double _width = ZERO;
    private int _style = NO_COLOR;
    private boolean _shadow = false;

    public FontBorderInfo() {
    }

    FontBorderInfo(int colorRed, int colorGreen, int colorBlue, int colorAlpha,
            double distanceFromText, double width, int style, boolean shadow) {
        _colorRed = colorRed;
        _colorGreen = colorGreen;
        _colorBlue = colorBlue;
        _colorAlpha = colorAlpha;
        _distanceFromText = distanceFromText;
        _width = width;
        _style = style;
        _shadow = shadow;
    }

    /**
     * The instanceof test makes null return false and lets subclasses compare. Doubles are
     * compared with ==, so 0.0 equals -0.0, and a NaN distance or width never equals anything.
     */
    @Override
    public boolean equals(Object paramObject) {
        if (!(paramObject instanceof FontBorderInfo)) {
            return false;
        }

        FontBorderInfo anotherFontBorderInfo = (FontBorderInfo) paramObject;

        return getColorRed() == anotherFontBorderInfo.getColorRed()
                && getColorGreen() == anotherFontBorderInfo.getColorGreen()
                && getColorBlue() == anotherFontBorderInfo.getColorBlue()
                && getColorAlpha() == anotherFontBorderInfo.getColorAlpha()
                && getDistanceFromText() == anotherFontBorderInfo
                        .getDistanceFromText()
                && getWidth() == anotherFontBorderInfo.getWidth()
                && getStyle() == anotherFontBorderInfo.getStyle()
                && isShadow() == anotherFontBorderInfo.isShadow();
    }

    protected int getColorAlpha() {
        return _colorAlpha;
    }

    protected int getColorBlue() {
        return _colorBlue;
    }

    protected int getColorGreen() {
        return _colorGreen;
    }

    protected int getColorRed() {
        return _colorRed;
    }

    protected double getDistanceFromText() {
        return _distanceFromText;
    }

    protected int getStyle() {
        return _style;
    }

    protected double getWidth() {
        return _width;
    }

    protected boolean isShadow() {
        return _shadow;
    }
}
