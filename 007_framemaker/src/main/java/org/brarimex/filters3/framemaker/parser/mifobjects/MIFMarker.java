/*
 * Carries one marker's numeric type, id, type name and text through plain accessors, and reports
 * whether its text has to be split.
 */
package org.brarimex.filters3.framemaker.parser.mifobjects;

/**
 * MIF marker object. It holds marker information such as text.
 * <p>
 */
public class MIFMarker {

	int markerType;
	String uniqueId;
	String markerTypeName;
	String markerText;

	public int getMarkerType() {
		return markerType;
	}

	public void setMarkerType( int markerType ) {
		this.markerType = markerType;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId( String uniqueId ) {
		this.uniqueId = uniqueId;
	}

	public String getMarkerTypeName() {
		return markerTypeName;
	}

	public void setMarkerTypeName( String markerTypeName ) {
		this.markerTypeName = markerTypeName;
	}

	public String getMarkerText() {
		return markerText;
	}

	public void setMarkerText( String markerText ) {
		this.markerText = markerText;
	}

	public boolean splitMarker() {

		// Only type 2 with text longer than 255 characters returns true. For example, 300
		// characters of type 2 gives true, while type 1, null text or exactly 255 characters gives
		// false.
		if ( markerType == 2 && markerText != null && markerText.length() > 255 )
			return true;

		return false;
	}

}
