/*
 * Holds the nine shadow attributes of a text run as raw strings, one getter and setter pair for
 * each. PptxShadowPlaceableType fills an instance by parsing a pptxShadow tag and formats one back
 * into that tag. Values are never checked, trimmed or converted here, so whatever text went in is
 * what comes back out.
 */
package org.brarimex.filters3.msoffice.pptx;

public class PptxShadowInfo {

    /**
     * Every field starts null until its setter is called, and String.format writes a null field as
     * the literal text null when the tag is built.
     */
    private String _dist;
    private String _dir;
    private String _algn;
    private String _rotWithShape;
    private String _srgbClr;
    private String _alpha;
    private String _blurRad;
    private String _schemeClr;
    private String _prstClr;

    public String getAlgn() {
        return _algn;
    }

    public String getAlpha() {
        return _alpha;
    }

    public String getBlurRad() {
        return _blurRad;
    }

    public String getDir() {
        return _dir;
    }

    public String getDist() {
        return _dist;
    }

    public String getPrstClr() {
        return _prstClr;
    }

    public String getRotWithShape() {
        return _rotWithShape;
    }

    public String getSchemeClr() {
        return _schemeClr;
    }

    public String getSrgbClr() {
        return _srgbClr;
    }

    public void setAlgn(String algn) {
        _algn = algn;
    }

    public void setAlpha(String alpha) {
        _alpha = alpha;
    }

    public void setBlurRad(String blurRad) {
        _blurRad = blurRad;
    }

    public void setDir(String dir) {
        _dir = dir;
    }

    public void setDist(String dist) {
        _dist = dist;
    }

    public void setPrstClr(String prstClr) {
        _prstClr = prstClr;
    }

    public void setRotWithShape(String rotWithShape) {
        _rotWithShape = rotWithShape;
    }

    public void setSchemeClr(String schemeClr) {
        _schemeClr = schemeClr;
    }

    public void setSrgbClr(String srgbClr) {
        _srgbClr = srgbClr;
    }

}
