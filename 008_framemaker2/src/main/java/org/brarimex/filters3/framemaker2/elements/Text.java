/*
 * Represents a run of literal text and renders it as an escaped, quoted String element.
 * Extractability is decided on the text after the type's extraction helper strips it.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.framemaker2.extractionhelpers.impl.ExtractionHelperFactory;

public class Text implements MifObject {

	private Font _font;

	private String _value;

	public Text(String value) {
		_value = value;
	}

	public Font getFont() {
		return _font;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.TEXT;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder sb = new StringBuilder();
		// Backslashes are doubled first so the backslashes added by later replacements are not
		// doubled again; then ">" becomes \>, "'" becomes \q and "`" becomes \Q. For example a'b
		// renders as <String `a\qb'>.
		sb.append("<").append("String").append(" ").append("`").append(getValue().replaceAll("\\\\", "\\\\\\\\")
				.replaceAll(">", "\\\\>").replaceAll("'", "\\\\q").replaceAll("`", "\\\\Q")).append("'").append(">");

		return sb.toString();
	}

	public String getValue() {
		return _value;
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		// The helper for TEXT reduces the raw value to its text before the extraction support
		// judges it.
		return extractionSupport
				.isExtractable(ExtractionHelperFactory.getExtractionHelper(getObjectType()).extractTextOnly(getValue()));
	}

	public void setFont(Font font) {
		_font = font;
	}

	@Override
	public String toString() {
		return _value;
	}
}
