/*
 * Models a MIF TextInset element as plain string fields plus up to four nested parts, and writes
 * it back out in angle-bracket tag syntax. getStringRepresentation emits the opening tag, then one
 * child tag for each non-blank string field. It then adds the rendered api client, flow, text and
 * table parts, each only when set, and ends with a closing ">". The object reports type TEXT_INSET
 * and is never extractable.
 */
package org.brarimex.filters3.framemaker2.elements.textinset;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;

public class TextInset implements MifObject {

	private String _name;

	private String _srcFile;

	private String _autoUpdate;

	private String _lastUpdateSeconds;

	private String _lastUpdateMicroseconds;

	private String _locked;

	private String _importHint;

	private String _userString;

	/**
	 * Optional nested parts. Each is rendered by its own getStringRepresentation, in the fixed
	 * order api client, flow, text, table.
	 */
	private TextInsetApiClient _apiClient;

	private TextInsetFlow _flow;

	private TextInsetText _text;

	private TextInsetTable _table;

	public TextInsetApiClient getApiClient() {
		return _apiClient;
	}

	public String getAutoUpdate() {
		return _autoUpdate;
	}

	public TextInsetFlow getFlow() {
		return _flow;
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

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.TEXT_INSET;
	}

	public String getSrcFile() {
		return _srcFile;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();
		// The opening tag ends with a newline so that each child tag lands on its own line. For
		// example, with only name "A" set, the output is "<TextInset \n<TiName A>\n>".
		stringBuilder.append("<").append("TextInset").append(" ").append("\n");

		String name = getName();
		// isNotBlank skips null, empty and whitespace-only values, so a field set to spaces is
		// left out just like an unset one. Values are appended raw, with no quoting or escaping.
		if (StringUtils.isNotBlank(name)) {
			stringBuilder.append("<").append("TiName").append(" ").append(name)
					.append(">").append("\n");
		}

		String srcFile = getSrcFile();
		if (StringUtils.isNotBlank(srcFile)) {
			stringBuilder.append("<").append("TiSrcFile").append(" ").append(srcFile)
					.append(">").append("\n");
		}

		String autoUpdate = getAutoUpdate();
		if (StringUtils.isNotBlank(autoUpdate)) {
			stringBuilder.append("<").append("TiAutoUpdate").append(" ")
					.append(autoUpdate).append(">").append("\n");
		}

		String lastUpdateSeconds = getLastUpdateSeconds();
		String lastUpdateMicroseconds = getLastUpdateMicroseconds();
		// TiLastUpdate needs both parts. If either is null, empty or whitespace-only, the whole
		// tag is dropped; seconds "12" with microseconds null writes nothing.
		if (StringUtils.isNotBlank(lastUpdateSeconds) && StringUtils.isNotBlank(lastUpdateMicroseconds)) {
			stringBuilder.append("<").append("TiLastUpdate").append(" ")
					.append(lastUpdateSeconds).append(" ").append(lastUpdateMicroseconds).append(">")
					.append("\n");
		}

		String locked = getLocked();
		if (StringUtils.isNotBlank(locked)) {
			stringBuilder.append("<").append("TextInsetLocked").append(" ").append(locked)
					.append(">").append("\n");
		}

		String importHint = getImportHint();
		if (StringUtils.isNotBlank(importHint)) {
			stringBuilder.append("<").append("TiImportHint").append(" ")
					.append(importHint).append(">").append("\n");
		}

		String userString = getUserString();
		if (StringUtils.isNotBlank(userString)) {
			stringBuilder.append("<").append("UserString").append(" ").append(userString)
					.append(">").append("\n");
		}

		TextInsetApiClient apiClient = getApiClient();
		if (apiClient != null) {
			// Each nested block is followed by a newline, so the inset's closing ">" starts on its
			// own line.
			stringBuilder.append(apiClient.getStringRepresentation()).append("\n");
		}

		TextInsetFlow flow = getFlow();
		if (flow != null) {
			stringBuilder.append(flow.getStringRepresentation()).append("\n");
		}

		TextInsetText text = getText();
		if (text != null) {
			stringBuilder.append(text.getStringRepresentation()).append("\n");
		}

		TextInsetTable table = getTable();
		if (table != null) {
			stringBuilder.append(table.getStringRepresentation()).append("\n");
		}

		stringBuilder.append(">");

		return stringBuilder.toString();
	}

	public TextInsetTable getTable() {
		return _table;
	}

	public TextInsetText getText() {
		return _text;
	}

	public String getUserString() {
		return _userString;
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

	public void setApiClient(TextInsetApiClient apiClient) {
		_apiClient = apiClient;
	}

	public void setAutoUpdate(String autoUpdate) {
		_autoUpdate = autoUpdate;
	}

	public void setFlow(TextInsetFlow flow) {
		_flow = flow;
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

	public void setName(String name) {
		_name = name;
	}

	public void setSrcFile(String srcFile) {
		_srcFile = srcFile;
	}

	public void setTable(TextInsetTable table) {
		_table = table;
	}

	public void setText(TextInsetText text) {
		_text = text;
	}

	public void setUserString(String userString) {
		_userString = userString;
	}

}
