package org.brarimex.filters3.extractor.properties;

/**
 * Constants specific to Properties handling.
 */
public interface PropConstants {
    // ALL_TMX_NON_ERASABLE:
    // All placeholders are converted to TMX notation so all protected.
    public static final int ALL_TMX_NON_ERASABLE = 0;

    public static final int ALL_TMX_ERASABLE = 1;

    public static final int LEADING_TMX_NON_ERASABLE = 3;
}
