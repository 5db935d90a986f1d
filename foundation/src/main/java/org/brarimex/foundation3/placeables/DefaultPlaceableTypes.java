package org.brarimex.foundation3.placeables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The placeable types every paragraph may hold (breaks, character styles, font formats), and the
 * rules that keep a type a valid XLIFF 1.2 ctype: a type that is not one of the predefined values
 * starts with "x-".
 */
public final class DefaultPlaceableTypes {

    private static final String USER_DEFINED_PREFIX = "x-";

    /** Predefined ctype values of ph, x (and it for breaks). */
    private static final Set<String> STANDALONE_TYPES = new HashSet<String>(Arrays.asList("image", "pb", "lb"));

    /** Predefined ctype values of bpt, ept, bx, ex, it. */
    private static final Set<String> PAIRED_TYPES = new HashSet<String>(
            Arrays.asList("bold", "italic", "underlined", "link"));

    /**
     * Keyed by type string, so a later put with the same string replaces an earlier type. Type
     * strings must be unique across all three groups.
     */
    private static final Map<String, PlaceableType> TYPES = new HashMap<String, PlaceableType>();

    static {
        // This block must stay below the TYPES declaration, or the put calls are illegal forward
        // references.
        for (PlaceableType type : BreakPlaceableType.values()) {
            TYPES.put(type.type(), type);
        }
        for (PlaceableType type : StylePlaceableType.values()) {
            TYPES.put(type.type(), type);
        }
        // One font format instance is shared by every lookup.
        PlaceableType fontFormat = FontFormatPlaceableType.createInstance();
        TYPES.put(fontFormat.type(), fontFormat);
    }

    private DefaultPlaceableTypes() {
    }

    /**
     * @return the default placeable type with the given type string, or null
     */
    public static PlaceableType getPlaceableType(String type) {
        return TYPES.get(type);
    }

    /**
     * Keeps a predefined XLIFF ctype or one starting with "x-"; any other gets "x-" in front,
     * e.g. "strong" gives "x-strong". Null stays null.
     */
    public static String normalizeType(String type) {
        // "lb", "bold" and "x-tab" are kept, while "image2" becomes "x-image2". The check does not
        // look at the tag.
        if (type == null || type.startsWith(USER_DEFINED_PREFIX) || STANDALONE_TYPES.contains(type)
                || PAIRED_TYPES.contains(type)) {
            return type;
        }
        return USER_DEFINED_PREFIX + type;
    }

    /**
     * Like {@link #normalizeType(String)}, but a predefined value is kept only on the elements that
     * allow it: image, pb and lb on ph and x; bold, italic, underlined and link on bpt, ept, bx, ex
     * and it. E.g. "lb" on a bpt gives "x-lb".
     */
    public static String normalizeTypeForTagType(PlaceableTagName tagName, String type) {
        // A type already starting with "x-" is never prefixed twice.
        if (type == null || type.startsWith(USER_DEFINED_PREFIX)) {
            return type;
        }
        // Only PH and X use the standalone set. Every other tag, and a null tag, uses the paired
        // set, so "bold" on a ph gives "x-bold".
        Set<String> allowed = tagName == PlaceableTagName.PH || tagName == PlaceableTagName.X ? STANDALONE_TYPES
                : PAIRED_TYPES;
        return allowed.contains(type) ? type : USER_DEFINED_PREFIX + type;
    }
}
