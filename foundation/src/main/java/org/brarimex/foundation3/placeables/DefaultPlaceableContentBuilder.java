package org.brarimex.foundation3.placeables;

/**
 * Placeable content builder whose subs are plain {@link Sub}s, identified by the paragraph they
 * refer to.
 */
public class DefaultPlaceableContentBuilder extends PlaceableContentBuilder {

    @Override
    protected Sub createSub(String subId, String datatype, String type, String paragraphId) {
        // With no paragraph id the sub falls back to its own id.
        return new Sub(paragraphId != null ? paragraphId : subId, datatype, type);
    }
}
