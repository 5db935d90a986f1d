/*
 * Names when notes pages are extracted relative to slides, each tied to a configuration string.
 */
package org.brarimex.filters3.msoffice.powerpoint;

public enum NotesPagesExtractionOrder {
    NONE("none"), AFTER_EACH_SLIDE("afterEachSlide"), AFTER_ALL_SLIDES("afterAllSlides");

    /**
     * Matches ignoring case, so "AfterEachSlide" gives AFTER_EACH_SLIDE; unknown or null input
     * returns null.
     */
    public static NotesPagesExtractionOrder getType(String type) {
        for (NotesPagesExtractionOrder value : values()) {
            if (value.value().equalsIgnoreCase(type)) {
                return value;
            }
        }

        return null;
    }

    private String _type;

    private NotesPagesExtractionOrder(String type) {
        _type = type;
    }

    public String value() {
        return _type;
    }
}
