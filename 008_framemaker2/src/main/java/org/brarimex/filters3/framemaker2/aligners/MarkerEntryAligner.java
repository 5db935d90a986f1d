/*
 * Splits translated content into the levels of a marker entry. setUp clears the list returned by
 * the entry's getLevels and keeps that list. alignTextHolder appends placeable values to a buffer
 * and turns each level-separator placeable into a finished level. complete adds whatever text
 * remains as the last level. Calls run as setUp, then align, then complete, and the levels are
 * added to the very list setUp obtained.
 */
package org.brarimex.filters3.framemaker2.aligners;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.MifObjectAligner;
import org.brarimex.filters3.framemaker2.elements.MarkerEntry;
import org.brarimex.filters3.framemaker2.elements.MarkerEntryLevel;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.placeables.BuildingBlockPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HexCharPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlElementPlaceable;
import org.brarimex.filters3.framemaker2.placeables.HtmlEntityPlaceable;
import org.brarimex.filters3.framemaker2.placeables.MarkerLevelSeparatorPlaceable;
import org.brarimex.filters3.framemaker2.placeables.RegexPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;

public class MarkerEntryAligner implements MifObjectAligner {
    /**
     * Text of the level being built. It is emptied whenever a level is closed, and complete always
     * leaves it empty, so the next entry starts with an empty buffer.
     */
    private StringBuilder          _entryValueBuilder = new StringBuilder();
    /**
     * List obtained from the entry in setUp; it is null before setUp, so align or complete called
     * first would fail.
     */
    private List<MarkerEntryLevel> _markerEntryLevels;

    public MarkerEntryAligner() {
    }

    @Override
    public void align(AbstractXliffContent.TextHolderIterator textHolderIterator) {
        while (textHolderIterator.hasNext()) {
            TextHolder textHolder = textHolderIterator.next();
            alignTextHolder(textHolder);
        }
    }

    /**
     * A separator closes the current level even when the buffer is empty, so two separators in a
     * row produce an empty level. For example, "Tools", separator, "Hammer" adds "Tools" here and
     * "Hammer" later in complete.
     */
    public void alignTextHolder(TextHolder textHolder) {
        StringBuilder entryValueBuilder = getEntryValueBuilder();
        if (textHolder instanceof TypedPlaceable) {
            if (textHolder instanceof HtmlElementPlaceable) {
                entryValueBuilder.append(((HtmlElementPlaceable) textHolder).getHtmlElementValue());
            } else if (textHolder instanceof HtmlEntityPlaceable) {
                entryValueBuilder.append(((HtmlEntityPlaceable) textHolder).getHtmlEntityValue());
            } else if (textHolder instanceof BuildingBlockPlaceable) {
                entryValueBuilder.append(((BuildingBlockPlaceable) textHolder).getBuildingBlockName());
            } else if (textHolder instanceof HexCharPlaceable) {
                entryValueBuilder.append(((HexCharPlaceable) textHolder).getHexChar());
            } else if (textHolder instanceof MarkerLevelSeparatorPlaceable) {
                getMarkerEntryLevels().add(new MarkerEntryLevel(entryValueBuilder.toString()));
                entryValueBuilder.setLength(0);
            } else if (textHolder instanceof RegexPlaceable) {
                entryValueBuilder.append(((RegexPlaceable) textHolder).getCaptured());
            }
        } else {
            entryValueBuilder.append(textHolder.getText());
        }
    }

    @Override
    public void complete() {
        StringBuilder entryValueBuilder = getEntryValueBuilder();
        String markerEntryValue = entryValueBuilder.toString();
        // Only a non-empty remainder becomes a level, so content that ends with a separator gets
        // no trailing empty level: "A" followed by a separator yields just the one level "A".
        if (StringUtils.isNotEmpty(markerEntryValue)) {
            getMarkerEntryLevels().add(new MarkerEntryLevel(markerEntryValue));
            entryValueBuilder.setLength(0);
        }
    }

    @Override
    public void setUp(MifObject mifObject) {
        MarkerEntry markerEntry = (MarkerEntry) mifObject;
        List<MarkerEntryLevel> markerEntryLevels = markerEntry.getLevels();
        // Clearing first makes the new levels replace the entry's old ones instead of following
        // them.
        markerEntryLevels.clear();
        setMarkerEntryLevels(markerEntryLevels);
    }

    private StringBuilder getEntryValueBuilder() {
        return _entryValueBuilder;
    }

    private List<MarkerEntryLevel> getMarkerEntryLevels() {
        return _markerEntryLevels;
    }

    private void setMarkerEntryLevels(List<MarkerEntryLevel> markerEntryLevels) {
        _markerEntryLevels = markerEntryLevels;
    }
}
