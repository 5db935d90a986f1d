/*
 * Holds a text line's direction and rewrites its TLDirection element in place. Nothing is written
 * while the direction is null or empty.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

public class TextLineDirection implements MifObject {

	private String _direction;

	private Position _position;

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.TEXT_LINE_DIRECTION;
	}

	public Position getPosition() {
		return _position;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("TLDirection").append(" ").append(getDirection()).append(">");

		return sb.toString();
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

	public void save(RandomAccessFile inputFile, BufferedOutputStream outputFile) throws IOException {
		// An unset or empty direction leaves both files untouched; otherwise a position must have
		// been set.
		if (StringUtils.isNotEmpty(getDirection())) {
			Position position = getPosition();
			// Example: pointer 200 and start 230 copy 30 bytes, write the new element, then jump
			// to the old element's end.
			int distance = (int) (position.getStart() - inputFile.getFilePointer());
			byte[] buffer = new byte[distance];
			inputFile.readFully(buffer);
			outputFile.write(buffer);
			outputFile.write(getStringRepresentation().getBytes(StandardCharsets.UTF_8));
			inputFile.seek(position.getEnd());
		}
	}

	public void setDirection(String direction) {
		_direction = direction;
	}

	public void setPosition(Position position) {
		_position = position;
	}

	public String getDirection() {
		return _direction;
	}

}
