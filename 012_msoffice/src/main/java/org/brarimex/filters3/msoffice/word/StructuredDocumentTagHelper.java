/*
 * Contract for reacting to the start and end of a structured document tag while a Word document is
 * traversed; each call receives the tag along with the collector, handler and content iterator
 * that the traversal is using.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.StructuredDocumentTag;

import org.brarimex.filters3.extraction.ExtractionSupport;

public interface StructuredDocumentTagHelper
{
    void handleStructuredDocumentTagEnd(
            StructuredDocumentTag structuredDocumentTag,
            WordObjectsCollector wordObjectsCollector,
            WordObjectsHandler wordObjectsHandler,
            WordDocumentContentIterator wordDocumentContentIterator
    ) throws Exception;

    void handleStructuredDocumentTagStart(
            StructuredDocumentTag structuredDocumentTag,
            WordObjectsCollector wordObjectsCollector,
            WordObjectsHandler wordObjectsHandler,
            WordDocumentContentIterator wordDocumentContentIterator
    ) throws Exception;

    /**
     * Optional hook that implementations may override to receive the extraction settings; by
     * default the argument is ignored.
     */
    default void setExtractionSupport(ExtractionSupport extractionSupport)
    {
        // do nothing
    }
}
