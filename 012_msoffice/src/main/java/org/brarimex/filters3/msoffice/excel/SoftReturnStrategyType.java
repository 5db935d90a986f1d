/*
 * Maps the names "none", "break" and "tag" to soft return strategies.
 */
package org.brarimex.filters3.msoffice.excel;

public enum SoftReturnStrategyType {
    NONE("none"), BREAK("break"), TAG("tag"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     * Matching ignores case, so "Break" gives BREAK. An unknown string or a null argument returns
     * null.
     */
    public static SoftReturnStrategyType getType(String type) {
        for (SoftReturnStrategyType value : values()) {
            if (value.value().equalsIgnoreCase(type)) {
                return value;
            }
        }

        return null;
    }

    private String _type;

    SoftReturnStrategyType(String type) {
        _type = type;
    }

    public String value() {
        return _type;
    }

}
