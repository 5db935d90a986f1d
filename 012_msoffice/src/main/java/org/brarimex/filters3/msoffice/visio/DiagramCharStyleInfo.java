/*
 * Reduces an Aspose Char's style value to three flags, bold, italic and underline, each decoded by
 * DiagramFormatUtils from the same integer.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Char;

public class DiagramCharStyleInfo {

    private boolean _bold = false;
    private boolean _underline = false;
    private boolean _italic = false;

    public DiagramCharStyleInfo() {
        super();
    }

    /**
     * Reads the style value three times and decodes each flag separately; all three flags stay
     * false when the no-arg constructor is used.
     */
    public DiagramCharStyleInfo(Char charObject) {
        setBold(charObject.getStyle()
                .getValue());
        setItalic(charObject.getStyle()
                .getValue());
        setUnderline(charObject.getStyle()
                .getValue());
    }

    /**
     * Unboxes into a primitive field, so passing null throws NullPointerException.
     */
    public void setBold(Boolean bold) {
        _bold = bold;
    }

    protected void setBold(int styleValue) {
        setBold(DiagramFormatUtils.isBold(styleValue));
    }

    public void setItalic(Boolean italic) {
        _italic = italic;
    }

    protected void setItalic(int styleValue) {
        setItalic(DiagramFormatUtils.isItalic(styleValue));
    }

    public void setUnderline(Boolean underline) {
        _underline = underline;
    }

    protected void setUnderline(int styleValue) {
        setUnderline(DiagramFormatUtils.isUnderline(styleValue));
    }

    /**
     * Boxed getters return the same flags as the isX methods below and are never null.
     */
    protected Boolean getBold() {
        return _bold;
    }

    protected Boolean getItalic() {
        return _italic;
    }

    protected Boolean getUnderline() {
        return _underline;
    }

    public boolean isBold() {
        return _bold;
    }

    public boolean isItalic() {
        return _italic;
    }

    public boolean isUnderline() {
        return _underline;
    }

}
