package org.brarimex.filters3.msoffice.word;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

/**
 * Walks a document's translatable objects in order, first to last; each object is written once, so
 * the order of calls fixes the order of the extracted content.
 */
public interface WordTranslatableObjectsHandler {

    /**
     * Handles the translatable objects of the current document. That is done by
     * iterating through the objects in the document from first to last.
     * 
     * @throws XliffNotificationException
     */
    public void handleTranslatableObjects() throws XliffNotificationException;

    /**
     * Builds extraction support for the given source locale and configuration.
     */
    public abstract ExtractionSupport createExtractionSupportInstance(
            Locale sourceLocale, Configuration config);
}
