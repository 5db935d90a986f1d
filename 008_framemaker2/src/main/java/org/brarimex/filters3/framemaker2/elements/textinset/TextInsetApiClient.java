/*
 * Holds the TiApiClient sub-block of a text inset as four optional strings. It renders them as a
 * TiApiClient tag wrapping one child tag per non-blank field, in the order name, source, type,
 * data.
 */
package org.brarimex.filters3.framemaker2.elements.textinset;

import org.apache.commons.lang.StringUtils;

public class TextInsetApiClient {

	private String _name;

	private String _source;

	private String _type;

	private String _data;

	public String getData() {
		return _data;
	}

	public String getName() {
		return _name;
	}

	public String getSource() {
		return _source;
	}

	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();
		// Same layout as the other inset blocks: the opening tag plus a newline, the child lines,
		// then a bare ">" with no trailing newline. TextInset appends that newline after the
		// block.
		stringBuilder.append("<").append("TiApiClient").append(" ").append("\n");

		String name = getName();
		if (StringUtils.isNotBlank(name)) {
			stringBuilder.append("<").append("TiClientName").append(" ").append(name)
					.append(">").append("\n");
		}

		String source = getSource();
		if (StringUtils.isNotBlank(source)) {
			stringBuilder.append("<").append("TiClientSource").append(" ")
					.append(source).append(">").append("\n");
		}

		String type = getType();
		if (StringUtils.isNotBlank(type)) {
			stringBuilder.append("<").append("TiClientType").append(" ").append(type)
					.append(">").append("\n");
		}

		String data = getData();
		if (StringUtils.isNotBlank(data)) {
			stringBuilder.append("<").append("TiClientData").append(" ").append(data)
					.append(">").append("\n");
		}

		stringBuilder.append(">");

		return stringBuilder.toString();
	}

	public String getType() {
		return _type;
	}

	public void setData(String data) {
		_data = data;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setSource(String source) {
		_source = source;
	}

	public void setType(String type) {
		_type = type;
	}

}
