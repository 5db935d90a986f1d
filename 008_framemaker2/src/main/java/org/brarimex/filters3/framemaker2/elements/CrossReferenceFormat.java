/*
 * Holds a named cross-reference format whose definition text can be rewritten in place in the
 * output. The caller records the definition's byte span with setDefinitionPosition. save copies
 * source bytes up to that span, writes the current definition as an XRefDef tag and moves the
 * source past the old span. The name is stored but not written by getStringRepresentation.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.framemaker2.extractionhelpers.impl.ExtractionHelperFactory;

public class CrossReferenceFormat implements MifObject {

	private String _name;
	private String _definition;
	private Position _definitionPosition;
	private boolean _dirty;

	/**
	 * Starts dirty; only setDirty changes the flag.
	 */
	public CrossReferenceFormat() {
		_dirty = true;
	}

	public String getDefinition() {
		return _definition;
	}

	public Position getDefinitionPosition() {
		return _definitionPosition;
	}

	public String getName() {
		return _name;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.CROSS_REFERENCE_FORMAT;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append('<').append("XRefDef").append(' ');
		// The definition is wrapped in a backquote and a straight quote, so "Page 4" becomes
		// "<XRefDef `Page 4'>".
		stringBuilder.append('`').append(getDefinition()).append('\'');
		stringBuilder.append('>');

		return stringBuilder.toString();
	}

	public boolean isDirty() {
		return _dirty;
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		// Extractability is judged on the text-only part that this type's helper pulls out of the
		// definition, not on the raw definition.
		return extractionSupport.isExtractable(ExtractionHelperFactory
				.getExtractionHelper(getObjectType()).extractTextOnly(
						getDefinition()));
	}

	public void save(RandomAccessFile sourceRandomAccessFile,
			BufferedOutputStream targetBufferedOutputStream) throws IOException {
		Position definitionPosition = getDefinitionPosition();

		// Requires the source pointer to be at or before the span start. For example, pointer 0,
		// start 25 and end 60 copies 25 bytes, writes the tag, then seeks to 60 so the old
		// definition bytes are skipped.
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

	public void setName(String name) {
		_name = name;
	}

}
