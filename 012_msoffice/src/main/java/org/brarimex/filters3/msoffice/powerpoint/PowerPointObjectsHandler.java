/*
 * Checks whether each presentation object holds text worth translating and forwards only those
 * that do. If a writer callback was supplied, the object goes there, with a page opened first when
 * none is started; otherwise it goes to the aligner callback. The page flag is the only state that
 * changes after construction: it becomes true when a page is added and stays true until
 * setPageStarted(false) is called.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IParagraph;
import com.aspose.slides.IPortion;
import com.aspose.slides.IPortionCollection;
import com.aspose.slides.IShape;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.msoffice.common.SymbolHelper;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.filters3.msoffice.powerpoint.properties.DocumentProperty;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

class PowerPointObjectsHandler implements ObjectsHandler {

    private ExtractionSupport _extractionSupport;

    private PresentationWriterCallback _writerCallback;

    private PresentationAlignerCallback _alignerCallback;

    private boolean _pageStarted;

    private boolean _translateHyperlinkText;

    PowerPointObjectsHandler(PresentationWriterCallback writerCallback, PresentationAlignerCallback alignerCallback,
            Locale sourceLocale, Configuration configuration) {
        _writerCallback = writerCallback;
        _alignerCallback = alignerCallback;
        // Built once from the source locale and configuration; the same instance judges every
        // portion text, property value and alternative text.
        _extractionSupport = new ExtractionSupportFactory().getExtractionSupport(sourceLocale, null, configuration);
        // Hyperlink text counts as translatable unless the powerpoint.translateHyperlinkText
        // setting is false.
        _translateHyperlinkText = configuration.getBoolean("powerpoint.translateHyperlinkText", true);
    }

    @Override
    public void handlePowerPointObject(PowerPointObject powerPointObject)
            throws XliffNotificationException {
        // The aligner is used only when there is no writer, so at least one callback must be
        // non-null for translatable objects. Objects judged not translatable reach neither
        // callback.
        PresentationWriterCallback writerCallback = getWriterCallback();
        PresentationAlignerCallback alignerCallback = getAlignerCallback();
        if (isTranslatable(powerPointObject)) {
            if (writerCallback != null) {
                if (!isPageStarted()) {
                    addPage(writerCallback);
                }
                writerCallback.write(powerPointObject);
            }
            else {
                alignerCallback.align(powerPointObject);
            }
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

    /**
     * Returns true at the first portion that passes every test: not blank, not in a symbol font,
     * extractable once invalid characters are removed, and either a hyperlink while hyperlink text
     * is enabled or not a field. A paragraph with no portions gives false.
     */
    private boolean containsTextPortion(IParagraph paragraph) {
        IPortionCollection portions = paragraph.getPortions();
        ExtractionSupport extractionSupport = getExtractionSupport();
        for (IPortion portion : portions) {
            String text = portion.getText();
            if (StringUtils.isNotBlank(text) && isNotSymbolFont(portion)
                    && extractionSupport.isExtractable(XliffUtils.removeInvalidCharacters(text))) {
                // The link test comes first. With the setting off, a linked portion is skipped
                // even if it is not a field; with it on, a linked field counts.
                if (isLink(portion)) {
                    if (isTranslateHyperlinkText()) {
                        return true;
                    }
                }
                else if (!isField(portion)) {
                    return true;
                }
            }
        }
        return false;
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

    private boolean isField(IPortion portion) {
        return portion.getField() != null;
    }

    private boolean isLink(IPortion portion) {
        // Reads the effective, resolved portion format, so a click hyperlink counts even when it
        // is not set directly on the portion.
        return portion.getPortionFormat().getEffective().getHyperlinkClick() != null;
    }

    private boolean isNotSymbolFont(IPortion portion) {
        return !SymbolHelper.isSymbol(portion.getPortionFormat().getEffective().getLatinFont().getFontName());
    }

    private boolean isTranslatable(PowerPointObject powerPointObject) {
        ExtractionSupport extractionSupport = getExtractionSupport();
        switch (powerPointObject.getPowerPointObjectType()) {
            case PARAGRAPH:
                IParagraph paragraph = (IParagraph) powerPointObject.getObject();
                return containsTextPortion(paragraph);
            case DOCUMENT_PROPERTY:
                DocumentProperty property = (DocumentProperty) powerPointObject.getObject();
                String propertyValue = XliffUtils.removeInvalidCharacters(property.getPropertyValue());
                return extractionSupport.isExtractable(propertyValue);
            case ALTERNATIVE_TEXT:
                // Alternative text goes to the extraction check as is, without the
                // invalid-character removal applied to property values.
                IShape shape = (IShape) powerPointObject.getObject();
                String alternativeText = shape.getAlternativeText();
                return extractionSupport.isExtractable(alternativeText);
            // Hyperlink objects are always forwarded, with no text check.
            case HYPERLINK:
                return true;
            default:
                return false;
        }
    }

    private boolean isTranslateHyperlinkText() {
        return _translateHyperlinkText;
    }
}
