/*
 * Turns document property values into translatable content through a PowerPoint content builder
 * helper that the writer owns.
 */
package org.brarimex.filters3.msoffice.powerpoint.properties;

import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.filters3.msoffice.powerpoint.PowerPointTranslatableContentBuilderHelper;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

public class DocumentPropertiesWriter {
    private PowerPointTranslatableContentBuilderHelper _contentBuilderHelper;

    public DocumentPropertiesWriter() {
        _contentBuilderHelper = new PowerPointTranslatableContentBuilderHelper();
    }

    public TranslatableContentBuilder.TranslatableContent getTranslatableContent() {
        return getContentBuilderHelper().getTranslatableContent();
    }

    public void reset() {
        // A fresh helper replaces the old one, so getTranslatableContent afterwards reflects only
        // what is written after the reset.
        setContentBuilderHelper(new PowerPointTranslatableContentBuilderHelper());
    }

    public void writeDocumentProperty(DocumentProperty documentProperty) {
        // Characters that XliffUtils treats as invalid are removed before the text reaches the
        // helper.
        final String propertyValue = XliffUtils.cleanInvalidCharacters(documentProperty.getPropertyValue());
        getContentBuilderHelper().writeText(propertyValue, true);
    }

    private PowerPointTranslatableContentBuilderHelper getContentBuilderHelper() {
        return _contentBuilderHelper;
    }

    private void setContentBuilderHelper(PowerPointTranslatableContentBuilderHelper contentBuilderHelper) {
        _contentBuilderHelper = contentBuilderHelper;
    }
}
