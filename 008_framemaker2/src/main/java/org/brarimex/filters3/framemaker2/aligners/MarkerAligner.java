/*
 * Rebuilds a marker's text from translated content. setUp binds a Marker and empties the shared
 * builder, align feeds each text holder to alignTextHolder, which appends a plain string for it,
 * and complete writes the joined string into the marker. The calls must come in that order. One
 * instance can serve many markers in turn because setUp clears the builder each time.
 */
package org.brarimex.filters3.framemaker2.aligners;

import org.brarimex.filters3.framemaker2.MifObjectAligner;
import org.brarimex.filters3.framemaker2.elements.Marker;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.placeables.BuildingBlockPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HexCharPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlElementPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlEntityPlaceable;
import org.brarimex.filters3.framemaker2.placeables.RegexPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;

public class MarkerAligner implements MifObjectAligner {
    /**
     * Marker that complete writes into; it stays null until setUp runs, so calling complete first
     * fails with a NullPointerException.
     */
    private Marker        _marker;

    /**
     * Single buffer reused across markers; setUp empties it so that text from an earlier marker
     * does not leak into the next one.
     */
    private StringBuilder _markerTextBuilder = new StringBuilder();

    public MarkerAligner() {

    }

    @Override
    public void align(AbstractXliffContent.TextHolderIterator textHolderIterator) {
        while (textHolderIterator.hasNext()) {
            TextHolder textHolder = textHolderIterator.next();
            alignTextHolder(textHolder);
        }
    }

    /**
     * Each recognised placeable kind contributes its own value instead of its text. For example,
     * plain text "See " followed by a building block named "Intro" gives "See Intro". Typed
     * placeables of any other kind append nothing.
     */
    public void alignTextHolder(TextHolder textHolder) {
        StringBuilder markerTextBuilder = getMarkerTextBuilder();
        if (textHolder instanceof TypedPlaceable) {
            if (textHolder instanceof HtmlElementPlaceable) {
                markerTextBuilder.append(((HtmlElementPlaceable) textHolder).getHtmlElementValue());
            } else if (textHolder instanceof HtmlEntityPlaceable) {
                markerTextBuilder.append(((HtmlEntityPlaceable) textHolder).getHtmlEntityValue());
            } else if (textHolder instanceof BuildingBlockPlaceable) {
                markerTextBuilder.append(((BuildingBlockPlaceable) textHolder).getBuildingBlockName());
            } else if (textHolder instanceof HexCharPlaceable) {
                markerTextBuilder.append(((HexCharPlaceable) textHolder).getHexChar());
            } else if (textHolder instanceof RegexPlaceable) {
                markerTextBuilder.append(((RegexPlaceable) textHolder).getCaptured());
            }
        } else {
            markerTextBuilder.append(textHolder.getText());
        }
    }

    @Override
    public void complete() {
        getMarker().setText(getMarkerTextBuilder().toString());
    }

    @Override
    public void setUp(MifObject mifObject) {
        // The cast throws ClassCastException if given anything but a Marker.
        setMarker((Marker) mifObject);
        resetMarkerTextBuilder();
    }

    private Marker getMarker() {
        return _marker;
    }

    private StringBuilder getMarkerTextBuilder() {
        return _markerTextBuilder;
    }

    private void resetMarkerTextBuilder() {
        getMarkerTextBuilder().setLength(0);
    }

    private void setMarker(Marker marker) {
        _marker = marker;
    }
}
