/*
 * Sends collected endnote groups on at ENDNOTE_LEVEL: to the writer callback when one is present,
 * otherwise to the aligner callback. The endnote collection is then reset.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.List;

class WordEndnoteObjectsHandler extends AbstractWordObjectsHandler {

    WordEndnoteObjectsHandler(WordWriterCallback wordWriterCallback, WordAlignerCallback wordAlignerCallback) {
        super(ENDNOTE_LEVEL, wordWriterCallback, wordAlignerCallback);
    }

    @Override
    protected void handle(AllWordObjects allWordObjects) throws Exception {
        DefaultOutBoundsWordObjects endnoteObjects = allWordObjects.getEndnoteWordObjects();
        if(!endnoteObjects.isEmpty()) {
            List<WordObjects> endnoteObjectsList = endnoteObjects.getWordObjectsLists();
            for (WordObjects endnoteObject : endnoteObjectsList) {
                WordWriterCallback writerCallback = getWordWriterCallback();
                WordAlignerCallback alignerCallback = getWordAlignerCallback();
                if (writerCallback != null) {
                    writerCallback.write(endnoteObject);
                } else {
                    alignerCallback.align(endnoteObject);
                }
            }
        }
        // The reset runs even when the collection is empty, so the same endnotes are never handled
        // twice.
        endnoteObjects.reset();
    }
}
