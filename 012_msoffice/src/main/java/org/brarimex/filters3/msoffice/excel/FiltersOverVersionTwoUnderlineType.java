/*
 * Returns every underline code unchanged; the factory uses it for filters version 3 and above.
 */
package org.brarimex.filters3.msoffice.excel;

public class FiltersOverVersionTwoUnderlineType implements UnderlineTypeProvider {

    @Override
    public Integer getUnderlineType(Integer underlinedType) {
        return underlinedType;
    }
}
