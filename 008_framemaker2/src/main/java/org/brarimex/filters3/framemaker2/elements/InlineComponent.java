/*
 * Models an inline component entry of a MIF document as a MifObject that is never extractable and
 * serializes back to a tagged InlineComponent block carrying the InlineComponentType chosen
 * through setType.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

public class InlineComponent implements MifObject {
    /**
     * Must be set before getStringRepresentation is called, since its value is read there without
     * a null check.
     */
    private InlineComponentType _type;

    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.INLINE_COMPONENT;
    }

    @Override
    public String getStringRepresentation() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('<').append("InlineComponent").append(' ').append("\n");

        String inlineComponentType = getType().getValue();
        // For MTOC the whole output is "<InlineComponent \n<InlineComponentType MTOC>\n>".
        if (StringUtils.isNotBlank(inlineComponentType)) {
            stringBuilder.append('<').append("InlineComponentType").append(' ').append(inlineComponentType).append('>').append("\n");
        }

        stringBuilder.append('>');
        return stringBuilder.toString();
    }

    public InlineComponentType getType() {
        return _type;
    }

    @Override
    public boolean isExtractable(ExtractionSupport extractionSupport) {
        return false;
    }

    public void setType(InlineComponentType type) {
        _type = type;
    }

    public enum InlineComponentType {
        MTOC("MTOC");

        InlineComponentType(String value) {
            _value = value;
        }

        /**
         * Case-insensitive match on the value, so "mtoc" returns MTOC, while an unmatched string
         * or null returns null.
         */
        public static InlineComponentType getType(String type) {
            for (InlineComponentType value : values()) {
                if (value.getValue().equalsIgnoreCase(type)) {
                    return value;
                }
            }
            return null;
        }

        private String _value;

        public String getValue() {
            return _value;
        }
    }
}
