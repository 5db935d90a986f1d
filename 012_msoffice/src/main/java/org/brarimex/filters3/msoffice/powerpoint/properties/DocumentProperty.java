/*
 * Value object with no setters, pairing a property type with its text, plus a name that only
 * custom properties use.
 */
package org.brarimex.filters3.msoffice.powerpoint.properties;

public class DocumentProperty {
    public enum DocumentPropertyType {
        AUTHOR, CATEGORY, COMMENTS, COMPANY, HYPERLINK_BASE, KEYWORDS, MANAGER, SUBJECT, TITLE, CUSTOM_PROPERTY;
    }

    private DocumentPropertyType _propertyType;
    private String _propertyName;
    private String _propertyValue;

    public DocumentProperty(DocumentPropertyType propertyType, String propertyValue) {
        _propertyType = propertyType;
        _propertyValue = propertyValue;
    }

    /**
     * Used for custom properties; the two-argument constructor leaves the name null, as built-in
     * properties have it.
     */
    public DocumentProperty(DocumentPropertyType propertyType, String propertyName, String propertyValue) {
        this(propertyType, propertyValue);
        _propertyName = propertyName;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public DocumentPropertyType getPropertyType() {
        return _propertyType;
    }

    public String getPropertyValue() {
        return _propertyValue;
    }
}
