package org.brarimex.filters3.msoffice.excel.underline;

/**
 * This factory creates an instance of UnderlineTypeProvider for specified
 * filters version. A missing version yields the remapping provider, versions
 * 3 and above the identity provider, and other versions null. See the relevant
 * implementation of {@link UnderlineTypeProvider} for more info.
 */
public class UnderlineTypeFactory {

    /**
     * A non-numeric version throws NumberFormatException, and versions below 3, such as "2",
     * return null, so callers must check for null.
     */
    public static UnderlineTypeProvider createUnderlineTypeProvider(
            String filtersVersion) {
        UnderlineTypeProvider result = null;

        if (filtersVersion == null) {
            result = new FiltersVersionTwoUnderlineType();
        } else {
            if (Integer.parseInt(filtersVersion) >= 3) {
                result = new FiltersOverVersionTwoUnderlineType();
            }
        }

        return result;
    }
}
