/*
 * Chooses a WordShapeHandler implementation from the aligner callback and two FiltersVersion
 * checks, and obtains each handler through that class's getInstance.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.filters3.msoffice.common.FiltersVersion;

public class WordShapeHandlerFactory {

    public static WordShapeHandler createWordShapeHandler(WordAlignerCallback alignerCallback) {
        boolean isVersionUnderSixFileAligning = FiltersVersion.isVersionUnderSixFileAligning();
        boolean isVersionUnderTenFileAligning = FiltersVersion.isVersionUnderTenFileAligning();

        // The order of checks matters. With a callback present and both checks true, the under-six
        // handler wins. With a null callback the version checks are ignored and the over-nine
        // handler is returned.
        if (alignerCallback != null && isVersionUnderSixFileAligning) {
            return FiltersVersionUnderSixShapeHandler.getInstance();
        } else if (alignerCallback != null && isVersionUnderTenFileAligning) {
            return FiltersVersionSixToNineShapeHandler.getInstance();
        }

        return FiltersVersionOverNineShapeHandler.getInstance();
    }

}
