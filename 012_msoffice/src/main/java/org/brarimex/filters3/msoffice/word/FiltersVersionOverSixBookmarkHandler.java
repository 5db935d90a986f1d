/*
 * Passes bookmark starts and ends to the collector, skipping any bookmark named "_GoBack" and any
 * whose parent node is not a Paragraph. Starts and ends use the same filter, so a bookmark kept at
 * one end is kept at the other as long as both ends sit in paragraphs. getInstance lazily creates
 * the single instance behind the private constructor.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.Paragraph;

public class FiltersVersionOverSixBookmarkHandler implements WordBookmarkHandler {

    private static FiltersVersionOverSixBookmarkHandler _bookmarkHandler;

    private FiltersVersionOverSixBookmarkHandler() {
    }

    public static FiltersVersionOverSixBookmarkHandler getInstance() {
        if (_bookmarkHandler == null) {
            _bookmarkHandler = new FiltersVersionOverSixBookmarkHandler();
        }
        return _bookmarkHandler;
    }

    @Override
    public void handleBookmarkStart(BookmarkStart bookmarkStart, WordObjectsCollector wordObjectsCollector) throws Exception {
        if (!bookmarkStart.getName().equals("_GoBack")) {
            if (bookmarkStart.getParentNode() instanceof Paragraph) {
                wordObjectsCollector.collectBookmarkStart(bookmarkStart);
            }
        }
    }

    @Override
    public void handleBookmarkEnd(BookmarkEnd bookmarkEnd, WordObjectsCollector wordObjectsCollector) throws Exception {
        if (!bookmarkEnd.getName().equals("_GoBack")) {
            if (bookmarkEnd.getParentNode() instanceof Paragraph) {
                wordObjectsCollector.collectBookmarkEnd(bookmarkEnd);
            }
        }
    }

}
