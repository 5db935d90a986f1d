package org.brarimex.filters3.framemaker.parser.mifobjects;

/**
 * The font a target language is given in a merged MIF file: family, name (the platform name
 * part), encoding and FrameMaker language.
 */
public class MIFFont {

    /**
     * Every field stays null until its setter is called; setters take any value, null included,
     * without checking it.
     */
    private String fontFamily;
    private String fontName;
    private String fontEncoding;
    private String fontLanguage;

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getFontEncoding() {
        return fontEncoding;
    }

    public void setFontEncoding(String fontEncoding) {
        this.fontEncoding = fontEncoding;
    }

    public String getFontLanguage() {
        return fontLanguage;
    }

    public void setFontLanguage(String fontLanguage) {
        this.fontLanguage = fontLanguage;
    }
}
