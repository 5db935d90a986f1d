/*
 * Represents a variable definition and rewrites its VariableDef element at the recorded definition
 * position. It also carries a dirty flag, which starts true, and a used flag. Extractability is
 * judged on the definition text after the type's helper strips it.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.framemaker2.extractionhelpers.impl.ExtractionHelperFactory;

public class VariableFormat implements MifObject {

	private String _definition;

	/**
	 * Starts true, so a new format counts as dirty until setDirty(false) is called.
	 */
	private boolean _dirty = true;

	private Position _definitionPosition;

	private String _name;

	private boolean _used;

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
		return MifObjectType.VARIABLE_FORMAT;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("VariableDef").append(" ");
		// The definition is placed between ` and ' as stored, with no escaping applied.
		sb.append("`").append(getDefinition()).append("'");
		sb.append(">");

		return sb.toString();
	}

	public boolean isDirty() {
		return _dirty;
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return extractionSupport.isExtractable(ExtractionHelperFactory.getExtractionHelper(getObjectType())
				.extractTextOnly(getDefinition()));
	}

	public boolean isUsed() {
		return _used;
	}

	/**
	 * Unlike the direction save, this runs unconditionally: it copies input up to the definition
	 * start, writes the new element, then skips the original definition bytes. The input pointer
	 * must not be past the start, or the negative distance makes the array allocation throw.
	 */
	public void save(RandomAccessFile inputFile, BufferedOutputStream outputFile) throws IOException {
		Position definitionPosition = getDefinitionPosition();
		int distance = (int) (definitionPosition.getStart() - inputFile.getFilePointer());
		byte[] buffer = new byte[distance];
		inputFile.readFully(buffer);
		outputFile.write(buffer);
		outputFile.write(getStringRepresentation().getBytes(StandardCharsets.UTF_8));
		inputFile.seek(definitionPosition.getEnd());
	}

	public void setDefinition(String definition) {
		_definition = definition;
	}

	public void setDefinitionPosition(Position position) {
		_definitionPosition = position;
	}

	public void setDirty(boolean dirty) {
		_dirty = dirty;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setUsed(boolean used) {
		_used = used;
	}
}
