/*
 * Turns a stored underline code into the code the caller should use.
 */
package org.brarimex.filters3.msoffice.excel;

public interface UnderlineTypeProvider {

    Integer getUnderlineType(Integer underlinedType);
}
