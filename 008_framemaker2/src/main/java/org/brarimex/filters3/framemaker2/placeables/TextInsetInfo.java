/*
 * Holds the attributes of a text inset as flat strings, copied from a TextInset and its optional
 * API client, flow, text and table parts. A caller either passes a TextInset to the constructor or
 * fills an empty object through the setters. The has*Info methods then tell which optional parts
 * carry data, so a reader can skip a group whose fields are all unset. No value is parsed or
 * checked, so numbers, flags and timestamps stay in the exact text they were given.
 */
package org.brarimex.filters3.framemaker2.placeables;

import java.util.Objects;

import org.brarimex.filters3.framemaker2.elements.textinset.TextInset;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetApiClient;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetFlow;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetTable;
import org.brarimex.filters3.framemaker2.elements.textinset.TextInsetText;

public class TextInsetInfo {

	/**
	 * Name through user string come from the inset itself; the fields after that are grouped by
	 * the part they were copied from, shown by their prefix.
	 */
	private String _name;

	private String _srcFile;

	private String _autoUpdate;

	/**
	 * Seconds and microseconds are kept as two separate strings and are never combined or
	 * converted here.
	 */
	private String _lastUpdateSeconds;

	private String _lastUpdateMicroseconds;

	private String _locked;

	private String _importHint;

	private String _userString;

	private String _apiClientName;

	private String _apiClientSource;

	private String _apiClientType;

	/**
	 * The four apiClient fields are the inputs checked by hasApiClientInfo.
	 */
	private String _apiClientData;

	/**
	 * The six flow fields are the inputs checked by hasFlowInfo.
	 */
	private String _flowFormatting;

	private String _flowMainFlow;

	private String _flowPageSpace;

	private String _flowName;

	private String _flowFormatRemoveOverrides;

	private String _flowFormatRemovePageBreaks;

	/**
	 * The two text fields are the inputs checked by hasTextInfo.
	 */
	private String _textEolIsEop;

	private String _textEncoding;

	/**
	 * The eight table fields are the inputs checked by hasTableInfo.
	 */
	private String _tableTag;

	private String _tableIsByRow;

	private String _tableNumCols;

	private String _tableSep;

	private String _tableNumSep;

	private String _tableNumHdrRows;

	private String _tableHeadersEmpty;

	private String _tableEncoding;

	/**
	 * Every field starts as null, so all four has*Info methods return false until a setter stores
	 * a non-null value.
	 */
	public TextInsetInfo() {
	}

	/**
	 * Copies every value through the setters, so the result matches an object that was built empty
	 * and then filled by hand.
	 */
	public TextInsetInfo(TextInset textInset) {
		// A null inset leaves the object in the same all-null state as the no-argument
		// constructor.
		if (textInset != null) {
			setName(textInset.getName());
			setSrcFile(textInset.getSrcFile());
			setAutoUpdate(textInset.getAutoUpdate());
			setLastUpdateSeconds(textInset.getLastUpdateSeconds());
			setLastUpdateMicroseconds(textInset.getLastUpdateMicroseconds());
			setLocked(textInset.getLocked());
			setImportHint(textInset.getImportHint());
			setUserString(textInset.getUserString());

			// A part that is missing leaves its whole group null, which makes the matching
			// has*Info method false; for example, an inset with only a flow part gives hasFlowInfo
			// true and the other three checks false.
			TextInsetApiClient apiClient = textInset.getApiClient();
			if (apiClient != null) {
				setApiClientName(apiClient.getName());
				setApiClientSource(apiClient.getSource());
				setApiClientType(apiClient.getType());
				setApiClientData(apiClient.getData());
			}

			TextInsetFlow flow = textInset.getFlow();
			if (flow != null) {
				setFlowFormatting(flow.getFormatting());
				setFlowMainFlow(flow.getMainFlow());
				setFlowPageSpace(flow.getPageSpace());
				setFlowName(flow.getName());
				setFlowFormatRemoveOverrides(flow.getFormatRemoveOverrides());
				setFlowFormatRemovePageBreaks(flow.getFormatRemovePageBreaks());
			}

			TextInsetText text = textInset.getText();
			if (text != null) {
				setTextEolIsEop(text.getEolIsEop());
				setTextEncoding(text.getEncoding());
			}

			// The table part is copied the same way as the flow and text parts before it, and no
			// part depends on another being present.
			TextInsetTable table = textInset.getTable();
			if (table != null) {
				setTableTag(table.getTag());
				setTableIsByRow(table.getIsByRow());
				setTableNumCols(table.getNumCols());
				setTableSep(table.getSep());
				setTableNumSep(table.getNumSep());
				setTableNumHdrRows(table.getNumHdrRows());
				setTableHeadersEmpty(table.getHeadersEmpty());
				setTableEncoding(table.getEncoding());
			}
		}
	}

	/**
	 * Getters return the stored strings unchanged and may return null for any attribute that was
	 * absent or never set.
	 */
	public String getApiClientData() {
		return _apiClientData;
	}

	public String getApiClientName() {
		return _apiClientName;
	}

	public String getApiClientSource() {
		return _apiClientSource;
	}

	public String getApiClientType() {
		return _apiClientType;
	}

	public String getAutoUpdate() {
		return _autoUpdate;
	}

	public String getFlowFormatRemoveOverrides() {
		return _flowFormatRemoveOverrides;
	}

	public String getFlowFormatRemovePageBreaks() {
		return _flowFormatRemovePageBreaks;
	}

	public String getFlowFormatting() {
		return _flowFormatting;
	}

	public String getFlowMainFlow() {
		return _flowMainFlow;
	}

	public String getFlowName() {
		return _flowName;
	}

	public String getFlowPageSpace() {
		return _flowPageSpace;
	}

	public String getImportHint() {
		return _importHint;
	}

	public String getLastUpdateMicroseconds() {
		return _lastUpdateMicroseconds;
	}

	public String getLastUpdateSeconds() {
		return _lastUpdateSeconds;
	}

	public String getLocked() {
		return _locked;
	}

	public String getName() {
		return _name;
	}

	public String getSrcFile() {
		return _srcFile;
	}

	public String getTableEncoding() {
		return _tableEncoding;
	}

	public String getTableHeadersEmpty() {
		return _tableHeadersEmpty;
	}

	public String getTableIsByRow() {
		return _tableIsByRow;
	}

	public String getTableNumCols() {
		return _tableNumCols;
	}

	public String getTableNumHdrRows() {
		return _tableNumHdrRows;
	}

	public String getTableNumSep() {
		return _tableNumSep;
	}

	public String getTableSep() {
		return _tableSep;
	}

	public String getTableTag() {
		return _tableTag;
	}

	public String getTextEncoding() {
		return _textEncoding;
	}

	public String getTextEolIsEop() {
		return _textEolIsEop;
	}

	public String getUserString() {
		return _userString;
	}

	/**
	 * True as soon as any one of the four API client fields is non-null, whatever its content; for
	 * example, only a name set gives true.
	 */
	public boolean hasApiClientInfo() {
		return !Objects.isNull(_apiClientName) || !Objects.isNull(_apiClientSource) || !Objects.isNull(_apiClientType)
				|| !Objects.isNull(_apiClientData);
	}

	/**
	 * Checks all six flow fields with the same any-non-null rule, so a flow that only had a name
	 * copied still counts as present.
	 */
	public boolean hasFlowInfo() {
		return !Objects.isNull(_flowFormatting) || !Objects.isNull(_flowMainFlow) || !Objects.isNull(_flowPageSpace)
				|| !Objects.isNull(_flowName) || !Objects.isNull(_flowFormatRemoveOverrides)
				|| !Objects.isNull(_flowFormatRemovePageBreaks);
	}

	/**
	 * Covers all eight table fields; one non-null value such as a column count alone makes this
	 * true.
	 */
	public boolean hasTableInfo() {
		return !Objects.isNull(_tableTag) || !Objects.isNull(_tableIsByRow) || !Objects.isNull(_tableNumCols)
				|| !Objects.isNull(_tableSep) || !Objects.isNull(_tableNumSep) || !Objects.isNull(_tableNumHdrRows)
				|| !Objects.isNull(_tableHeadersEmpty) || !Objects.isNull(_tableEncoding);
	}

	/**
	 * Only the end-of-line flag and the encoding belong to the text group.
	 */
	public boolean hasTextInfo() {
		return !Objects.isNull(_textEolIsEop) || !Objects.isNull(_textEncoding);
	}

	/**
	 * Setters store the value as given, and passing null clears a field, which can turn the
	 * matching has*Info result back to false once every field in its group is null.
	 */
	public void setApiClientData(String apiClientData) {
		_apiClientData = apiClientData;
	}

	public void setApiClientName(String apiClientName) {
		_apiClientName = apiClientName;
	}

	public void setApiClientSource(String apiClientSource) {
		_apiClientSource = apiClientSource;
	}

	public void setApiClientType(String apiClientType) {
		_apiClientType = apiClientType;
	}

	public void setAutoUpdate(String autoUpdate) {
		_autoUpdate = autoUpdate;
	}

	public void setFlowFormatRemoveOverrides(String flowFormatRemoveOverrides) {
		_flowFormatRemoveOverrides = flowFormatRemoveOverrides;
	}

	public void setFlowFormatRemovePageBreaks(String flowFormatRemovePageBreaks) {
		_flowFormatRemovePageBreaks = flowFormatRemovePageBreaks;
	}

	public void setFlowFormatting(String flowFormatting) {
		_flowFormatting = flowFormatting;
	}

	public void setFlowMainFlow(String flowMainFlow) {
		_flowMainFlow = flowMainFlow;
	}

	public void setFlowName(String flowName) {
		_flowName = flowName;
	}

	public void setFlowPageSpace(String flowPageSpace) {
		_flowPageSpace = flowPageSpace;
	}

	public void setImportHint(String importHint) {
		_importHint = importHint;
	}

	public void setLastUpdateMicroseconds(String lastUpdateMicroseconds) {
		_lastUpdateMicroseconds = lastUpdateMicroseconds;
	}

	public void setLastUpdateSeconds(String lastUpdateSeconds) {
		_lastUpdateSeconds = lastUpdateSeconds;
	}

	public void setLocked(String locked) {
		_locked = locked;
	}

	/**
	 * Name and the other top-level fields are not checked by any has*Info method, so setting them
	 * changes none of those results.
	 */
	public void setName(String name) {
		_name = name;
	}

	public void setSrcFile(String srcFile) {
		_srcFile = srcFile;
	}

	public void setTableEncoding(String tableEncoding) {
		_tableEncoding = tableEncoding;
	}

	public void setTableHeadersEmpty(String tableHeadersEmpty) {
		_tableHeadersEmpty = tableHeadersEmpty;
	}

	public void setTableIsByRow(String tableIsByRow) {
		_tableIsByRow = tableIsByRow;
	}

	public void setTableNumCols(String tableNumCols) {
		_tableNumCols = tableNumCols;
	}

	public void setTableNumHdrRows(String tableNumHdrRows) {
		_tableNumHdrRows = tableNumHdrRows;
	}

	public void setTableNumSep(String tableNumSep) {
		_tableNumSep = tableNumSep;
	}

	public void setTableSep(String tableSep) {
		_tableSep = tableSep;
	}

	public void setTableTag(String tableTag) {
		_tableTag = tableTag;
	}

	public void setTextEncoding(String textEncoding) {
		_textEncoding = textEncoding;
	}

	public void setTextEolIsEop(String textEolIsEop) {
		_textEolIsEop = textEolIsEop;
	}

	public void setUserString(String userString) {
		_userString = userString;
	}
}
