/*
 * Sends each buffered hyperlink-value object list to the writer callback, or to the aligner
 * callback when there is no writer. The collection is then reset whether or not it held anything.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.List;

public class WordHyperlinkValueObjectsHandler extends AbstractWordObjectsHandler {

    WordHyperlinkValueObjectsHandler(
            WordWriterCallback wordWriterCallback,
            WordAlignerCallback wordAlignerCallback) {
        super(HYPERLINK_LEVEL, wordWriterCallback, wordAlignerCallback);
    }

    @Override
    protected void handle(AllWordObjects allWordObjects) throws Exception {
        WordAlignerCallback alignerCallback;
        WordWriterCallback writerCallback;

        DefaultOutBoundsWordObjects hyperlinkValueObjects = allWordObjects.getHyperlinkValueObjects();

        if (!hyperlinkValueObjects.isEmpty()) {
            List<WordObjects> hyperlinkValueList = hyperlinkValueObjects.getWordObjectsLists();

            for (WordObjects hyperObjects : hyperlinkValueList) {
                writerCallback = getWordWriterCallback();
                alignerCallback = getWordAlignerCallback();

                // The writer wins when both callbacks are set, and the aligner is used only when
                // the writer is null. Both are fetched again for every list.
                if (writerCallback != null) {
                    writerCallback.write(hyperObjects);
                } else {
                    alignerCallback.align(hyperObjects);
                }

            }
        }

        // Runs even when the collection was empty, so no hyperlink values carry over to the next
        // handle call.
        hyperlinkValueObjects.reset();

    }

}
