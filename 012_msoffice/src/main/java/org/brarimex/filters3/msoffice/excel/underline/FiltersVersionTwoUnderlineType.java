package org.brarimex.filters3.msoffice.excel.underline;

/**
 * Remaps the underline type codes 0 to 4 to the values expected when no
 * filters version is given.
 */
public class FiltersVersionTwoUnderlineType implements UnderlineTypeProvider {

    /**
     * Swaps code pairs: 0 becomes 3, 1 becomes 2, 2 becomes 4, 3 becomes 0 and 4 becomes 1. Other
     * values pass through unchanged.
     */
    @Override
    public Integer getUnderlineType(Integer underlinedType) {
        // Unboxing in the switch throws NullPointerException on a null argument.
        switch (underlinedType) {
        case 0:
            underlinedType = 3;
            break;
        case 1:
            underlinedType = 2;
            break;
        case 2:
            underlinedType = 4;
            break;
        case 3:
            underlinedType = 0;
            break;
        case 4:
            underlinedType = 1;
            break;
        default:
            break;
        }

        return underlinedType;
    }
}
