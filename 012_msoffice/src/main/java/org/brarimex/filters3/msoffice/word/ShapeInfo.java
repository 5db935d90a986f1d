/*
 * Holds one shape's integer position, fixed by the constructor and read back unchanged.
 */
package org.brarimex.filters3.msoffice.word;

public class ShapeInfo {
    private int _shapePosition;

    public ShapeInfo(int shapePosition) {
        _shapePosition = shapePosition;
    }

    public int getShapePosition() {
        return _shapePosition;
    }
}
