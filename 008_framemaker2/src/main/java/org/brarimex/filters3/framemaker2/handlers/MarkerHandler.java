/*
 * Gathers the type, type name and text of one marker from its child elements, and turns them into
 * a Marker at the end of the marker element. Each child's first attribute is stored in a field. At
 * the Marker end, MarkerFactory builds the instance from the type name and text, the raw type is
 * set on it, and control returns to the caller. The fields are cleared at each Marker start, so a
 * marker lacking a child element does not inherit the previous marker's value.
 */
package org.brarimex.filters3.framemaker2.handlers;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.MifUtils;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.Marker;
import org.brarimex.filters3.framemaker2.elements.MarkerFactory;
import org.xml.sax.Attributes;

public class MarkerHandler extends AbstractDefaultHandler {
	// =============================================================================================
	// Private members
	// =============================================================================================

	private String _type;
	private String _typeName;
	private String _text;
	private Marker _marker;

	// =============================================================================================
	// Constructor
	// =============================================================================================

	MarkerHandler(StructuredFileReader reader, DocumentHandler documentHandler, AbstractDefaultHandler callerHandler) {
		super(reader, documentHandler, callerHandler);
	}

	// =============================================================================================
	// Public methods
	// =============================================================================================

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		// Only the Marker end is acted on. Ends of MType, MTypeName and MText are ignored, because
		// their values arrive with the start events.
		if(localName.equals("Marker")) {
			Marker marker = MarkerFactory.createMarkerInstance(this.getTypeName(), this.getText());
			marker.setType(this.getType());
			// The marker is stored before control is handed back, so getMarker already returns it
			// once the caller is active again.
			setMarker(marker);
			returnToCallerHandler(localName, elementEndStreamPosition);
		}
	}

	@Override
	public void startElement(String localName, Attributes atts, long elementStartStreamPosition)
			throws MifParseException {
		String attributeValue = atts.getValue(0);
		switch (localName) {
			case "Marker":
				resetMarkerProperties();
				break;
			case "MType" :
				setType(attributeValue);
				break;
			case "MTypeName" :
				setTypeName(attributeValue);
				break;
			case "MText" :
				// Marker text has its surrounding quotes removed through MifUtils. The type and
				// the type name are stored exactly as given.
				setText(MifUtils.removeTextQuotes(attributeValue));
				break;
			default :
				break;
		}
	}

	// =============================================================================================
	// Private methods
	// =============================================================================================

	private String getText()
	{
		return _text;
	}

	private String getType()
	{
		return _type;
	}

	private String getTypeName() {
		return _typeName;
	}

	private void resetMarkerProperties()
	{
		// Clearing the built marker as well means getMarker returns null while a new marker is
		// still being read.
		_marker = null;
		_type = null;
		_typeName = null;
		_text = null;

	}

	private void setMarker(Marker marker)
	{
		_marker = marker;
	}

	private void setText(String text)
	{
		_text = text;
	}

	private void setType(String type)
	{
		_type = type;
	}

	private void setTypeName(String typeName) {
		_typeName = typeName;
	}
    // =============================================================================================
    // Internal methods
    // =============================================================================================

    Marker getMarker()
    {
        return _marker;
    }
}
