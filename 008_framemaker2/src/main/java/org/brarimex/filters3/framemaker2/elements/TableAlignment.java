/*
 * Carries a table alignment value and the byte span its old tag took in the source, and rewrites
 * that tag during a copy to a target stream. save copies the source bytes from the current file
 * pointer up to the span's start, writes <TblAlignment value> in UTF-8, then seeks past the span's
 * end. Table.createOrientation reads the alignment string through TableFormat to decide between
 * Center and a side that follows the direction.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class TableAlignment implements MifObject {

    /**
     * Must be set before save, which dereferences it.
     */
    private Position _position;

    private String _alignment;

    public Position getPosition() {
        return _position;
    }

    public void setPosition(final Position position) {
        _position = position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#getObjectType()
     */
    @Override
    public MifObjectType getObjectType() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#isExtractable(org.brarimex.filters3.extraction.ExtractionSupport)
     */
    @Override
    public boolean isExtractable(final ExtractionSupport extractionSupport) {
        return false;
    }

    public void setAlignment(String alignment) {
        _alignment = alignment;
    }

    public String getAlignment() {
        return _alignment;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#getStringRepresentation()
     */
    @Override
    public String getStringRepresentation() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<").append("TblAlignment").append(" ");
        // For Center the result is <TblAlignment Center>.
        stringBuilder.append(getAlignment());
        stringBuilder.append(">");

        return stringBuilder.toString();
    }

    public void save(final RandomAccessFile sourceRandomAccessFile,
            final BufferedOutputStream targetBufferedOutputStream) throws IOException {

        // save data that is placed before the table alignment.
        Position position = getPosition();

        // For example, pointer 40 and start 90 copy 50 bytes. The pointer must not lie past start,
        // so objects sharing the file are saved in source order.
        int dataLength = (int) (position.getStart() - sourceRandomAccessFile.getFilePointer());
        byte[] originalData = new byte[dataLength];

        sourceRandomAccessFile.readFully(originalData);

        targetBufferedOutputStream.write(originalData);

        // write content
        targetBufferedOutputStream.write(getStringRepresentation().getBytes(StandardCharsets.UTF_8));

        // skip the old table alignment
        sourceRandomAccessFile.seek(position.getEnd());
    }
}
