package org.brarimex.filters3.msoffice.excel.underline;

/**
 * This implementation of {@link UnderlineTypeProvider} leaves the original
 * value intact. It is applied for filters versions 3 and above.
 */
public class FiltersOverVersionTwoUnderlineType implements
        UnderlineTypeProvider {

    /**
     * Returns the argument unchanged, so a null input comes back as null.
     */
    @Override
    public Integer getUnderlineType(Integer underlinedType) {
        return underlinedType;
    }
}
