/*
 * Handles form field status bar groups at FORM_FIELD_STATUS_BAR_LEVEL. Each group is written when
 * a writer callback is present and aligned otherwise, and the collection is then reset.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.List;

public class WordFormFieldStatusBarObjectHandler extends AbstractWordObjectsHandler {

    WordFormFieldStatusBarObjectHandler(WordWriterCallback wordWriterCallback, WordAlignerCallback wordAlignerCallback) {
        super(FORM_FIELD_STATUS_BAR_LEVEL, wordWriterCallback, wordAlignerCallback);
    }

    @Override
    protected void handle(AllWordObjects allWordObjects) throws Exception {
        DefaultOutBoundsWordObjects formFieldStatusBarObjects = allWordObjects.getFormFieldStatusBarObjects();
        // In WordDocumentWriter, written content containing x-formFieldStatusBar gets a maximum
        // length of 138.
        if(!formFieldStatusBarObjects.isEmpty()) {
            List<WordObjects> formFieldStatusBarList = formFieldStatusBarObjects.getWordObjectsLists();
            for (WordObjects statusBarObjects : formFieldStatusBarList) {
                WordWriterCallback writerCallback = getWordWriterCallback();
                WordAlignerCallback alignerCallback = getWordAlignerCallback();
                if (writerCallback != null) {
                    writerCallback.write(statusBarObjects);
                } else {
                    alignerCallback.align(statusBarObjects);
                }
            }
        }
        formFieldStatusBarObjects.reset();
    }
}
