package org.brarimex.foundation3.placeables;

/**
 * Helpers for placeable types.
 */
public final class PlaceableUtils {

    private static final char COLOR_DELIMITER = '#';

    private PlaceableUtils() {
    }

    /**
     * Standalone placeables only: any other closing type is rejected.
     */
    public static void checkStandaloneClosingType(PlaceableClosingType closingType) {
        // A null closing type is rejected as well.
        if (closingType != PlaceableClosingType.STANDALONE) {
            throw new IllegalArgumentException("Placeable closing type must be STANDALONE, was " + closingType);
        }
    }

    /**
     * A colour as placeable text: red#green#blue#alpha, e.g. 255#0#0#255.
     */
    public static String createColorText(int red, int green, int blue, int alpha) {
        // The leading "" makes + concatenate text; without it, red + '#' would add the char's code
        // to the int.
        return "" + red + COLOR_DELIMITER + green + COLOR_DELIMITER + blue + COLOR_DELIMITER + alpha;
    }
}
