/*
 * Remaps underline codes 0 to 4 as a permutation: 0 becomes 3, 1 becomes 2, 2 becomes 4, 3 becomes
 * 0 and 4 becomes 1. Any other code comes back unchanged, and a null argument fails on unboxing in
 * the switch.
 */
package org.brarimex.filters3.msoffice.excel;

public class FiltersVersionTwoUnderlineType implements UnderlineTypeProvider {

    @Override
    public Integer getUnderlineType(Integer underlinedType) {
        // Maps the old underline type codes to the current ones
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
