/*
 * Plain holder for a paragraph's alignment and direction strings, which Paragraph fills in
 * createOrientation and writes out as PgfAlignment and PgfDir values.
 */
package org.brarimex.filters3.framemaker2.elements;

public class Orientation {
    private String _alignment;
    private String _direction;

    public String getAlignment() {
        return _alignment;
    }

    public String getDirection() {
        return _direction;
    }

    public void setAlignment(String alignment) {
        _alignment = alignment;
    }

    public void setDirection(String direction) {
        _direction = direction;
    }
}
