package org.brarimex.filters3.framemaker.parser.mifobjects;

/**
 * Object that holds information about anchored objects within a string. Currently tables, frames and footnotes.
 * <p>
 */
public class MIFAnchorObject {

	private AnchorObjectType type;

	private String anchorId;

	public static enum AnchorObjectType {

		/**
		 * ATbl marks a table, AFrame a frame and FNote a footnote anchored in the string.
		 */
		ATbl, AFrame, FNote

	}

	/**
	 * Both values may be changed later through the setters; nothing here checks for null.
	 */
	public MIFAnchorObject( AnchorObjectType type, String anchorId ) {

		this.type = type;
		this.anchorId = anchorId;
	}

	public void setType( AnchorObjectType type ) {
		this.type = type;
	}

	public AnchorObjectType getType() {
		return type;
	}

	public void setAnchorId( String anchorId ) {
		this.anchorId = anchorId;
	}

	public String getAnchorId() {
		return anchorId;
	}

}
