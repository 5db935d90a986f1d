/*
 * Holds a table title's paragraph font and its tag, with the exists checks simply testing each for
 * null.
 */
package org.brarimex.filters3.framemaker2.elements;

public class TitleFont {

	private Font _paragraphFont;

	private String _paragraphFontTag;

	public Font getParagraphFont() {
		return _paragraphFont;
	}

	public String getParagraphFontTag() {
		return _paragraphFontTag;
	}

	public boolean paragraphFontExists() {
		return _paragraphFont != null;
	}

	public boolean paragraphFontTagExists() {
		return _paragraphFontTag != null;
	}

	public void setParagraphFont(Font font) {
		_paragraphFont = font;
	}

	public void setParagraphFontTag(String paragraphFontTag) {
		_paragraphFontTag = paragraphFontTag;
	}
}
