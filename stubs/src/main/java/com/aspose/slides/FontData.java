// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

/** A font by name (the typeface of a:latin, a:ea, a:cs or a:sym). */
public class FontData implements IFontData {
    private final String fontName;

    public FontData(String fontName) {
        this.fontName = fontName;
    }

    @Override
    public String getFontName() {
        return fontName;
    }
}
