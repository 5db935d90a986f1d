/*
 * Pairs a content object with a tag saying what kind it is. Handlers switch on the tag and cast
 * the untyped object, for example to a paragraph or a document property.
 */
package org.brarimex.filters3.msoffice.powerpoint;

public class PowerPointObject {

    private Object _object;

    private PowerPointObjectType _powerPointObjectType;

    public PowerPointObject(PowerPointObjectType powerPointObjectType, Object object) {
        _powerPointObjectType = powerPointObjectType;
        _object = object;
    }

    public Object getObject() {
        return _object;
    }

    public PowerPointObjectType getPowerPointObjectType() {
        return _powerPointObjectType;
    }

    public static enum PowerPointObjectType {
        PARAGRAPH, DOCUMENT_PROPERTY, HYPERLINK, ALTERNATIVE_TEXT
    }
}
