package org.brarimex.filters3.msoffice.excel.underline;

/**
 * Specifies a method returning the correct underline value for the filters
 * version in use.
 */
public interface UnderlineTypeProvider {

    /**
     * Maps an underline type code to the value used for the filters version that chose this
     * provider.
     */
    public Integer getUnderlineType(Integer underlinedType);
}
