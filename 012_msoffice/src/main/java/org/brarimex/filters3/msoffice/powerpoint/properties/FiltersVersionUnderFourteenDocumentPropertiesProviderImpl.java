/*
 * Extracts every document property of a presentation for translation, with no configuration to
 * limit it. All nine built-in text properties, including the hyperlink base, are added in the
 * alphabetical order of their type names, each only when its value is non-null. Every custom
 * property whose value is a String is added as well. DocumentPropertiesProviderFactory returns
 * this provider when FiltersVersion.isVersionUnderFourteenFileAligning is true.
 */
package org.brarimex.filters3.msoffice.powerpoint.properties;

import static org.brarimex.filters3.msoffice.powerpoint.properties.DocumentProperty.DocumentPropertyType.CUSTOM_PROPERTY;

import com.aspose.slides.IDocumentProperties;
import com.aspose.slides.IPresentation;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.msoffice.powerpoint.properties.DocumentProperty.DocumentPropertyType;

public class FiltersVersionUnderFourteenDocumentPropertiesProviderImpl implements DocumentPropertiesProvider {
    @Override
    public List<DocumentProperty> provideBuiltInProperties(IPresentation presentation) {
        final List<DocumentProperty> propertiesList = new ArrayList<>();
        final IDocumentProperties documentProperties = presentation.getDocumentProperties();
        // Null values are skipped; an empty string still produces an entry.
        final String author = documentProperties.getAuthor();
        if (author != null) {
            propertiesList.add(new DocumentProperty(DocumentPropertyType.AUTHOR, author));
        }
        final String category = documentProperties.getCategory();
        if (category != null) {
            propertiesList.add(new DocumentProperty(DocumentPropertyType.CATEGORY, category));
        }
        final String comments = documentProperties.getComments();
        if (comments != null) {
            propertiesList.add(new DocumentProperty(DocumentPropertyType.COMMENTS, comments));
        }
        final String company = documentProperties.getCompany();
        if (company != null) {
            propertiesList.add(new DocumentProperty(DocumentPropertyType.COMPANY, company));
        }
        // Unlike the configured provider, this one also extracts the hyperlink base.
        final String hyperlinkBase = documentProperties.getHyperlinkBase();
        if (hyperlinkBase != null) {
            propertiesList.add(new DocumentProperty(DocumentPropertyType.HYPERLINK_BASE, hyperlinkBase));
        }
        final String keywords = documentProperties.getKeywords();
        if (keywords != null) {
            propertiesList.add(new DocumentProperty(DocumentPropertyType.KEYWORDS, keywords));
        }
        final String manager = documentProperties.getManager();
        if (manager != null) {
            propertiesList.add(new DocumentProperty(DocumentPropertyType.MANAGER, manager));
        }
        final String subject = documentProperties.getSubject();
        if (subject != null) {
            propertiesList.add(new DocumentProperty(DocumentPropertyType.SUBJECT, subject));
        }
        final String title = documentProperties.getTitle();
        if (title != null) {
            propertiesList.add(new DocumentProperty(DocumentPropertyType.TITLE, title));
        }
        // Example: a presentation with only author and title set gives AUTHOR then TITLE.
        return propertiesList;
    }

    @Override
    public List<DocumentProperty> provideCustomProperties(IPresentation presentation) {
        final List<DocumentProperty> propertiesList = new ArrayList<>();
        final IDocumentProperties documentProperties = presentation.getDocumentProperties();
        // Indices run from 0 to count minus 1; a presentation with no custom properties yields an
        // empty list.
        final int propertiesCount = documentProperties.getCountOfCustomProperties();
        for (int i = 0; i < propertiesCount; i++) {
            final String propertyName = documentProperties.getCustomPropertyName(i);
            final Object propertyValue = documentProperties.get_Item(propertyName);
            // Non-String values and null ones are skipped; the name is kept so
            // DocumentPropertiesAligner can update the same property later.
            if (propertyValue instanceof String) {
                final DocumentProperty property = new DocumentProperty(CUSTOM_PROPERTY,
                                                                       propertyName,
                                                                       (String) propertyValue);
                propertiesList.add(property);
            }
        }

        return propertiesList;
    }
}
