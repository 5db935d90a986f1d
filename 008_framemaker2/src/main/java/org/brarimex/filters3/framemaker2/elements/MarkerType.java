/*
 * Lists known marker kinds, each pairing a numeric code string with a quoted type name, and finds
 * a kind by either one.
 */
package org.brarimex.filters3.framemaker2.elements;

public enum MarkerType {
    HEADER_FOOTER_1("0", "Header/Footer $1"), HEADER_FOOTER_2("1", "Header/Footer $2"), INDEX("2", "`Index'"), HYPERTEXT("8", "`Hypertext'"), CONDITIONAL_TEXT("10", "`Conditional Text'");

    MarkerType(String value, String typeName) {
        _value = value;
        _typeName = typeName;
    }

    /**
     * Case-insensitive match on the code, so "8" returns HYPERTEXT; no match returns null.
     */
    public static MarkerType getType(String value) {
        for (MarkerType markerType : values()) {
            if (markerType.getValue().equalsIgnoreCase(value)) {
                return markerType;
            }
        }
        return null;
    }

    /**
     * Type names keep their backquote and apostrophe, so "`index'" matches INDEX while a bare
     * "Index" returns null.
     */
    public static MarkerType getTypeByTypeName(String typeName) {
        for (MarkerType markerType : values()) {
            if (markerType.getTypeName().equalsIgnoreCase(typeName)) {
                return markerType;
            }
        }
        return null;
    }

    private String _value;
    private String _typeName;

    public String getTypeName() {
        return _typeName;
    }

    public String getValue() {
        return _value;
    }
}
