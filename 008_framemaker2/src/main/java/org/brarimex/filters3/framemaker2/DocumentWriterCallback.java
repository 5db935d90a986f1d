package org.brarimex.filters3.framemaker2;

import org.brarimex.filters3.framemaker2.elements.MifObject;

/**
 * This callback allows {@link DocumentContentIterator}s to push MIF content to
 * the {@link DocumentWriter}.
 * 
 * @see DocumentContentIterator
 */
public interface DocumentWriterCallback {

    /**
     * Finishes writing the collected translatable {@link MifObject}s as
     * translatable content.
     * 
     * @see MifObjectWriter
     */
    void endParagraph();

    /**
     * Pushes a {@link MifObject} to the writer, which appends it to the
     * translatable content of the current paragraph.
     * 
     * @param mifObject
     *            the MIF object to write.
     */
    void write(MifObject mifObject);
}
