/*
 * Holds a paragraph autonumber format string and can rewrite it in place in the output. The caller
 * records the definition's byte span in the source through setDefinitionPosition. save then copies
 * the untouched source bytes up to that span, writes the current definition as a PgfNumFormat tag
 * and skips past the old span. The dirty flag starts set and changes only through setDirty.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.framemaker2.extractionhelpers.impl.ExtractionHelperFactory;

public class AutonumberFormatting implements MifObject {

	private String _definition;
	private Position _definitionPosition;
	private boolean _dirty;

	public AutonumberFormatting(String definition) {
		_definition = definition;
		_dirty = true;
	}

	public String getDefinition() {
		return _definition;
	}

	public Position getDefinitionPosition() {
		return _definitionPosition;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.AUTONUMBER_FORMATTING;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append('<').append("PgfNumFormat").append(' ');
		// The definition sits between a backquote and a straight quote, so "A." becomes
		// "<PgfNumFormat `A.'>".
		stringBuilder.append('`').append(getDefinition()).append('\'');
		stringBuilder.append('>');

		return stringBuilder.toString();
	}

	public boolean isDirty() {
		return _dirty;
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		// The helper for this object type first reduces the definition to its text-only part, and
		// only that text is judged by the extraction support.
		return extractionSupport.isExtractable(ExtractionHelperFactory
				.getExtractionHelper(getObjectType()).extractTextOnly(
						getDefinition()));
	}

	public void save(RandomAccessFile sourceRandomAccessFile,
			BufferedOutputStream targetBufferedOutputStream) throws IOException {
		Position definitionPosition = getDefinitionPosition();

		// The source pointer must be at or before the span start, so saves have to run in
		// ascending position order. For example, pointer 100, start 140 and end 170 copies 40
		// bytes, writes the new tag, then seeks to 170.
		int dataLength = (int) (definitionPosition.getStart() - sourceRandomAccessFile
				.getFilePointer());
		byte[] originalData = new byte[dataLength];
		sourceRandomAccessFile.readFully(originalData);

		targetBufferedOutputStream.write(originalData);
		targetBufferedOutputStream.write(getStringRepresentation().getBytes(
				StandardCharsets.UTF_8));

		sourceRandomAccessFile.seek(definitionPosition.getEnd());
	}

	public void setDefinition(String definition) {
		_definition = definition;
	}

	public void setDefinitionPosition(Position definitionPosition) {
		_definitionPosition = definitionPosition;
	}

	public void setDirty(boolean dirty) {
		_dirty = dirty;
	}

}
