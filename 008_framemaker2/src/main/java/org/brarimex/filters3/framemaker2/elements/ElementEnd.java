/*
 * Represents an element-end record by its tag alone, writes it as a single "<ElementEnd tag>" line
 * and never counts as extractable.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class ElementEnd implements MifObject {

    private String _tag;

    /**
     * Creates a new {@link ElementEnd} instance.
     * 
     * @param tag name of the element
     */
    public ElementEnd(final String tag) {
        _tag = tag;
    }

    public MifObjectType getObjectType() {
        return MifObjectType.ELEMENT_END;
    }

    public String getStringRepresentation() {
        final StringBuilder stringBuilder = new StringBuilder();
        // The tag is appended as given with no blank check, so a null tag prints as "<ElementEnd
        // null>".
        stringBuilder.append("<ElementEnd " + getTag() + ">");
        return stringBuilder.toString();
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return _tag;
    }

    public boolean isExtractable(final ExtractionSupport extractionSupport) {
        return false;
    }
}
