// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

public interface IPortionFormatEffectiveData {
    boolean getFontBold();
    boolean getFontItalic();
    float getFontHeight();
    float getEscapement();
    byte getStrikethroughType();
    byte getTextCapType();
    float getSpacing();
    IFontData getLatinFont();
    IFontData getEastAsianFont();
    IFontData getComplexScriptFont();
    IFillFormatEffectiveData getFillFormat();
    java.awt.Color getHighlightColor();
    byte getFontUnderline();
    IFillFormatEffectiveData getUnderlineFillFormat();
    IHyperlink getHyperlinkClick();
    IEffectFormatEffectiveData getEffectFormat();
    ILineFormatEffectiveData getLineFormat();
}
