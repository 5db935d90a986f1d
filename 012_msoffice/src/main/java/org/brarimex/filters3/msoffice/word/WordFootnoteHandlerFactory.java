/*
 * Chooses a footnote handler singleton: the under-eight handler only with an aligner callback and
 * an under-eight aligning FiltersVersion, and the over-seven handler otherwise.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.filters3.msoffice.common.FiltersVersion;

public class WordFootnoteHandlerFactory {
    public static WordFootnoteHandler createWordFootnoteHandler(WordAlignerCallback alignerCallback) {
        boolean isVersionUnderEightFileAligning = FiltersVersion.isVersionUnderEightFileAligning();
        if (alignerCallback != null && isVersionUnderEightFileAligning) {
            return FiltersVersionUnderEightFootnoteHandler.getInstance();
        }
        return FiltersVersionOverSevenFootnoteHandler.getInstance();
    }
}
