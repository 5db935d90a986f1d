/*
 * Named segmentation choices for index markers, each tied to a lowercase configuration string.
 */
package org.brarimex.filters3.framemaker2.configuration;

public enum IndexMarkerSegmentationStrategy {
    TAG("tag"), BREAK("break");

    private String _type;

    /**
     * Matches ignoring case, so "Break" gives BREAK; an unknown or null string gives null.
     */
    public static IndexMarkerSegmentationStrategy getType(String type) {
        for (IndexMarkerSegmentationStrategy value : IndexMarkerSegmentationStrategy.values()) {
            if (value.value().equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }

    IndexMarkerSegmentationStrategy(String type) {
        _type = type;
    }

    public String value() {
        return _type;
    }
}
