package org.brarimex.foundation3.xliff.placeables;

import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.Sub;

/**
 * Placeable content builder for XLIFF paragraphs: its subs are {@link XliffSub}s.
 */
public class XliffPlaceableContentBuilder extends PlaceableContentBuilder {

    @Override
    protected Sub createSub(String subId, String datatype, String type, String paragraphId) {
        // Returning an XliffSub keeps the paragraph id, which the sub gives back as its paragraph
        // reference.
        return new XliffSub(subId, datatype, type, paragraphId);
    }
}
