/*
 * Sends the word objects gathered for structured document tags to output at the structured
 * document tag level. Before sending, it corrects each title object's title-only marker by looking
 * at the list that follows it. Each list then goes to the writer callback when one exists, and to
 * the aligner callback otherwise. Afterwards the collected objects are reset.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.List;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public class StructuredDocumentTagObjectsHandler extends AbstractWordObjectsHandler
{
    public StructuredDocumentTagObjectsHandler(WordWriterCallback wordWriterCallback,
            WordAlignerCallback wordAlignerCallback)
    {
        super(STRUCTURED_DOCUMENT_TAG_LEVEL, wordWriterCallback, wordAlignerCallback);
    }

    /**
     * A title list counts as title-only unless the next list starts with an object of the same
     * tag. When it does, the marker follows translatability, so a title followed by untranslatable
     * content of its own tag is still title-only.
     */
    private void fixSdtTitleOnlyMarker(DefaultOutBoundsWordObjects structuredDocumentTagObjects)
    {
        List<WordObjects> sdtList = structuredDocumentTagObjects.getWordObjectsLists();
        for (int i = 0; i < sdtList.size(); i++)
        {
            List<WordObject> wordObjects = sdtList.get(i).getWordObjects();
            if (!wordObjects.isEmpty())
            {
                WordObject wordObject = wordObjects.get(0);
                if (wordObject.getObjectType() == WordObject.WordObjectType.STRUCTURED_DOCUMENT_TAG_TITLE)
                {
                    WordObjects contentList = sdtList.get(i + 1);
                    if (!contentList.isEmpty())
                    {
                        if (contentList.getWordObjects().get(0).getSdt() == wordObject.getSdt())
                        {
                            wordObject.setSdtTitleOnly(!contentList.isTranslatable());
                        }
                        else
                        {
                            wordObject.setSdtTitleOnly(true);
                        }
                    }
                    else
                    {
                        wordObject.setSdtTitleOnly(true);
                    }
                }
            }
        }
    }

    @Override
    protected void handle(AllWordObjects allWordObjects) throws XliffNotificationException, Exception
    {
        DefaultOutBoundsWordObjects structuredDocumentTagObjects = allWordObjects.getStructuredDocumentTagWordObjects();
        // fix sdt title only marker
        fixSdtTitleOnlyMarker(structuredDocumentTagObjects);
        if (!structuredDocumentTagObjects.isEmpty())
        {
            List<WordObjects> structuredDocumentTagObjectsList = structuredDocumentTagObjects.getWordObjectsLists();
            for (WordObjects sdtObjects : structuredDocumentTagObjectsList)
            {
                WordWriterCallback writerCallback = getWordWriterCallback();
                WordAlignerCallback alignerCallback = getWordAlignerCallback();
                // The writer callback takes priority; the aligner is used only when no writer was
                // supplied.
                if (writerCallback != null)
                {
                    writerCallback.write(sdtObjects);
                }
                else
                {
                    alignerCallback.align(sdtObjects);
                }
            }
        }
        // Reset runs even when there was nothing to send, so no objects carry over into the next
        // call.
        structuredDocumentTagObjects.reset();
    }
}
