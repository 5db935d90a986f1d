/*
 * Extracts a presentation's document properties for translation, filtered by a configuration. Each
 * built-in text property is taken only when its extract flag is on and its value is non-null. The
 * list keeps a fixed order: title, subject, author, manager, company, category, keywords,
 * comments. Custom properties are taken all together or not at all, depending on one flag, and
 * only those whose value is a String. Each call reads the presentation again and returns a new
 * list, so an empty list means nothing was enabled or present.
 */
package org.brarimex.filters3.msoffice.powerpoint.properties;

import static org.brarimex.filters3.msoffice.powerpoint.properties.DocumentProperty.DocumentPropertyType.CUSTOM_PROPERTY;

import com.aspose.slides.IDocumentProperties;
import com.aspose.slides.IPresentation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.powerpoint.properties.DocumentProperty.DocumentPropertyType;
import org.brarimex.filters3.msoffice.powerpoint.properties.configuration.DocumentPropertiesConfiguration;

public class DocumentPropertiesProviderImpl implements DocumentPropertiesProvider {
    private DocumentPropertiesConfiguration _documentPropertiesConfiguration;

    public DocumentPropertiesProviderImpl(Configuration configuration) {
        // The wrapped configuration decides which properties each later call extracts.
        _documentPropertiesConfiguration = new DocumentPropertiesConfiguration(configuration);
    }

    @Override
    public List<DocumentProperty> provideBuiltInProperties(IPresentation presentation) {
        // HYPERLINK_BASE is never extracted here, even though DocumentPropertiesAligner can write
        // it.
        final List<DocumentProperty> propertiesList = new ArrayList<>();
        final IDocumentProperties documentProperties = presentation.getDocumentProperties();

        final DocumentPropertiesConfiguration propertiesConfiguration = getDocumentPropertiesConfiguration();

        if (propertiesConfiguration.isExtractTitle()) {
            final String title = documentProperties.getTitle();
            // Only null is skipped; an empty title is still added.
            if (title != null) {
                propertiesList.add(new DocumentProperty(DocumentPropertyType.TITLE, title));
            }
        }

        if (propertiesConfiguration.isExtractSubject()) {
            final String subject = documentProperties.getSubject();
            if (subject != null) {
                propertiesList.add(new DocumentProperty(DocumentPropertyType.SUBJECT, subject));
            }
        }

        if (propertiesConfiguration.isExtractAuthor()) {
            final String author = documentProperties.getAuthor();
            if (author != null) {
                propertiesList.add(new DocumentProperty(DocumentPropertyType.AUTHOR, author));
            }
        }

        if (propertiesConfiguration.isExtractManager()) {
            final String manager = documentProperties.getManager();
            if (manager != null) {
                propertiesList.add(new DocumentProperty(DocumentPropertyType.MANAGER, manager));
            }
        }

        if (propertiesConfiguration.isExtractCompany()) {
            final String company = documentProperties.getCompany();
            if (company != null) {
                propertiesList.add(new DocumentProperty(DocumentPropertyType.COMPANY, company));
            }
        }

        if (propertiesConfiguration.isExtractCategory()) {
            final String category = documentProperties.getCategory();
            if (category != null) {
                propertiesList.add(new DocumentProperty(DocumentPropertyType.CATEGORY, category));
            }
        }

        if (propertiesConfiguration.isExtractKeywords()) {
            final String keywords = documentProperties.getKeywords();
            if (keywords != null) {
                propertiesList.add(new DocumentProperty(DocumentPropertyType.KEYWORDS, keywords));
            }
        }

        if (propertiesConfiguration.isExtractComments()) {
            final String comments = documentProperties.getComments();
            if (comments != null) {
                propertiesList.add(new DocumentProperty(DocumentPropertyType.COMMENTS, comments));
            }
        }

        // Example: with only title and author enabled and both set, the list holds TITLE then
        // AUTHOR.
        return propertiesList;
    }

    @Override
    public List<DocumentProperty> provideCustomProperties(IPresentation presentation) {
        final List<DocumentProperty> propertiesList = new ArrayList<>();

        // When the flag is off, the empty list is returned without reading the presentation's
        // properties.
        if (getDocumentPropertiesConfiguration().isExtractCustomProperties()) {
            final IDocumentProperties documentProperties = presentation.getDocumentProperties();
            final int propertiesCount = documentProperties.getCountOfCustomProperties();
            for (int i = 0; i < propertiesCount; i++) {
                final String propertyName = documentProperties.getCustomPropertyName(i);
                // The value is looked up by the name read at index i, so properties are visited in
                // index order.
                final Object propertyValue = documentProperties.get_Item(propertyName);
                // Non-String values are skipped, and instanceof also drops a null value.
                if (propertyValue instanceof String) {
                    // The name is kept so DocumentPropertiesAligner can find the same custom
                    // property when it writes the translation back.
                    final DocumentProperty property = new DocumentProperty(CUSTOM_PROPERTY,
                                                                           propertyName,
                                                                           (String) propertyValue);
                    propertiesList.add(property);
                }

            }
        }

        return propertiesList;
    }

    private DocumentPropertiesConfiguration getDocumentPropertiesConfiguration() {
        return _documentPropertiesConfiguration;
    }
}
