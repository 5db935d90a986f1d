/*
 * Ordered cells of one table row. Table appends cells here and fetches the newest one, which
 * throws IndexOutOfBoundsException on an empty row.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.ArrayList;
import java.util.List;

public class Row {

    private List<Cell> _cells;

    Row() {
        _cells = new ArrayList<>();
    }

    public List<Cell> getCells() {
        return _cells;
    }

    void addCell(final Cell cell) {
        getCells().add(cell);
    }

    Cell getLastCell() {
        List<Cell> cells = getCells();
        return cells.get(cells.size() - 1);
    }
}
