/*
 * Picks the bookmark handler. The under-seven variant is chosen only when an aligner callback is
 * present and aligning is for a version under seven; a null callback always gets the over-six
 * variant.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.filters3.msoffice.common.FiltersVersion;

public class WordBookmarkHandlerFactory {

	public static WordBookmarkHandler createWordBookmarkHandler(
			WordAlignerCallback alignerCallback) {

		boolean isVersionUnderSevenFileAligning = FiltersVersion
				.isVersionUnderSevenFileAligning();

		if (alignerCallback != null && isVersionUnderSevenFileAligning) {
			return FiltersVersionUnderSevenBookmarkHandler.getInstance();

		} else {
			return FiltersVersionOverSixBookmarkHandler.getInstance();
		}
	}
}
