/*
 * Groups the levels of a marker entry in insertion order. The entry counts as extractable when any
 * level's value, reduced to text by the helper registered for MARKER_ENTRY, passes the
 * ExtractionSupport check.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.framemaker2.extractionhelpers.ExtractionHelper;
import org.brarimex.filters3.framemaker2.extractionhelpers.impl.ExtractionHelperFactory;

public class MarkerEntry implements MifObject {

    /**
     * getLevels returns this list itself, so callers adding to it change the entry.
     */
    private List<MarkerEntryLevel> _levels = new ArrayList<MarkerEntryLevel>();

    public MarkerEntry() {
    }

    public void addLevel(MarkerEntryLevel markerEntryLevel) {
        getLevels().add(markerEntryLevel);
    }

    public List<MarkerEntryLevel> getLevels() {
        return _levels;
    }

    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.MARKER_ENTRY;
    }

    public boolean hasLevels() {
        return !getLevels().isEmpty();
    }

    @Override
    public boolean isExtractable(ExtractionSupport extractionSupport) {
        // The helper is fetched once for the entry type. An entry with no levels is never
        // extractable, and the loop stops at the first level that passes.
        ExtractionHelper extractionHelper = ExtractionHelperFactory.getExtractionHelper(getObjectType());
        for (MarkerEntryLevel level : getLevels()) {
            if (extractionSupport.isExtractable(extractionHelper.extractTextOnly(level.getValue()))) {
                return true;
            }
        }
        return false;
    }
}
