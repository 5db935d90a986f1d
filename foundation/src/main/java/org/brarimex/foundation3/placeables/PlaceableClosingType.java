package org.brarimex.foundation3.placeables;

/**
 * Whether a placeable opens a pair, closes it, or stands alone.
 */
public enum PlaceableClosingType {
    /**
     * checkStandaloneClosingType rejects OPEN and CLOSE.
     */
    OPEN, CLOSE, STANDALONE
}
