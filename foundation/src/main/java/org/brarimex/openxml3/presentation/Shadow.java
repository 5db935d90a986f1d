package org.brarimex.openxml3.presentation;

/**
 * The outer shadow of a portion (a:outerShdw), with its attribute values as written in the XML:
 * distance, direction, alignment, rotate-with-shape, blur radius, and colour as RGB hex, scheme or
 * preset name with its alpha.
 */
public class Shadow {
    /**
     * The values stay as the XML attribute text and are not parsed. In DrawingML, distances are
     * EMUs and directions are 60000ths of a degree.
     */
    private String dist;
    private String dir;
    private String algn;
    private String rotWithShape;
    private String blurRad;
    private String srgbClr;
    private String schemeClr;
    private String prstClr;
    /**
     * In DrawingML, alpha is in thousandths of a percent: 100000 is fully opaque and 50000 is
     * half.
     */
    private String alpha;

    public String getDist() {
        return dist;
    }

    public void setDist(String dist) {
        this.dist = dist;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getAlgn() {
        return algn;
    }

    public void setAlgn(String algn) {
        this.algn = algn;
    }

    public String getRotWithShape() {
        return rotWithShape;
    }

    public void setRotWithShape(String rotWithShape) {
        this.rotWithShape = rotWithShape;
    }

    public String getBlurRad() {
        return blurRad;
    }

    public void setBlurRad(String blurRad) {
        this.blurRad = blurRad;
    }

    public String getSrgbClr() {
        return srgbClr;
    }

    public void setSrgbClr(String srgbClr) {
        this.srgbClr = srgbClr;
    }

    public String getSchemeClr() {
        return schemeClr;
    }

    public void setSchemeClr(String schemeClr) {
        this.schemeClr = schemeClr;
    }

    public String getPrstClr() {
        return prstClr;
    }

    public void setPrstClr(String prstClr) {
        this.prstClr = prstClr;
    }

    public String getAlpha() {
        return alpha;
    }

    public void setAlpha(String alpha) {
        this.alpha = alpha;
    }
}
