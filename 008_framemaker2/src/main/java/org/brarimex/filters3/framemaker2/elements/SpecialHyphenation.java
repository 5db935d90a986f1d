/*
 * Carries one special hyphenation value read from a paragraph line. It exists only to render that
 * value back out as a SpclHyphenation tag, and it is never extractable.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class SpecialHyphenation implements MifObject {

    private String _value;

    public SpecialHyphenation(final String value) {
        _value = value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#getObjectType()
     */
    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.SPECIAL_HYPHENATION;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#getStringRepresentation()
     */
    @Override
    public String getStringRepresentation() {

        StringBuilder stringBuilder = new StringBuilder();
        // A value v gives <SpclHyphenation v>, and the value is appended exactly as stored.
        stringBuilder.append("<").append("SpclHyphenation").append(" ");
        stringBuilder.append(getValue());
        stringBuilder.append(">");

        return stringBuilder.toString();
    }

    public String getValue() {
        return _value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#isExtractable(org.brarimex.filters3.extraction.ExtractionSupport)
     */
    @Override
    public boolean isExtractable(final ExtractionSupport extractionSupport) {
        // Always false, whatever the ExtractionSupport, so this object alone never makes a
        // ParagraphLine extractable.
        return false;
    }
}
