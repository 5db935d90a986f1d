/*
 * Holds a MIF marker's type, type name and text, filled through the constructors, the setters or
 * MarkerFactory, and writes them back as a Marker block. Markers themselves are never extractable.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

public class Marker implements MifObject {
    private String _text;
    private String _type;
    private String _typeName;

    public Marker() {
    }

    public Marker(String markerText) {
        setText(markerText);
    }

    /**
     * Alias of getText, used by getStringRepresentation for the MText line.
     */
    public String getMtext() {
        return getText();
    }

    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.MARKER;
    }

    @Override
    public String getStringRepresentation() {
        StringBuilder stringBuilder = new StringBuilder();
        // Each child line below is emitted only when its value is not blank, so a marker with
        // nothing set serializes as "<Marker \n>".
        stringBuilder.append('<').append("Marker").append(' ').append("\n");
        String type = getType();
        if (StringUtils.isNotBlank(type)) {
            stringBuilder.append('<').append("MType").append(' ').append(type).append('>').append("\n");
        }
        String typeName = getTypeName();
        if (StringUtils.isNotBlank(typeName)) {
            stringBuilder.append('<').append("MTypeName").append(' ').append(typeName).append('>').append("\n");
        }

        String text = getMtext();
        if (StringUtils.isNotBlank(text)) {
            // The text is wrapped in a backquote and an apostrophe, the same quoting MarkerType
            // uses for type names; text foo gives <MText `foo'>.
            stringBuilder.append('<').append("MText").append(' ').append('`').append(getMtext()).append('\'').append('>').append("\n");
        }
        stringBuilder.append('>');
        return stringBuilder.toString();
    }

    public String getText() {
        return _text;
    }

    public String getType() {
        return _type;
    }

    public String getTypeName() {
        return _typeName;
    }

    @Override
    public boolean isExtractable(ExtractionSupport extractionSupport) {
        return false;
    }

    public void setText(String text) {
        _text = text;
    }

    public void setType(String type) {
        _type = type;
    }

    public void setTypeName(String name) {
        _typeName = name;
    }
}
