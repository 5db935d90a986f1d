/*
 * Chooses the implementation by filters version: "10" or below gives
 * ValidationUnderElevenVersionIterator and "11" gives ValidationOverTenVersionIterator. "12" and
 * above, or null, give ValidationOverElevenVersionIterator, and non-numeric text throws
 * NumberFormatException.
 */
package org.brarimex.filters3.msoffice.excel;

class ValidationIteratorFactory {

    static ValidationIterator getValidationIterator(String filtersVersion) {
        ValidationIterator result;

        if (filtersVersion != null && Integer.parseInt(filtersVersion) < 11) {
            result = new ValidationUnderElevenVersionIterator();
        } else if (filtersVersion != null && Integer.parseInt(filtersVersion) < 12) {
            result = new ValidationOverTenVersionIterator();
        } else {
            result = new ValidationOverElevenVersionIterator();
        }

        return result;
    }
}
