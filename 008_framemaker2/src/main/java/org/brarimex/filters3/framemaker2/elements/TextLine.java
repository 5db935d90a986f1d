/*
 * Represents a text line: an ordered list of objects plus an optional direction element, both
 * rewritten in place on save. Saving copies input bytes up to each element's start, writes the new
 * text and then skips the original bytes.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class TextLine implements MifObject {

	private List<MifObject> _lineContent = new ArrayList<MifObject>();

	private String _uniqueId;

	/**
	 * Only ever set to true; nothing here resets it.
	 */
	private boolean _used;

	private Font _inheritedFont;

	private Font _inheritedTextLineFont;

	/**
	 * Created eagerly so setDirection needs no null check; it is written only once a non-empty
	 * direction is set.
	 */
	private TextLineDirection _textLineDireciton = new TextLineDirection();

	private Position _position;

	public void addToLineContent(MifObject obj) {
		getLineContent().add(obj);
	}

	public Font getInheritedFont() {
		return _inheritedFont;
	}

	public Font getInheritedTextLineFont() {
		return _inheritedTextLineFont;
	}

	public List<MifObject> getLineContent() {
		return _lineContent;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.TEXT_LINE;
	}

	public Position getPosition() {
		return _position;
	}

	@Override
	public String getStringRepresentation() {
		// Every object, the last included, is followed by a newline.
		StringBuilder sb = new StringBuilder();

		for (MifObject obj : getLineContent()) {
			sb.append(obj.getStringRepresentation()).append("\n");
		}

		return sb.toString();
	}

	public TextLineDirection getTextLineDirection() {
		return _textLineDireciton;
	}

	public String getUniqueId() {
		return _uniqueId;
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		// True as soon as any content object is extractable; an empty line is not.
		for (MifObject object : getLineContent()) {
			if (object.isExtractable(extractionSupport)) {
				return true;
			}
		}

		return false;
	}

	public boolean isUsed() {
		return _used;
	}

	public void save(RandomAccessFile inputFile, BufferedOutputStream outputFile) throws IOException {
		Position position = getPosition();

		if (position != null) {
			// The direction is saved first and leaves the input pointer at its end, so its
			// position must lie before the line's start or the computed distance turns negative
			// and the array allocation throws.
			saveTextLineDirection(inputFile, outputFile);
			int distance = (int) (position.getStart() - inputFile.getFilePointer());
			byte[] buffer = new byte[distance];
			inputFile.readFully(buffer);
			outputFile.write(buffer);
			outputFile.write(getStringRepresentation().getBytes(StandardCharsets.UTF_8));
			// Moving past the end drops the original line bytes, which the new representation
			// replaces.
			inputFile.seek(position.getEnd());
		}
	}

	public void setDirection(String direction) {
		getTextLineDirection().setDirection(direction);
	}

	public void setInheritedFont(Font font) {
		_inheritedFont = font;
	}

	public void setInheritedTextLineFont(Font font) {
		_inheritedTextLineFont = font;
	}

	public void setPosition(Position position) {
		_position = position;
	}

	public void setUniqueId(String uniqueId) {
		_uniqueId = uniqueId;
	}

	public void setUsed() {
		_used = true;
	}

	private void saveTextLineDirection(RandomAccessFile inputFile, BufferedOutputStream outputFile) throws IOException {
		getTextLineDirection().save(inputFile, outputFile);
	}
}
