/*
 * Holds an underline style number and a colour, defaulting to 0 and black, for
 * PptxUnderlinePlaceableType to write into and read from a tag.
 */
package org.brarimex.filters3.msoffice.pptx;

import java.awt.Color;

public class PptxUnderlineInfo {
    private int _type = 0;
    private Color _color = Color.BLACK;
    
    public Color getColor() {
        return _color;
    }
    
    public int getType() {
        return _type;
    }
    
    public void setColor(Color color) {
        _color = color;
    }
    
    public void setType(int type) {
        _type = type;
    }
    
}
