/*
 * Carries a paragraph direction value and the byte span its old tag took in the source file, and
 * rewrites that tag while the source is copied to a target stream. save copies the source bytes
 * from the current file pointer up to the span's start, then writes the tag built by
 * getStringRepresentation. It then seeks past the span's end, so the old tag is dropped from the
 * output. Several such objects share one file pointer, so they must be saved in source order.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class ParagraphDirection implements MifObject {

    /**
     * Source offsets of the old tag. save dereferences this field, so it has to be set before save
     * is called.
     */
    private Position _position;

    private String _direction;

    public String getDirection() {
        return _direction;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#getObjectType()
     */
    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.PARA_DIRECITON;
    }

    public Position getPosition() {
        return _position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#getStringRepresentation()
     */
    @Override
    public String getStringRepresentation() {

        StringBuilder stringBuilder = new StringBuilder();
        // For a direction of RTL the result is <PgfDir RTL>. ParagraphFormat sets the value from
        // its orientation just before saving.
        stringBuilder.append("<").append("PgfDir").append(" ");
        stringBuilder.append(getDirection());
        stringBuilder.append(">");

        return stringBuilder.toString();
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

    public void save(final RandomAccessFile sourceRandomAccessFile, final BufferedOutputStream targetBufferedOutputStream)
            throws IOException {

        // save data that is placed before the pgf direction.
        Position position = getPosition();

        // Gap between the file pointer and the old tag. For example, pointer 100 and start 160
        // copy 60 bytes.
        int dataLength = (int) (position.getStart() - sourceRandomAccessFile.getFilePointer());
        byte[] originalData = new byte[dataLength];

        sourceRandomAccessFile.readFully(originalData);

        targetBufferedOutputStream.write(originalData);

        // write content
        targetBufferedOutputStream.write(getStringRepresentation().getBytes(StandardCharsets.UTF_8));

        // skip the old paragraph direction
        sourceRandomAccessFile.seek(position.getEnd());
    }

    public void setDirection(String direction) {
        _direction = direction;
    }

    public void setPosition(Position position) {
        _position = position;
    }
}
