/*
 * Ranks a placeable by its kind so that formatting tags can be sorted into a fixed order:
 * revisions of type 0 or 1 get 1, known style types get 2 to 7, and other listed placeable classes
 * get fixed ranks from 3 to 12. PlaceablesOrderHandler sorts pending opening placeables by this
 * rank, highest first.
 */
package org.brarimex.filters3.msoffice.strategy;

import org.brarimex.filters3.msoffice.common.OfficeUnderlinedPlaceable;
import org.brarimex.filters3.msoffice.powerpoint.PowerPointInnerShadowPlaceable;
import org.brarimex.filters3.msoffice.powerpoint.PowerPointOuterShadowPlaceable;
import org.brarimex.filters3.msoffice.powerpoint.PowerPointReflectionPlaceable;
import org.brarimex.filters3.msoffice.powerpoint.PowerPointUnderlinePlaceable;
import org.brarimex.filters3.msoffice.pptx.PptxReflectionPlaceable;
import org.brarimex.filters3.msoffice.pptx.PptxShadowPlaceable;
import org.brarimex.filters3.msoffice.pptx.PptxUnderlinePlaceable;
import org.brarimex.foundation3.placeables.FontFormatPlaceable;
import org.brarimex.foundation3.placeables.RevisionPlaceable;
import org.brarimex.foundation3.placeables.StylePlaceable;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class PlaceableOrderValueUtils {

    public static int getOrderValue(TypedPlaceable placeable) {
        String type = placeable.getType().getType();
        // Revisions of type 0 or 1 rank 1, the lowest value returned; any other revision type
        // falls through to the class checks below.
        if (placeable instanceof RevisionPlaceable) {

            RevisionPlaceable revisionPlaceable = (RevisionPlaceable) placeable;

            if (revisionPlaceable.getRevisionInfo()
                    .getRevisionType() == 0
                    || revisionPlaceable.getRevisionInfo()
                            .getRevisionType() == 1) {
                return 1;
            }

        }

        if (placeable instanceof StylePlaceable) {
            // Style types not named in the switch keep rank 8; a null type string would make the
            // switch throw NullPointerException.
            int i = 8;
            switch (type) {
            case "bold": {
                i = 2;
                break;
            }
            case "italic": {
                i = 3;
                break;
            }
            case "underlined": {
                i = 4;
                break;
            }
            case "x-strike-through": {
                i = 5;
                break;
            }
            case "x-sub": {
                i = 6;
                break;
            }
            case "x-sup": {
                i = 7;
                break;
            }
            }
            return i;
        } else if (placeable instanceof OfficeUnderlinedPlaceable) {
            return 3;
        } else if (placeable instanceof PptxReflectionPlaceable) {
            return 8;
        } else if (placeable instanceof PptxShadowPlaceable) {
            return 9;
        } else if (placeable instanceof PptxUnderlinePlaceable) {
            return 3;
        } else if (placeable instanceof PowerPointUnderlinePlaceable) {
            return 3;
        } else if (placeable instanceof PowerPointReflectionPlaceable) {
            return 8;
        } else if (placeable instanceof PowerPointInnerShadowPlaceable) {
            return 9;
        } else if (placeable instanceof PowerPointOuterShadowPlaceable) {
            return 10;
        } else if (placeable instanceof FontFormatPlaceable) {
            // Font formatting ranks 12, the highest value, so it is written first among openings.
            return 12;
        } else {
            // Any other placeable ranks 11; ties, such as 8 for reflections and for unlisted
            // styles, keep their insertion order because Collections.sort is stable.
            return 11;
        }
    }
}
