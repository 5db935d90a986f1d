/*
 * Holds one piece of IDML content: an open tag, a text and a close tag, plus a numeric type, a
 * translatable flag, and a rid-pair flag with its count. Every constructor starts a tag as
 * untranslatable and not a rid pair, with a count of -1.
 */
package org.brarimex.filters3.idml.v2;

public class IDMLTag {

	private String openTag;
	private String text;
	private String closeTag;
	private int type;

	private boolean isTranslatable = false;

	private boolean isRidPair;
	private int ridPairCt;

	public IDMLTag() {

		openTag = null;
		text = null;
		closeTag = null;
		isTranslatable = false;
		type = 0;

		this.ridPairCt = -1;
		this.isRidPair = false;
	}

	/**
	 * The type is not set here, so it keeps the int default 0, the same value the no-argument
	 * constructor gives.
	 */
	public IDMLTag(String opentag, String text, String closetag) {

		this.openTag = opentag;
		this.text = text;
		this.closeTag = closetag;
		isTranslatable = false;
		this.ridPairCt = -1;
		this.isRidPair = false;
	}

	public IDMLTag(String opentag, String text, String closetag, int tagtype) {

		this.openTag = opentag;
		this.text = text;
		this.closeTag = closetag;
		this.isTranslatable = false;
		this.type = tagtype;
		this.ridPairCt = -1;
		this.isRidPair = false;
	}

	public String getOpenTag() {
		return openTag;
	}

	public void setOpenTag(String tag) {
		openTag = tag;
	}

	public String getCloseTag() {
		return closeTag;
	}

	public void setCloseTag(String tag) {
		closeTag = tag;
	}

	public String getText() {
		return text;
	}

	public void setText(String tag) {
		text = tag;
	}

	public boolean isTranslatable() {
		return isTranslatable;
	}

	public void setTranslatable(boolean isTranslatable) {
		this.isTranslatable = isTranslatable;
	}

	public int getType() {

		return type;
	}

	public void setType(int tt) {
		type = tt;
	}

	public boolean isRidPair() {
		return isRidPair;
	}

	public void setRidPair(boolean tf) {
		isRidPair = tf;
	}

	public int getRidPairCt() {
		return ridPairCt;
	}

	public void setRidPairCt(int ct) {
		ridPairCt = ct;
	}

	/**
	 * Shows only the first non-null of openTag, text and closeTag. For example, a null openTag
	 * with text "Hi" gives "{Hi}", and all three null give "{}".
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append('{');

		if (openTag != null) {
			buf.append(openTag);
		} else if (text != null) {
			buf.append(text);
		} else if (closeTag != null) {
			buf.append(closeTag);
		}

		buf.append('}');
		return buf.toString();
	}

}
