/*
 * Collects a paragraph format tag and a resolved Font for each of the header, footer and body rows
 * of a table column. Each field is written only by a package-private setter and read through a
 * public getter. Each exists method simply reports whether its field is non-null, so callers can
 * test a field before reading it.
 */
package org.brarimex.filters3.framemaker2.elements;

public class ColumnFormat {

	/**
	 * Tags and their Font objects are set independently, so a tag can be present while the
	 * matching Font is still null.
	 */
	private String _headerParagraphFontTag;
	private String _footerParagraphFontTag;
	private String _bodyParagraphFontTag;
	private Font _headerParagraphFont;
	private Font _footerParagraphFont;
	private Font _bodyParagraphFont;

	public boolean bodyParagraphFontExists() {
		return _bodyParagraphFont != null;
	}

	public boolean bodyParagraphFontTagExists() {
		return _bodyParagraphFontTag != null;
	}

	public boolean footerParagraphFontExists() {
		return _footerParagraphFont != null;
	}

	public boolean footerParagraphFontTagExists() {
		return _footerParagraphFontTag != null;
	}

	public Font getBodyParagraphFont() {
		return _bodyParagraphFont;
	}

	public String getBodyParagraphFontTag() {
		return _bodyParagraphFontTag;
	}

	public Font getFooterParagraphFont() {
		return _footerParagraphFont;
	}

	public String getFooterParagraphFontTag() {
		return _footerParagraphFontTag;
	}

	public Font getHeaderParagraphFont() {
		return _headerParagraphFont;
	}

	public String getHeaderParagraphFontTag() {
		return _headerParagraphFontTag;
	}

	public boolean headerParagraphFontExists() {
		return _headerParagraphFont != null;
	}

	public boolean headerParagraphFontTagExists() {
		return _headerParagraphFontTag != null;
	}

	/**
	 * Package-private, so only classes in this package fill in the format.
	 */
	void setBodyParagraphFont(Font font) {
		_bodyParagraphFont = font;
	}

	void setBodyParagraphFontTag(String paragraphFontTag) {
		_bodyParagraphFontTag = paragraphFontTag;
	}

	void setFooterParagraphFont(Font font) {
		_footerParagraphFont = font;
	}

	void setFooterParagraphFontTag(String paragraphFontTag) {
		_footerParagraphFontTag = paragraphFontTag;
	}

	void setHeaderParagraphFont(Font font) {
		_headerParagraphFont = font;
	}

	void setHeaderParagraphFontTag(String paragraphFontTag) {
		_headerParagraphFontTag = paragraphFontTag;
	}

}
