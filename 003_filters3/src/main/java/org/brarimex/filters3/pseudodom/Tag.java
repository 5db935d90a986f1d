/*
 * Defines the integer codes for inline tag kinds, the position codes for isolated tags, and the
 * type strings written into type attributes. Every tag object renders itself through
 * toString(HeaderAttributes).
 */
package org.brarimex.filters3.pseudodom;

public interface Tag
{
	/**
	 * The B and E codes name paired kinds. TagGenerator maps BX and EX onto bpt and ept, and X
	 * onto ph.
	 */
	int BPT = 0;
	int EPT = 1;
	int IT = 3;
	int PH = 4;
	int UT = 5;
	int BX = 6;
	int EX = 7;
	int X = 8;

	/**
	 * POS_NONE is the default. TagGenerator writes it as "end", because only POS_BEGIN gives
	 * "begin".
	 */
	int POS_NONE = -1;
	int POS_BEGIN = 0;
	int POS_END = 1;

	String UNKNOWN = "unknown";
	String BOLD = "bold";
	String ITALIC = "italic";
	String STRIKE = "x-strike";
	String SUBSCRIPT = "x-sub";
	String SUPERSCRIPT = "x-super";
	String UNDERLINE = "ulined";
	String LINK = "link";
	String FONTCHANGE = "font";
	String COLORCHANGE = "color";
	String DOUBLEUNDERLINE = "dulined";
	String LINEBREAK = "lb";
	String COMMENT = "x-comment";
	String TAB = "x-tab";
	String SPACE = "x-space";
	String FORMFEED = "x-formfeed";
	String NBSPACE = "x-nbsp";
	String VARIABLE = "x-variable";
	String X_BOLD = "x-bold";
	String X_ITALIC = "x-italic";
	String X_UNDERLINE = "x-ulined";
	String X_BR = "x-br";

	String toString(HeaderAttributes header);
}
