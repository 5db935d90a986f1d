/*
 * Base for aligners that turns break placeables back into the control characters Aspose.Words uses
 * when text is rebuilt.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.words.ControlChar;

import org.brarimex.foundation3.placeables.BreakPlaceable;

public abstract class AbstractPresentationObjectAligner implements PresentationObjectAligner {

    /**
     * Chooses by the placeable's type code; any code not listed yields an empty string, so that
     * break is dropped instead of failing.
     */
    String getBreakPlaceableText(BreakPlaceable placeable) {
        String breakPlaceableType = placeable.getType().getType();
        switch (breakPlaceableType) {
        case "pb":
            return ControlChar.PAGE_BREAK;
        case "lb":
            return ControlChar.LINE_BREAK;
        case "x-tab":
            return ControlChar.TAB;
        case "x-linefeed":
            return ControlChar.LINE_FEED;
        case "x-non-breaking-space":
            return ControlChar.NON_BREAKING_SPACE;
        default:
            return "";
        }
    }
}
