/*
 * Handles form field help key groups at FORM_FIELD_HELP_TEXT_LEVEL, even though the groups come
 * from getFormFieldHelpKeyObjects. Each group is written when a writer callback is present and
 * aligned otherwise, and the collection is then reset.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.List;

public class WordFormFieldHelpKeyObjectHandler extends AbstractWordObjectsHandler{

    WordFormFieldHelpKeyObjectHandler(WordWriterCallback wordWriterCallback, WordAlignerCallback wordAlignerCallback) {
        super(FORM_FIELD_HELP_TEXT_LEVEL, wordWriterCallback, wordAlignerCallback);
    }

    @Override
    protected void handle(AllWordObjects allWordObjects) throws Exception {
        DefaultOutBoundsWordObjects formFieldHelpTextObjects = allWordObjects.getFormFieldHelpKeyObjects();
        // In WordDocumentWriter, written content containing x-formFieldHelpText gets a maximum
        // length of 255.
        if(!formFieldHelpTextObjects.isEmpty()) {
            List<WordObjects> formFieldHelpTextList = formFieldHelpTextObjects.getWordObjectsLists();
            for (WordObjects helpTextObjects : formFieldHelpTextList) {
                WordWriterCallback writerCallback = getWordWriterCallback();
                WordAlignerCallback alignerCallback = getWordAlignerCallback();
                if (writerCallback != null) {
                    writerCallback.write(helpTextObjects);
                } else {
                    alignerCallback.align(helpTextObjects);
                }
            }
        }
        formFieldHelpTextObjects.reset();
    }
}
