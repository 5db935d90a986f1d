/*
 * Filters PowerPoint objects before they are written or aligned: only paragraphs and document
 * properties whose cleaned text the extraction support accepts go on, and every other object type
 * is dropped. Each accepted object goes to the writer callback when one was given, opening a page
 * first if none is open; otherwise it goes to the aligner callback. The page-started flag is
 * shared state that callers clear through setPageStarted so the next accepted object opens a new
 * page.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IParagraph;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.filters3.msoffice.powerpoint.properties.DocumentProperty;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

class FiltersVersionUnderTwelveObjectsHandler implements ObjectsHandler {

    private PresentationWriterCallback _writerCallback;
    private PresentationAlignerCallback _alignerCallback;
    private ExtractionSupport _extractionSupport;

    private boolean _pageStarted;

    FiltersVersionUnderTwelveObjectsHandler(PresentationWriterCallback writerCallback,
            PresentationAlignerCallback alignerCallback, Locale sourceLocale, Configuration configuration) {
        super();
        _writerCallback = writerCallback;
        _alignerCallback = alignerCallback;
        // Built once per handler, so every object is judged by the same source-locale rules and
        // configuration.
        _extractionSupport = new ExtractionSupportFactory().getExtractionSupport(sourceLocale, null, configuration);
    }

    @Override
    public void handlePowerPointObject(PowerPointObject powerPointObject) throws XliffNotificationException {

        PresentationWriterCallback writerCallback = getWriterCallback();
        PresentationAlignerCallback alignerCallback = getAlignerCallback();
        ExtractionSupport extractionSupport = getExtractionSupport();

        switch (powerPointObject.getPowerPointObjectType()) {
        case PARAGRAPH:
            IParagraph paragraph = (IParagraph) powerPointObject.getObject();
            // Invalid characters are removed before the check, so the decision is made on the text
            // that would actually be written.
            String paragraphText = XliffUtils.removeInvalidCharacters(paragraph.getText());

            if (!extractionSupport.isExtractable(paragraphText)) {
                return;
            }
            break;

        case DOCUMENT_PROPERTY:
            DocumentProperty property = (DocumentProperty) powerPointObject.getObject();
            String propertyValue = XliffUtils.removeInvalidCharacters(property.getPropertyValue());

            if (!extractionSupport.isExtractable(propertyValue)) {
                return;
            }
            break;

        default:
            return;
        }

        // A writer callback takes precedence; when it is null the aligner callback must be
        // non-null, or the call fails.
        if (writerCallback != null) {
            // Only the first accepted object after the flag is cleared calls addPage, so rejected
            // objects never open empty pages.
            if (!isPageStarted()) {
                addPage(writerCallback);
            }

            writerCallback.write(powerPointObject);
        } else {
            alignerCallback.align(powerPointObject);
        }
    }

    @Override
    public boolean isPageStarted() {
        return _pageStarted;
    }

    @Override
    public void setPageStarted(boolean pageStarted) {
        _pageStarted = pageStarted;
    }

    private void addPage(PresentationWriterCallback writerCallback) {
        writerCallback.addPage();
        setPageStarted(true);
    }

    private PresentationAlignerCallback getAlignerCallback() {
        return _alignerCallback;
    }

    private ExtractionSupport getExtractionSupport() {
        return _extractionSupport;
    }

    private PresentationWriterCallback getWriterCallback() {
        return _writerCallback;
    }

}
