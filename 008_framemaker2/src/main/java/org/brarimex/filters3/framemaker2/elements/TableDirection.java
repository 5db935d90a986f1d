package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.brarimex.filters3.extraction.ExtractionSupport;

/**
 * Carries a table direction value and the byte span its old tag took in the source, and rewrites
 * that tag while the source is copied to a target stream. save copies the source bytes from the
 * current file pointer up to the span's start, then writes <TblDir value> in UTF-8. It then seeks
 * to the span's end, so the old bytes are never written. It is never reported as extractable.
 */
public class TableDirection implements MifObject {

    /**
     * Source offsets of the old tag. save dereferences this field, so it has to be set before save
     * is called.
     */
    private Position _position;

    private String _direction;

    /*
     * (non-Javadoc)
     * 
     * @see org.brarimex.filters3.framemaker2.elements.MifObject#getObjectType()
     */
    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.TABLE_DIRECTION;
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
        // For a direction of RTL the result is <TblDir RTL>.
        stringBuilder.append("<").append("TblDir").append(" ");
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

    public void save(final RandomAccessFile sourceRandomAccessFile,
            final BufferedOutputStream targetBufferedOutputStream) throws IOException {

        // save data that is placed before the table direction.
        Position position = getPosition();

        // Bytes between the file pointer and the old tag. For example, pointer 200 and start 230
        // copy 30 bytes. The pointer must not lie past start.
        int dataLength = (int) (position.getStart() - sourceRandomAccessFile.getFilePointer());
        byte[] originalData = new byte[dataLength];

        sourceRandomAccessFile.readFully(originalData);

        targetBufferedOutputStream.write(originalData);

        // write content
        targetBufferedOutputStream.write(getStringRepresentation().getBytes(StandardCharsets.UTF_8));

        // skip the old table direction
        sourceRandomAccessFile.seek(position.getEnd());
    }

    public void setDirection(String direction) {
        _direction = direction;
    }

    public void setPosition(Position position) {
        _position = position;
    }

    /**
     * Private, so outside this class the direction is visible only through the string
     * representation.
     */
    private String getDirection() {
        return _direction;
    }
}
