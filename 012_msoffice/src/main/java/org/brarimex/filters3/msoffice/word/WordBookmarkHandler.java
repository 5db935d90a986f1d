/*
 * Reacts to the start and end markers of a bookmark, and each call receives the collector to
 * record into.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;

public interface WordBookmarkHandler {

	void handleBookmarkStart(
			BookmarkStart bookmarkStart,
			WordObjectsCollector wordObjectsCollector) throws Exception;

	void handleBookmarkEnd(
			BookmarkEnd bookmarkEnd,
			WordObjectsCollector wordObjectsCollector) throws Exception;

}
