// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

/**
 * Has setters but no getters for bold, italic and font height, unlike Aspose.Slides, which has
 * both.
 */
public interface IPortionFormat {
    IPortionFormatEffectiveData getEffective();
    IFillFormat getFillFormat();
    IFillFormat getUnderlineFillFormat();
    ILineFormat getLineFormat();
    IEffectFormat getEffectFormat();
    IColorFormat getHighlightColor();
    IFontData getSymbolFont();
    void setLatinFont(IFontData value);
    void setEastAsianFont(IFontData value);
    void setComplexScriptFont(IFontData value);
    void setSymbolFont(IFontData value);
    void setFontBold(byte value);
    void setFontItalic(byte value);
    void setFontHeight(float value);
    void setEscapement(float value);
    void setSpacing(float value);
    void setFontUnderline(byte value);
    void setHardUnderlineFill(byte value);
    void setStrikethroughType(byte value);
    void setTextCapType(byte value);
    void setLanguageId(String value);
    void setHyperlinkClick(IHyperlink value);
}
