package org.brarimex.filters3.framemaker.parser.mifobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * MIF TextLine object that is used when parsing the MIF document.
 * <p>
 */
public class MIFTextLine extends MIFGraphicObject {

	private String uniqueParaId;

	// Integer index of start and end tags for the entire text line,
	// ie '<TextLine' and subsequent tags and corresponding '> # Para'.
	private int textLineStart;
	private int textLineEnd;

	// Start and end indexes for the strings in the document.
	private int stringStart;
	private int stringEnd;

	// Integer index of the start of the Placeable Category in the document.
	// If it is > 0 then it exists and must be moved below the String
	// List in the MIF document.
	private int placeableStart;

	private String placeables;

	/**
	 * This is a horizontal origin only; sorting uses the inherited top position.
	 */
	private float tlOriginLeft;

	/**
	 * These lists start empty and the setters store the given list without copying it.
	 */
	private List<String> originalTagLines = new ArrayList<String>();
	private List<String> stringTagLines = new ArrayList<String>();
	private List<String> mergedTagLines = new ArrayList<String>();

	public String getUniqueParaId() {
		return uniqueParaId;
	}

	public void setUniqueParaId( String uniqueParaId ) {
		this.uniqueParaId = uniqueParaId;
	}

	public int getTextLineStart() {
		return textLineStart;
	}

	public void setTextLineStart( int textLineStart ) {
		this.textLineStart = textLineStart;
	}

	public int getTextLineEnd() {
		return textLineEnd;
	}

	public void setTextLineEnd( int textLineEnd ) {
		this.textLineEnd = textLineEnd;
	}

	public int getStringStart() {
		return stringStart;
	}

	public void setStringStart( int stringStart ) {
		this.stringStart = stringStart;
	}

	public int getStringEnd() {
		return stringEnd;
	}

	public void setStringEnd( int stringEnd ) {
		this.stringEnd = stringEnd;
	}

	public float getTlOriginLeft() {
		return tlOriginLeft;
	}

	public void setTlOriginLeft( float tlOriginLeft ) {
		this.tlOriginLeft = tlOriginLeft;
	}

	public List<String> getOriginalTagLines() {
		return originalTagLines;
	}

	public void setOriginalTagLines( List<String> originalTagLine ) {
		this.originalTagLines = originalTagLine;
	}

	public List<String> getStringTagLines() {
		return stringTagLines;
	}

	public void setStringTagLines( List<String> stringTagLines ) {
		this.stringTagLines = stringTagLines;
	}

	/**
	 * This counts the string tag lines held, which changes when the list passed to
	 * setStringTagLines changes.
	 */
	public int getStringTagCount() {
		return this.stringTagLines.size();
	}

	public List<String> getMergedTagLines() {
		return mergedTagLines;
	}

	public void setMergedTagLines( List<String> mergedTagLines ) {
		this.mergedTagLines = mergedTagLines;
	}

	public String getPlaceables() {
		return placeables;
	}

	public void setPlaceables( String placeables ) {
		this.placeables = placeables;
	}

	public int getPlaceableStart() {
		return placeableStart;
	}

	public void setPlaceableStart( int placeableStart ) {
		this.placeableStart = placeableStart;
	}
}
