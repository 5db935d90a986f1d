package org.brarimex.foundation3.placeables;

/**
 * An inline code in a paragraph: it opens, closes or stands alone.
 */
public interface Placeable {
}
