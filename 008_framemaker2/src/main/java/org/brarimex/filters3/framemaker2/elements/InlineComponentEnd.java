/*
 * Marks the end of an inline component; it is never extractable and always serializes as the fixed
 * text "<InlineComponentEnd >".
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class InlineComponentEnd implements MifObject {
    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.INLINE_COMPONENT_END;
    }

    @Override
    public String getStringRepresentation() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('<').append("InlineComponentEnd").append(' ').append('>');
        return stringBuilder.toString();
    }

    @Override
    public boolean isExtractable(ExtractionSupport extractionSupport) {
        return false;
    }
}
