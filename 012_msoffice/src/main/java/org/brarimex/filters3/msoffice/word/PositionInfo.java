/*
 * Holds a single integer position, fixed by the constructor and read back unchanged.
 */
package org.brarimex.filters3.msoffice.word;

public class PositionInfo {
    private int _position;

    public PositionInfo(int position) {
        _position = position;
    }

    public int getPosition() {
        return _position;
    }
}
