package org.brarimex.filters3.msoffice.word;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.Paragraph;

/**
 * Handler for bookmarks in word files saved with older Filters versions.
 * 
 * 
 */
public class FiltersVersionUnderSevenBookmarkHandler implements
WordBookmarkHandler {

	/**
	 * Created lazily and shared by all callers. The handler keeps no state.
	 */
	private static FiltersVersionUnderSevenBookmarkHandler _bookmarkHandler;

	/**
	 * Return instance of FiltersVersionUnderSevenBookmarkHandler.
	 * 
	 * @return _bookmarkHandler
	 */
	public static FiltersVersionUnderSevenBookmarkHandler getInstance() {

		if (_bookmarkHandler == null) {
			_bookmarkHandler = new FiltersVersionUnderSevenBookmarkHandler();
		}
		return _bookmarkHandler;
	}	
	/**
	 * Private constructor prevents direct instantiation.
	 */
	private FiltersVersionUnderSevenBookmarkHandler() {
		//intentionally blank
	}

	/**
	 * Handles bookmark objects.
	 * 
	 * @param bookmarkStart
	 * @param wordObjectsCollector
	 */
	@Override
	public void handleBookmarkStart(BookmarkStart bookmarkStart, WordObjectsCollector 
			wordObjectsCollector) throws Exception {
		// Collects bookmark object if bookmark is in a paragraph object.
		if (bookmarkStart.getParentNode() instanceof Paragraph) {
			// A bookmark whose parent is not a paragraph is skipped entirely.
			wordObjectsCollector.collectBookmarkStart(bookmarkStart);
		}
	}
	/**
	 * Handles bookmark object ends.
	 * 
	 * @param bookmarkEnd
	 * @param wordObjectsCollector
	 */
	@Override
	public void handleBookmarkEnd(BookmarkEnd bookmarkEnd, WordObjectsCollector 
			wordObjectsCollector) throws Exception {
		// Collects bookmark object end if bookmark is in a paragraph object.
		if (bookmarkEnd.getParentNode() instanceof Paragraph) {
			// The paragraph test matches handleBookmarkStart, so a start and its end are kept or
			// dropped under the same rule.
			wordObjectsCollector.collectBookmarkEnd(bookmarkEnd);
		}
	}

}
