/*
 * A Paragraph whose output consists only of its lines, with no enclosing paragraph tag around
 * them.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.List;

/**
 * Paragraph that is represented only by its <ParaLine> tags and not by the pgf tag.
 * 
 */
public class SubParagraph extends Paragraph {

    /**
     * Defaults to false and is only read and written through its accessors.
     */
    private boolean _last = false;

    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.SUB_PARAGRAPH;
    }

    @Override
    public String getStringRepresentation() {

        StringBuilder stringBuilder = new StringBuilder();

        List<ParagraphLine> lines = getParagraphLines();

        // Each line is followed by a newline, so a sub paragraph with no lines renders as an empty
        // string.
        for (ParagraphLine line : lines) {
            stringBuilder.append(line.getStringRepresentation()).append("\n");
        }

        return stringBuilder.toString();
    }

    public boolean isLast() {
        return _last;
    }

    public void setLast(final boolean last) {
        _last = last;
    }
}
