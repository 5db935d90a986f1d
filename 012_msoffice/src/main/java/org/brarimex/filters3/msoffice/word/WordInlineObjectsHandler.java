/*
 * Passes the current inline object group to the writer or aligner callback when the group is not
 * empty. It then copies the group's translatable flag onto every hyperlink-value list and clears
 * the group. The clear is skipped in one case so that a lone structured-document-tag start can
 * carry over.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.List;

import org.brarimex.filters3.msoffice.common.FiltersVersion;

class WordInlineObjectsHandler extends AbstractWordObjectsHandler {

    WordInlineObjectsHandler(
            WordWriterCallback wordWriterCallback,
            WordAlignerCallback wordAlignerCallback) {
        super(INLINE_LEVEL, wordWriterCallback, wordAlignerCallback);
    }

    private void resetInlineObjects(WordObjects inlineObjects) {
        List<WordObject> wordObjects = inlineObjects.getWordObjects();
        // The reset is skipped only when all three conditions hold: the version check is true,
        // there is exactly one object, and that object is a STRUCTURED_DOCUMENT_TAG_START.
        // Example: a group holding just that start object is kept for the next call, but the same
        // object plus one run is reset.
        if (!FiltersVersion.isVersionUnderElevenFileAligning() || wordObjects.size() != 1 || wordObjects.get(0)
                .getObjectType() != WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG_START) {
            inlineObjects.reset();
        }
    }

    /**
     * Applies one flag to every hyperlink-value list in the collection, overwriting any value each
     * list held before.
     */
    private void setHyperlinkTranslatable(
            AllWordObjects allWordObjects,
            boolean isTranslatable) {
        List<WordObjects> hyperlinkValueList = allWordObjects.getHyperlinkValueObjects().getWordObjectsLists();

        for (WordObjects hyperObjects : hyperlinkValueList) {
            hyperObjects.setTranslatable(isTranslatable);
        }
    }

    @Override
    protected void handle(AllWordObjects allWordObjects) throws Exception {
        WordWriterCallback writerCallback;
        WordAlignerCallback alignerCallback;

        WordObjects inlineObjects = allWordObjects.getInlineWordObjects();

        if (!inlineObjects.isEmpty()) {
            writerCallback = getWordWriterCallback();
            alignerCallback = getWordAlignerCallback();

            if (writerCallback != null) {
                writerCallback.write(inlineObjects);
            } else {
                alignerCallback.align(inlineObjects);
            }
        }

        // Runs even when the inline group is empty, so hyperlink values take whatever flag the
        // empty group reports. The flag is read before resetInlineObjects runs.
        setHyperlinkTranslatable(allWordObjects, inlineObjects.isTranslatable());

        resetInlineObjects(inlineObjects);
    }
}
