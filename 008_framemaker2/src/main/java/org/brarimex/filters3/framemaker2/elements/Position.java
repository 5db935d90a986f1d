/*
 * Mutable pair of source file byte offsets, both zero until set. The save methods copy source
 * bytes up to start and resume copying at end.
 */
package org.brarimex.filters3.framemaker2.elements;

public class Position {

    private long _end;

    private long _start;

    public Position() {
        _start = 0;
        _end = 0;
    }

    public long getEnd() {
        return _end;
    }

    public long getStart() {
        return _start;
    }

    public void setEnd(final long end) {
        this._end = end;
    }

    public void setStart(final long start) {
        this._start = start;
    }
}
