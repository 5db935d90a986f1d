/*
 * String constants naming four XLIFF format variants, for use as format identifiers.
 */
package org.brarimex.filters3.xliff.common;

public interface DatatypeNames {

   public static final String FORMAT_XLIFF = "xliff";

   public static final String FORMAT_SDLXLIFF = "sdlxliff";

   public static final String FORMAT_MEMOQXLIFF = "mqxliff";

   public static final String FORMAT_MEMSOURCEXLIFF = "mxliff";   

}
