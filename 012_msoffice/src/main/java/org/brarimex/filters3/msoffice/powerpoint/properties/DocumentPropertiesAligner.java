/*
 * Writes translated values back into a presentation's document properties. align sends a custom
 * property to an update by name and a built-in one to the setter that matches its type. Both paths
 * change the properties object taken from the presentation at construction.
 */
package org.brarimex.filters3.msoffice.powerpoint.properties;

import com.aspose.slides.IDocumentProperties;
import com.aspose.slides.IPresentation;

public class DocumentPropertiesAligner {
    private IDocumentProperties _documentProperties;

    public DocumentPropertiesAligner(IPresentation presentation) {
        _documentProperties = presentation.getDocumentProperties();
    }

    public void align(DocumentProperty property, String translatedValue) {
        // Custom properties are found by name; built-in ones by type alone, since their name is
        // left null.
        if (property.getPropertyType() == DocumentProperty.DocumentPropertyType.CUSTOM_PROPERTY) {
            alignCustomProperty(property.getPropertyName(), translatedValue);
        } else {
            alignBuiltInProperty(property.getPropertyType(), translatedValue);
        }
    }

    private void alignBuiltInProperty(DocumentProperty.DocumentPropertyType propertyType, String translatedValue) {
        final IDocumentProperties properties = getDocumentProperties();
        switch (propertyType) {
            case AUTHOR:
                properties.setAuthor(translatedValue);
                break;
            case CATEGORY:
                properties.setCategory(translatedValue);
                break;
            case COMMENTS:
                properties.setComments(translatedValue);
                break;
            case COMPANY:
                properties.setCompany(translatedValue);
                break;
            // Only FiltersVersionUnderFourteenDocumentPropertiesProviderImpl extracts this type;
            // DocumentPropertiesProviderImpl never produces it.
            case HYPERLINK_BASE:
                properties.setHyperlinkBase(translatedValue);
                break;
            case KEYWORDS:
                properties.setKeywords(translatedValue);
                break;
            case MANAGER:
                properties.setManager(translatedValue);
                break;
            case SUBJECT:
                properties.setSubject(translatedValue);
                break;
            case TITLE:
                properties.setTitle(translatedValue);
                break;
            default:
                break; //CUSTOM_PROPERTY
        }
    }

    private void alignCustomProperty(String propertyName, String translatedValue) {
        final IDocumentProperties properties = getDocumentProperties();
        final Object customProperty = properties.get_Item(propertyName);
        // A translation is applied only to a custom property that already exists; an unknown name
        // is ignored, so no new property is created.
        if (customProperty != null) {
            properties.setCustomPropertyValue(propertyName, translatedValue);
        }
    }

    private IDocumentProperties getDocumentProperties() {
        return _documentProperties;
    }
}
