package org.brarimex.openxml3.presentation;

import java.awt.Color;

/**
 * The underline of a portion: its kind (0 none, 1 words, 2 single, 3 double, 4 heavy, ... in the
 * order of the DrawingML underline values) and colour.
 */
public class Underline {
    /**
     * With the no-argument constructor this is 0 (none) and the colour is null.
     */
    private int type;
    private Color color;

    public Underline() {
    }

    public Underline(int type, Color color) {
        this.type = type;
        this.color = color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
