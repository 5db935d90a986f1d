package org.brarimex.filters3.framemaker.parser.mifobjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MIF Paragraph object that is used when parsing the MIF document.
 * <p>
 */
public class MIFPara implements Comparable<MIFPara> {

	private ParaType paraType;
	private String parentId; // text rectangle or table ID

	private String uniqueParaId;

	// Integer index of start and end tags for the entire paragraph,
	// ie '<Para' and subsequent tags and corresponding '> # Para'.
	private int paraStart;
	private int paraEnd;

	// Start and end indexes for the strings in the document.
	private int stringStart;
	private int stringEnd;

	// The number of conditional Para tags in a Para.
	private int conditionalParaCount;

	// The number of TextInset Para tags in a Para.
	private int textInsetParaCount;

	// Integer index of the start of the Placeable Category in the document.
	// If it is > 0 then it exists and must be moved below the String
	// List in the MIF document.
	private int placeableStart;

	private String placeables;

	// Flag indicating whether the Conditional Marker is present
	// in the document.
	private boolean conditionalMarkerPresent;

	// Flag indicating whether the TextInset Present
	// in the document.
	private boolean textInsetEndPresent;

	// Flag indicating whether the cond text: <ETag 'Text:'> exists in the document.
	private boolean conditionalTextEndPresent;

	/**
	 * The three tag lists start empty, so the getters return an empty list rather than null until
	 * a setter replaces them.
	 */
	private List<String> originalTagLines = new ArrayList<String>();
	private List<String> mergedTagLines = new ArrayList<String>();
	private List<String> stringTagLines = new ArrayList<String>();
	private String replacementLine;

	// Map of anchored objects to a paragraph.
	// The key is the order of the anchored object within the paragraph
	// since multiple anchored objects can exist in one paragraph.
	private Map<Integer, MIFAnchorObject> anchoredObjects = new HashMap<Integer, MIFAnchorObject>();

	public static enum ParaType {
		TextFlow, Table, FootNote;
	}

	public MIFPara( String uniqueParaId ) {
		this.uniqueParaId = uniqueParaId;
	}

	public MIFPara() {

	}

	public void setParaType( ParaType paraType ) {
		this.paraType = paraType;
	}

	public ParaType getParaType() {
		return paraType;
	}

	public void setParentId( String parentId ) {
		this.parentId = parentId;
	}

	public String getParentId() {
		return parentId;
	}

	public String getUniqueParaId() {
		return uniqueParaId;
	}

	public void setUniqueParaId( String uniqueParaId ) {
		this.uniqueParaId = uniqueParaId;
	}

	public int getParaStart() {
		return paraStart;
	}

	public void setParaStart( int paraStart ) {
		this.paraStart = paraStart;
	}

	public int getParaEnd() {
		return paraEnd;
	}

	public void setParaEnd( int paraEnd ) {
		this.paraEnd = paraEnd;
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

	public int getConditionalParaCount() {
		return conditionalParaCount;
	}

	public void setConditionalParaCount( int conditionalParaCount ) {
		this.conditionalParaCount = conditionalParaCount;
	}

	public int getTextInsetParaCount() {
		return textInsetParaCount;
	}

	public void setTextInsetParaCount( int textInsetParaCount ) {
		this.textInsetParaCount = textInsetParaCount;
	}

	public boolean isConditionalMarkerPresent() {
		return conditionalMarkerPresent;
	}

	public void setConditionalMarkerPresent( boolean conditionalMarkerPresent ) {
		this.conditionalMarkerPresent = conditionalMarkerPresent;
	}

	public boolean isTextInsetEndPresent() {
		return textInsetEndPresent;
	}

	public void setTextInsetEndPresent( boolean textInsetEndPresent ) {
		this.textInsetEndPresent = textInsetEndPresent;
	}

	public boolean isConditionalTextEndPresent() {
		return conditionalTextEndPresent;
	}

	public void setConditionalTextEndPresent( boolean conditionalTextEndPresent ) {
		this.conditionalTextEndPresent = conditionalTextEndPresent;
	}

	/**
	 * This counts the stored string tag lines, not the characters of the text.
	 */
	public int getStringTagCount() {
		return this.stringTagLines.size();
	}

	public List<String> getOriginalTagLines() {
		return originalTagLines;
	}

	/**
	 * The given list is stored as is, not copied, so later changes to it show here.
	 */
	public void setOriginalTagLines( List<String> originalTagLines ) {
		this.originalTagLines = originalTagLines;
	}

	public List<String> getMergedTagLines() {
		return mergedTagLines;
	}

	public void setMergedTagLines( List<String> mergedTagLines ) {
		this.mergedTagLines = mergedTagLines;
	}

	public List<String> getStringTagLines() {
		return stringTagLines;
	}

	public void setStringTagLines( List<String> stringTagLines ) {
		this.stringTagLines = stringTagLines;
	}

	public String getReplacementLine() {
		return replacementLine;
	}

	public void setReplacementLine( String replacementLine ) {
		this.replacementLine = replacementLine;
	}

	@Override
	public int hashCode() {

		// Integer.parseInt throws NumberFormatException when the id is not a decimal number, so a
		// non-numeric id cannot be hashed. Ids such as "7" and "07" give the same hash.
		if ( uniqueParaId != null )
			return Integer.parseInt( uniqueParaId );
		else
			return super.hashCode();
	}

	@Override
	public boolean equals( Object obj ) {

		if ( obj == null )
			return false;
		if ( obj instanceof MIFPara ) {

			MIFPara para = ( MIFPara ) obj;
			if ( para.getUniqueParaId() != null && uniqueParaId != null ) {

				// The ids are compared ignoring case, so "A1" and "a1" count as the same
				// paragraph.
				if ( para.getUniqueParaId().equalsIgnoreCase( uniqueParaId ) )
					return true;
				else
					return false;
			}
		}
		// Any object that is not a MIFPara, or any pair where either id is null, is equal only
		// to itself here.
		return this == obj;
	}

	@Override
	public int compareTo( MIFPara o ) {

		// Ids are ordered ignoring case, and a paragraph without an id sorts before one with an
		// id.
		if ( o != null && o.getUniqueParaId() != null ) {

			if ( uniqueParaId == null )
				return -1;
			return uniqueParaId.compareToIgnoreCase( o.getUniqueParaId() );
		}
		if ( o != null )
			return uniqueParaId == null ? 0 : 1;
		return -1;
	}

	public void setAnchoredObjects( Map<Integer, MIFAnchorObject> anchoredObjects ) {
		this.anchoredObjects = anchoredObjects;
	}

	public Map<Integer, MIFAnchorObject> getAnchoredObjects() {
		return anchoredObjects;
	}

	public int getPlaceableStart() {
		return placeableStart;
	}

	public void setPlaceableStart( int placeableStart ) {
		this.placeableStart = placeableStart;
	}

	public String getPlaceables() {
		return placeables;
	}

	public void setPlaceables( String placeables ) {
		this.placeables = placeables;
	}
}
