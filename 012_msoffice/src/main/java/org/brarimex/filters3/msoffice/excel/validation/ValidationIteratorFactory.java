/*
 * Chooses the iterator from the numeric filters version: below 11, exactly 11, and 12 or above or
 * null each get their own class. For example, "11" fails the first test and passes the second. A
 * non-numeric string makes parseInt throw.
 */
package org.brarimex.filters3.msoffice.excel.validation;

/**
 * Returns instances of {@link ValidationIterator} depending on the filters
 * version.
 */
public class ValidationIteratorFactory {

    public static ValidationIterator getValidationIterator(
            String filtersVersion) {
        ValidationIterator result;

        if (filtersVersion != null
                && Integer.parseInt(filtersVersion) < 11) {
            result = new ValidationUnderElevenVersionIterator();
        } else if (filtersVersion != null
                && Integer.parseInt(filtersVersion) < 12) {
            result = new ValidationOverTenVersionIterator();
        } else {
            result = new ValidationOverElevenVersionIterator();
        }

        return result;
    }
}
