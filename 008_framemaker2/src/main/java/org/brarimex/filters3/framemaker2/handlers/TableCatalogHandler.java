/*
 * Collects the TblFormat definitions inside a TblCatalog into a map keyed by each format's tag. At
 * each TblFormat start one reused TableFormatHandler becomes the reader's content handler. When
 * TblFormat ends here the finished format is stored, and the end of TblCatalog returns control to
 * the caller.
 */
package org.brarimex.filters3.framemaker2.handlers;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.filters3.framemaker2.MifParseException;
import org.brarimex.filters3.framemaker2.StructuredFileReader;
import org.brarimex.filters3.framemaker2.elements.TableFormat;
import org.xml.sax.Attributes;

public class TableCatalogHandler extends AbstractDefaultHandler {

	/**
	 * Keyed by tag through HashMap.put, so a later format with the same tag replaces an earlier
	 * one.
	 */
	private Map<String, TableFormat> _tableCatalog;
	private TableFormatHandler _tableFormatHandler;

	TableCatalogHandler(final StructuredFileReader reader, final DocumentHandler dataHolder,
			final AbstractDefaultHandler callerHandler) {

		super(reader, dataHolder, callerHandler);

		_tableCatalog = new HashMap<>();
		_tableFormatHandler = new TableFormatHandler(reader, dataHolder, this);
	}

	@Override
	public void endElement(final String localName, final long elementEndStreamPosition) throws MifParseException {
		switch (localName) {
		case "TblCatalog":
			returnToCallerHandler(localName, elementEndStreamPosition);
			break;
		case "TblFormat":
			final TableFormat currentTableFormat = getTableFormatHandler().getTableFormat();
			addTableFormat(currentTableFormat);
			break;
		default:
			break;
		}

	}

	@Override
	public void startElement(final String localName, final Attributes attributes, final long elementStartStreamPosition)
			throws MifParseException {
		// Any other start event is ignored at catalog level.
		if (localName.equals("TblFormat")) {
			final TableFormatHandler tableFormatHandler = getTableFormatHandler();
			getReader().setContentHandler(tableFormatHandler);

			tableFormatHandler.startElement(localName, attributes, elementStartStreamPosition);
		}

	}

	private void addTableFormat(final TableFormat tableFormat) {
		_tableCatalog.put(tableFormat.getTag(), tableFormat);
	}

	private TableFormatHandler getTableFormatHandler() {
		return _tableFormatHandler;
	}

	/**
	 * Returns the field itself, so callers see formats added later and any changes they make
	 * affect the catalog.
	 */
	Map<String, TableFormat> getTableCatalog() {
		return _tableCatalog;
	}
}
