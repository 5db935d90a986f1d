/*
 * Lists three variable extraction modes, each tied to a lower-case configuration string; getType
 * maps a string back case-insensitively and returns null for no match, including null input.
 */
package org.brarimex.filters3.framemaker2.configuration;

public enum VariableExtractionType {
    ALL("all"), USED("used"), NONE("none");

    public static VariableExtractionType getType(String type) {

        for (VariableExtractionType value : VariableExtractionType.values()) {
            if (value.value().equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }

    private String _type;

    VariableExtractionType(String type) {
        _type = type;
    }

    public String value() {
        return _type;
    }
}
