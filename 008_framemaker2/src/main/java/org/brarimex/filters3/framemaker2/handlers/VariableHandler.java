/*
 * Builds one Variable from a Variable element: the start of Variable creates a new Variable,
 * VariableName and VariableLocked fill it from their first attribute value, and the end of
 * Variable calls returnToCallerHandler.
 */
package org.brarimex.filters3.framemaker2.handlers;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.Variable;
import org.xml.sax.Attributes;

/**
 * Takes Variable element</br>
 * Contains: VariableName, VariableLocked
 */
public class VariableHandler extends AbstractDefaultHandler {
	private Variable _variable;

	VariableHandler(StructuredFileReader reader, DocumentHandler documentHandler, AbstractDefaultHandler callerHandler) {
		super(reader, documentHandler, callerHandler);
	}

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		if (localName.equals("Variable")) {
			returnToCallerHandler(localName, elementEndStreamPosition);
		}
	}

	@Override
	public void startElement(String localName, Attributes atts, long elementStartStreamPosition)
	        throws MifParseException {
		switch (localName) {
		case "Variable":
			resetVariable();
			break;
		case "VariableName":
			getVariable().setName(atts.getValue(0));
			break;
		case "VariableLocked":
			getVariable().setLocked(atts.getValue(0));
			break;
		default:
			break;
		}
	}

	private void resetVariable() {
		_variable = new Variable();
	}

	/**
	 * Replaced at the next Variable start, so the caller must take it before another Variable is
	 * parsed.
	 */
	Variable getVariable() {
		return _variable;
	}
}
