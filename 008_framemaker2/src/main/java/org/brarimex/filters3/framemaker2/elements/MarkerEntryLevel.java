/*
 * Holds one level's raw value of a marker entry and judges extractability by reducing it to text
 * with the helper registered for MARKER_ENTRY_LEVEL, then asking ExtractionSupport.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.framemaker2.extractionhelpers.impl.ExtractionHelperFactory;

public class MarkerEntryLevel implements MifObject {
    private String _value;

    public MarkerEntryLevel(String value) {
        _value = value;
    }

    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.MARKER_ENTRY_LEVEL;
    }

    public String getValue() {
        return _value;
    }

    @Override
    public boolean isExtractable(ExtractionSupport extractionSupport) {
        // The helper is looked up again on every call.
        return extractionSupport.isExtractable(ExtractionHelperFactory.getExtractionHelper(getObjectType()).extractTextOnly(getValue()));
    }

    public void setValue(String value) {
        _value = value;
    }
}
