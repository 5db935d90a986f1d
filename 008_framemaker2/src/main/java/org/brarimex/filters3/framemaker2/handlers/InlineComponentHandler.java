/*
 * Builds an InlineComponent for each inline component element in the stream. The start of
 * InlineComponent creates a fresh object. A following InlineComponentType element sets its type,
 * but only when the first attribute equals the value of the MTOC constant. The end of
 * InlineComponent hands control back to the calling handler, after which the finished object is
 * available through getInlineComponent.
 */
package org.brarimex.filters3.framemaker2.handlers;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.InlineComponent;
import org.xml.sax.Attributes;

public class InlineComponentHandler extends AbstractDefaultHandler {
	// =============================================================================================
	// Private members
	// =============================================================================================

	private InlineComponent _inlineComponent;

	// =============================================================================================
	// Constructor
	// =============================================================================================

	InlineComponentHandler(StructuredFileReader reader, DocumentHandler documentHandler, AbstractDefaultHandler callerHandler) {
		super(reader, documentHandler, callerHandler);
	}

	// =============================================================================================
	// Public methods
	// =============================================================================================

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
			case "InlineComponent" :
				// Only the container end returns control; ends of child elements such as
				// InlineComponentType carry nothing, since their values arrive with the start
				// events.
				returnToCallerHandler(localName, elementEndStreamPosition);
				break;
			default :
			    break;
		}
	}

	@Override
	public void startElement(String localName, Attributes atts, long elementStartStreamPosition)
			throws MifParseException {
		switch (localName) {
			case "InlineComponent" :
				createInlineComponent();
				break;
			case "InlineComponentType":
				// Only the MTOC value is recognised. Any other type value leaves the component
				// with the type it had when created.
				if(atts.getValue(0).equals(InlineComponent.InlineComponentType.MTOC.getValue()))
				{
					getInlineComponent().setType(InlineComponent.InlineComponentType.MTOC);
				}
				break;
			default :
		}
	}

	// =============================================================================================
	// Private methods
	// =============================================================================================

	private void createInlineComponent()
	{
		_inlineComponent = new InlineComponent();
	}

	// =============================================================================================
	// Internal methods
	// =============================================================================================

	InlineComponent getInlineComponent()
	{
		return _inlineComponent;
	}
}
