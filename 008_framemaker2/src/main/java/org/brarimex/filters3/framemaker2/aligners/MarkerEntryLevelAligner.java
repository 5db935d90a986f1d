/*
 * Rebuilds the value of one marker entry level from translated content. setUp binds the level,
 * alignTextHolder appends a string for each text holder to a buffer, and complete stores the
 * buffer as the level's value and then empties it. The buffer is cleared only in complete, so each
 * setUp and align sequence must end with complete before the instance takes the next level.
 */
package org.brarimex.filters3.framemaker2.aligners;

import org.brarimex.filters3.framemaker2.MifObjectAligner;
import org.brarimex.filters3.framemaker2.elements.MarkerEntryLevel;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.placeables.BuildingBlockPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HexCharPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlElementPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlEntityPlaceable;
import org.brarimex.filters3.framemaker2.placeables.RegexPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;

public class MarkerEntryLevelAligner implements MifObjectAligner {
    /**
     * Shared across levels; it is empty at setUp only when the previous level's cycle ended with
     * complete.
     */
    private StringBuilder    _entryLevelValueBuilder = new StringBuilder();
    /**
     * Level that complete writes into; setUp must set it first.
     */
    private MarkerEntryLevel _markerEntryLevel;

    public MarkerEntryLevelAligner() {
    }

    @Override
    public void align(AbstractXliffContent.TextHolderIterator textHolderIterator) {
        while (textHolderIterator.hasNext()) {
            TextHolder textHolder = textHolderIterator.next();
            alignTextHolder(textHolder);
        }
    }

    /**
     * HTML element, HTML entity, building block, hex char and regex placeables give their own
     * value, plain holders give their text, and other typed placeables add nothing. For example,
     * text "Chapter " then a regex capture "4" gives "Chapter 4".
     */
    public void alignTextHolder(TextHolder textHolder) {
        StringBuilder entryValueBuilder = getEntryLevelValueBuilder();
        if (textHolder instanceof TypedPlaceable) {
            if (textHolder instanceof HtmlElementPlaceable) {
                entryValueBuilder.append(((HtmlElementPlaceable) textHolder).getHtmlElementValue());
            } else if (textHolder instanceof HtmlEntityPlaceable) {
                entryValueBuilder.append(((HtmlEntityPlaceable) textHolder).getHtmlEntityValue());
            } else if (textHolder instanceof BuildingBlockPlaceable) {
                entryValueBuilder.append(((BuildingBlockPlaceable) textHolder).getBuildingBlockName());
            } else if (textHolder instanceof HexCharPlaceable) {
                entryValueBuilder.append(((HexCharPlaceable) textHolder).getHexChar());
            } else if (textHolder instanceof RegexPlaceable) {
                entryValueBuilder.append(((RegexPlaceable) textHolder).getCaptured());
            }
        } else {
            entryValueBuilder.append(textHolder.getText());
        }
    }

    @Override
    public void complete() {
        StringBuilder entryLevelValueBuilder = getEntryLevelValueBuilder();
        getMarkerEntryLevel().setValue(entryLevelValueBuilder.toString());
        // Emptying the buffer here keeps this level's text out of the next one, since setUp does
        // not clear it.
        entryLevelValueBuilder.setLength(0);
    }

    @Override
    public void setUp(MifObject mifObject) {
        setMarkerEntryLevel((MarkerEntryLevel) mifObject);
    }

    private StringBuilder getEntryLevelValueBuilder() {
        return _entryLevelValueBuilder;
    }

    private MarkerEntryLevel getMarkerEntryLevel() {
        return _markerEntryLevel;
    }

    private void setMarkerEntryLevel(MarkerEntryLevel markerEntryLevel) {
        _markerEntryLevel = markerEntryLevel;
    }
}
