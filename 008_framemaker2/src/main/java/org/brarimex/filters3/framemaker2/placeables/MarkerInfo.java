/*
 * Mutable holder for a marker's type, type name and text. It is filled either from a Marker
 * element or field by field, as MarkerPlaceableType does when it parses tag text.
 */
package org.brarimex.filters3.framemaker2.placeables;

import org.brarimex.filters3.framemaker2.elements.Marker;

public class MarkerInfo {

    private String _type;
    private String _typeName;
    private String _text;

    /**
     * Leaves all three fields null. MarkerPlaceableType then sets each field from one regex group.
     */
    public MarkerInfo() {
    }

    /**
     * Copies the marker's getType, getTypeName and getMtext values. It dereferences marker, so
     * marker must not be null.
     */
    public MarkerInfo(final Marker marker) {
        setType(marker.getType());
        setTypeName(marker.getTypeName());
        setText(marker.getMtext());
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

    public void setText(final String text) {
        _text = text;
    }

    public void setType(final String type) {
        _type = type;
    }

    public void setTypeName(final String typeName) {
        _typeName = typeName;
    }

}
