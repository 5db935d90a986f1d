/*
 * Collects VariableFormat definitions from a VariableFormats element into a map keyed by variable
 * name. Each VariableFormat start creates a fresh format and position. VariableName sets the name,
 * and VariableDef sets the definition with its text quotes removed and records the position start.
 * The end of VariableDef closes the position and attaches it to the format. The finished format is
 * stored when VariableFormat closes, and the end of VariableFormats logs at debug level and calls
 * returnToCallerHandler.
 */
package org.brarimex.filters3.framemaker2.handlers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.framemaker2.LoggerUtils;
import org.brarimex.filters3.framemaker2.Messages;
import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.MifUtils;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.Position;
import org.brarimex.filters3.framemaker2.elements.VariableFormat;
import org.xml.sax.Attributes;

/**
 * Takes VariableFormats element</br>
 * Contains: VariableFormat
 */
public class VariableFormatsHandler extends AbstractDefaultHandler {
	private static final Log _logger = LogFactory.getLog(VariableFormatsHandler.class);
	/**
	 * Insertion-ordered; a later format with the same name replaces the earlier one but keeps its
	 * place.
	 */
	private Map<String, VariableFormat> _variableFormats;
	private VariableFormat _currentVariableFormat;
	/**
	 * Spans only the VariableDef element, not the whole VariableFormat.
	 */
	private Position _currentVariableFormatPosition;

	VariableFormatsHandler(StructuredFileReader reader, DocumentHandler documentHandler,
	        AbstractDefaultHandler callerHandler) {
		super(reader, documentHandler, callerHandler);
		_variableFormats = new LinkedHashMap<String, VariableFormat>();
	}

	@Override
	public void endElement(String localName, long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
		case "VariableFormats": {
			LoggerUtils.logOnDebugLevel(_logger, Messages.getString("VariableFormatsHandler.0")); //$NON-NLS-1$
			returnToCallerHandler(localName, elementEndStreamPosition);
			break;
		}
		case "VariableFormat":
			addToVariableFormats(getCurrentVariableFormat());
			break;
		case "VariableDef": {
			Position currentVariableFormatPosition = getCurrentVariableFormatPosition();
			currentVariableFormatPosition.setEnd(elementEndStreamPosition);
			getCurrentVariableFormat().setDefinitionPosition(currentVariableFormatPosition);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * @return the variableFormats
	 */
	public Map<String, VariableFormat> getVariableFormats() {
		return _variableFormats;
	}

	@Override
	public void startElement(String localName, Attributes atts, long elementStartStreamPosition)
	        throws MifParseException {
		switch (localName) {
		case "VariableFormats": {
			LoggerUtils.logOnDebugLevel(_logger, Messages.getString("VariableFormatsHandler.1")); //$NON-NLS-1$
			break;
		}
		case "VariableFormat":
			resetCurrentVariableFormat();
			break;
		case "VariableName":
			getCurrentVariableFormat().setName(atts.getValue(0));
			break;
		case "VariableDef": {
			// Both calls need the objects made at VariableFormat start, so VariableDef is only
			// handled inside a VariableFormat.
			getCurrentVariableFormat().setDefinition(MifUtils.removeTextQuotes(atts.getValue(0)));
			getCurrentVariableFormatPosition().setStart(elementStartStreamPosition);
			break;
		}
		default:
			break;
		}
	}

	private void addToVariableFormats(VariableFormat variableFormat) {
		// Stored under its name at VariableFormat end, so the name must already have been set by
		// VariableName.
		getVariableFormats().put(variableFormat.getName(), variableFormat);
	}

	private VariableFormat getCurrentVariableFormat() {
		return _currentVariableFormat;
	}

	private Position getCurrentVariableFormatPosition() {
		return _currentVariableFormatPosition;
	}

	private void resetCurrentVariableFormat() {
		_currentVariableFormat = new VariableFormat();
		_currentVariableFormatPosition = new Position();
	}
}
