/*
 * Holds a paragraph alignment value with its source position and writes it back by splicing it
 * into a copy of the source file. save copies the untouched bytes from the source's current
 * pointer up to the stored start, writes "<PgfAlignment value>", then moves the source past the
 * stored end.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class ParagraphAlignment implements MifObject {
    private String _alignment;
    private Position _position;

    public String getAlignment() {
        return _alignment;
    }

    @Override
    public MifObjectType getObjectType() {
        return MifObjectType.PARA_ALIGNEMENT;
    }

    public Position getPosition() {
        return _position;
    }

    @Override
    public String getStringRepresentation() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('<').append("PgfAlignment").append(' ');
        stringBuilder.append(getAlignment());
        stringBuilder.append('>');
        return stringBuilder.toString();
    }

    @Override
    public boolean isExtractable(ExtractionSupport extractionSupport) {
        return false;
    }

    public void save(RandomAccessFile sourceRandomAccessFile, BufferedOutputStream targetBufferedOutputStream) throws IOException {
        Position position = getPosition();
        // The source pointer must not be past the start; with the pointer at 40 and the start at
        // 100, 60 bytes are copied, while a pointer past the start makes the length negative and
        // the allocation throws.
        int dataLength = (int) (position.getStart() - sourceRandomAccessFile.getFilePointer());
        byte[] originalData = new byte[dataLength];
        sourceRandomAccessFile.readFully(originalData);
        targetBufferedOutputStream.write(originalData);
        targetBufferedOutputStream.write(getStringRepresentation().getBytes(StandardCharsets.UTF_8));
        sourceRandomAccessFile.seek(position.getEnd());
    }

    public void setAlignment(String alignment) {
        _alignment = alignment;
    }

    /**
     * Has the same effect as setAlignment; both write the one alignment field.
     */
    public void setAligntment(String value) {
        _alignment = value;
    }

    public void setPosition(Position position) {
        _position = position;
    }
}
