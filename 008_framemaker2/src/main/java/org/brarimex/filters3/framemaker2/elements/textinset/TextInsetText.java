/*
 * Holds the TiText sub-block of a text inset as two optional strings. It writes them as a TiText
 * tag wrapping a TiEOLisEOP line and a TiTxtEncoding line, each only when non-blank.
 */
package org.brarimex.filters3.framemaker2.elements.textinset;

import org.apache.commons.lang.StringUtils;

public class TextInsetText {

	private String _eolIsEop;

	private String _encoding;

	public String getEncoding() {
		return _encoding;
	}

	public String getEolIsEop() {
		return _eolIsEop;
	}

	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();
		// With both fields blank the result is just "<TiText \n>", which TextInset still emits
		// whenever this object is set.
		stringBuilder.append("<").append("TiText").append(" ").append("\n");

		String eolIsEop = getEolIsEop();
		if (StringUtils.isNotBlank(eolIsEop)) {
			stringBuilder.append("<").append("TiEOLisEOP").append(" ")
					.append(eolIsEop).append(">").append("\n");
		}

		String encoding = getEncoding();
		if (StringUtils.isNotBlank(encoding)) {
			stringBuilder.append("<").append("TiTxtEncoding").append(" ")
					.append(encoding).append(">").append("\n");
		}

		stringBuilder.append(">");

		return stringBuilder.toString();
	}

	public void setEncoding(String encoding) {
		_encoding = encoding;
	}

	public void setEolIsEop(String eolIsEop) {
		_eolIsEop = eolIsEop;
	}

}
