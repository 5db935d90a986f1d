package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation.locale.Locale;

/**
 * A factory class to create the XLIFF notification handler.
 */
class WordWriterCallbackFactory
{
    /**
     * Creates a Word XLIFF notification handler.
     * 
     * @param documentWriter
     *            - the document writer.
     * @param documentContentCallback
     *            - the callback descriptor.
     * @param sourceLocale
     *            - the source locale information.
     * @return the XLIFF notification handler, or null for an unknown callback type.
     */
    protected static WordWriterCallback createWordWriterCallback(WordDocumentWriter documentWriter,
            WordCallbackType documentContentCallback, Locale sourceLocale)
    {
        switch (documentContentCallback)
        {
        case DOCUMENT_CONTENT_CALLBACK:
            return documentWriter.new WordDocumentContentWriterCallback();
        case DOCUMENT_PROPERTIES_CALLBACK:
            return documentWriter.new WordDocumentPropertiesWriterCallback();
        // Unknown callback types return null, so callers must check the result.
        default:
            return null;
        }
    }
}
