/*
 * Picks the underline mapping by filters version: null gives the remapping provider and "3" or
 * higher gives the pass-through one. Lower numbers leave the result null, and non-numeric text
 * throws NumberFormatException.
 */
package org.brarimex.filters3.msoffice.excel;

public class UnderlineTypeFactory {

    public static UnderlineTypeProvider createUnderlineTypeProvider(String filtersVersion) {
        UnderlineTypeProvider result = null;

        if (filtersVersion == null) {
            result = new FiltersVersionTwoUnderlineType();
        } else if (Integer.parseInt(filtersVersion) >= 3) {
            result = new FiltersOverVersionTwoUnderlineType();
        }

        return result;
    }
}
