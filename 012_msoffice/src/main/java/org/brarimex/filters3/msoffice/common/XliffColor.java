/*
 * Holds one RGBA color as four ints and converts it between java.awt.Color, Aspose Cells colors
 * and a '#'-separated text form. Every input fills the four fields, and every output reads them
 * through the getters, so equals, hashCode and getColorString all work on the same four values.
 * getColorString writes red#green#blue#alpha, e.g. "255#128#0#0", and the String constructor reads
 * that back. Aspose colors carry no alpha here: the Aspose constructor leaves alpha at 0 and
 * getCellsColor passes only red, green and blue.
 */
package org.brarimex.filters3.msoffice.common;

import java.awt.Color;

public class XliffColor {

    public static final char INFO_DELIMITER = '#';

    public static final int NO_COLOR = 0;

    /**
     * Masks the signed byte to 0–255, e.g. byte -1 becomes 255.
     */
    public static int unsignedToBytes(byte b) {

        return b & 0xFF;

    }

    private int _fontAlpha = 0;

    private int _fontBlue = 0;

    private int _fontGreen = 0;

    private int _fontRed = 0;

    public XliffColor() {

    }

    public XliffColor(Color color) {

        this._fontAlpha = color.getAlpha();
        this._fontBlue = color.getBlue();
        this._fontGreen = color.getGreen();
        this._fontRed = color.getRed();

    }

    /**
     * Alpha stays 0, so an Aspose black gives a color for which isDefault is true.
     */
    public XliffColor(com.aspose.cells.Color color) {

        this._fontBlue = unsignedToBytes(color.getB());
        this._fontGreen = unsignedToBytes(color.getG());
        this._fontRed = unsignedToBytes(color.getR());

    }

    /**
     * Needs at least three numeric parts: fewer throws ArrayIndexOutOfBoundsException, and
     * non-digits throw NumberFormatException. "255#128#0" gives alpha 0. Values are not
     * range-checked.
     */
    public XliffColor(String color) {

        String[] colorArray = color.split(String.valueOf(INFO_DELIMITER));

        _fontRed = Integer.parseInt(colorArray[0]);

        _fontGreen = Integer.parseInt(colorArray[1]);

        _fontBlue = Integer.parseInt(colorArray[2]);

        if (colorArray.length == 4) {
            _fontAlpha = Integer.parseInt(colorArray[3]);
        }

    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof XliffColor)) {
            return false;
        }

        XliffColor xliffColor = (XliffColor) obj;

        int actFontRed = xliffColor.getFontRed();
        int actFontGreen = xliffColor.getFontGreen();
        int actFontBlue = xliffColor.getFontBlue();
        int actFontAlpha = xliffColor.getFontAlpha();

        boolean isEqual =
            _fontRed == actFontRed
                && _fontGreen == actFontGreen
                && _fontBlue == actFontBlue
                && _fontAlpha == actFontAlpha;

        return isEqual;

    }

    public com.aspose.cells.Color getCellsColor() {

        com.aspose.cells.Color actColor = new com.aspose.cells.Color();

        actColor = com.aspose.cells.Color.fromArgb(getFontRed(), getFontGreen(), getFontBlue());

        return actColor;

    }

    /**
     * java.awt.Color throws IllegalArgumentException if any part lies outside 0–255, which a
     * parsed string can produce.
     */
    public Color getColor() {

        int r = getFontRed();
        int g = getFontGreen();
        int b = getFontBlue();
        int a = getFontAlpha();

        return new Color(r, g, b, a);

    }

    public String getColorString() {

        StringBuilder sb = new StringBuilder();

        sb.append(getFontRed());
        sb.append(INFO_DELIMITER);
        sb.append(getFontGreen());
        sb.append(INFO_DELIMITER);
        sb.append(getFontBlue());
        sb.append(INFO_DELIMITER);
        sb.append(getFontAlpha());

        return sb.toString();

    }

    public int getFontAlpha() {

        return _fontAlpha;

    }

    public int getFontBlue() {

        return _fontBlue;

    }

    public int getFontGreen() {

        return _fontGreen;

    }

    public int getFontRed() {

        return _fontRed;

    }

    @Override
    public int hashCode() {

        // Weighted sum, so equal colors give equal sums, e.g. red 1 alone gives 4.
        int hashcode = 0;

        hashcode += getFontAlpha() * 2;

        hashcode += getFontRed() * 4;
        hashcode += getFontGreen() * 8;
        hashcode += getFontBlue() * 16;

        return hashcode;

    }

    /**
     * True in the no-argument state; an opaque java.awt black has alpha 255 and is not default.
     */
    public boolean isDefault() {

        return getFontAlpha() == 0 && getFontRed() == 0 && getFontGreen() == 0 && getFontBlue() == 0;

    }

}
