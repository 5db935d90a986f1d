/*
 * At FOOTNOTE_LEVEL, passes each collected footnote group to the writer callback, or to the
 * aligner callback when there is no writer callback. It then resets the footnote collection so
 * that later calls do not handle the same footnotes again.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.List;

class WordFootnoteObjectsHandler extends AbstractWordObjectsHandler {

    WordFootnoteObjectsHandler(WordWriterCallback wordWriterCallback, WordAlignerCallback wordAlignerCallback) {
        super(FOOTNOTE_LEVEL, wordWriterCallback, wordAlignerCallback);
    }

    @Override
    protected void handle(AllWordObjects allWordObjects) throws Exception {
        DefaultOutBoundsWordObjects footnoteObjects = allWordObjects.getFootnoteWordObjects();
        if(!footnoteObjects.isEmpty()) {
            List<WordObjects> footnoteObjectsList = footnoteObjects.getWordObjectsLists();
            for (WordObjects footnoteObject : footnoteObjectsList) {
                WordWriterCallback writerCallback = getWordWriterCallback();
                WordAlignerCallback alignerCallback = getWordAlignerCallback();
                if (writerCallback != null) {
                    writerCallback.write(footnoteObject);
                } else {
                    alignerCallback.align(footnoteObject);
                }
            }
        }
        footnoteObjects.reset();
    }
}
