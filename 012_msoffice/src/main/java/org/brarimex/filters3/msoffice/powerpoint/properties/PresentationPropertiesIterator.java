/*
 * Feeds a presentation's document properties into the shared objects handler when the
 * powerpoint.extractDocumentProperties setting is true. The public constructors build the handler
 * for either the writer or the aligner path by passing null for the other callback. They read the
 * flag and a properties provider from the same configuration. Each call to iterate asks the
 * provider for built-in properties first, then custom ones. It hands each property to the handler
 * in list order, wrapped as a DOCUMENT_PROPERTY object. When the flag is false, iterate does
 * nothing and the provider is never asked.
 */
package org.brarimex.filters3.msoffice.powerpoint.properties;

import com.aspose.slides.IPresentation;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.powerpoint.ObjectsHandler;
import org.brarimex.filters3.msoffice.powerpoint.ObjectsHandlerFactory;
import org.brarimex.filters3.msoffice.powerpoint.PowerPointObject;
import org.brarimex.filters3.msoffice.powerpoint.PresentationAlignerCallback;
import org.brarimex.filters3.msoffice.powerpoint.PresentationWriterCallback;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public class PresentationPropertiesIterator {

    private ObjectsHandler _objectsHandler;
    private boolean _extractDocumentProperties;

    private DocumentPropertiesProvider _documentPropertiesProvider;

    public PresentationPropertiesIterator(PresentationAlignerCallback alignerCallback, Locale sourceLocale,
                                          Configuration configuration) {
        // Aligner path: the writer callback is null, so the factory receives only the aligner.
        this(null, alignerCallback, sourceLocale, configuration);
    }

    public PresentationPropertiesIterator(PresentationWriterCallback writerCallback, Locale sourceLocale,
                                          Configuration configuration) {
        this(writerCallback, null, sourceLocale, configuration);
    }

    private PresentationPropertiesIterator(PresentationWriterCallback writerCallback,
                                           PresentationAlignerCallback alignerCallback, Locale sourceLocale,
                                           Configuration configuration) {
        // The configuration is dereferenced here, so it must not be null; an absent flag key reads
        // as false, which turns extraction off.
        _objectsHandler = ObjectsHandlerFactory.createObjectsHandler(writerCallback, alignerCallback, sourceLocale,
                configuration);
        _extractDocumentProperties = configuration.getBoolean(
                "powerpoint.extractDocumentProperties",
                false);
        _documentPropertiesProvider = new DocumentPropertiesProviderFactory()
                .createDocumentPropertiesProvider(configuration);
    }

    /**
     * An XliffNotificationException from the handler stops processing at that property and
     * propagates, so if it is thrown during the built-in pass the custom properties are skipped.
     */
    public void iterate(IPresentation presentation) throws XliffNotificationException {
        if (isExtractDocumentProperties()) {
            iterateBuiltInDocumentProperties(presentation);
            iterateCustomDocumentProperties(presentation);
        }
    }

    private DocumentPropertiesProvider getDocumentPropertiesProvider() {
        return _documentPropertiesProvider;
    }

    private ObjectsHandler getObjectsHandler() {
        return _objectsHandler;
    }

    private boolean isExtractDocumentProperties() {
        return _extractDocumentProperties;
    }

    private void iterateBuiltInDocumentProperties(IPresentation presentation) throws XliffNotificationException {
        List<DocumentProperty> propertiesList = getDocumentPropertiesProvider().provideBuiltInProperties(presentation);
        ObjectsHandler objectsHandler = getObjectsHandler();
        for (DocumentProperty property : propertiesList) {
            objectsHandler.handlePowerPointObject(
                    new PowerPointObject(PowerPointObject.PowerPointObjectType.DOCUMENT_PROPERTY, property));
        }
    }

    /**
     * Runs after the built-in pass, so custom properties reach the handler after every built-in
     * one from the same call.
     */
    private void iterateCustomDocumentProperties(IPresentation presentation) throws XliffNotificationException {
        List<DocumentProperty> propertiesList = getDocumentPropertiesProvider().provideCustomProperties(presentation);
        ObjectsHandler objectsHandler = getObjectsHandler();
        for (DocumentProperty property : propertiesList) {
            objectsHandler.handlePowerPointObject(
                    new PowerPointObject(PowerPointObject.PowerPointObjectType.DOCUMENT_PROPERTY, property));
        }
    }
}
