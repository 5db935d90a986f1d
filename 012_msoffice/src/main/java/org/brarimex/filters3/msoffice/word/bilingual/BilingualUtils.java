/*
 * Provides the marker strings, matching patterns and style names used for bilingual segment
 * markup, plus a helper that writes a BilingualFontProperties snapshot onto an Aspose Font.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import com.aspose.words.Font;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class BilingualUtils
{
	public static String OPENING_Tw4WinMARK = "{0>";
	public static String CLOSING_Tw4WinMARK = "<0}";
	public static String OPEN_INNER_Tw4WinMARK = "<}";
	public static String CLOSE_INNER_Tw4WinMARK = "{>";

	/**
	 * Joins the inner markers around 0, which gives "<}0{>".
	 */
	public static String FULL_INNER_Tw4WinMARK = OPEN_INNER_Tw4WinMARK + "0"
			+ CLOSE_INNER_Tw4WinMARK;

	public static Pattern OPENING_Tw4WinMARK_Tag = Pattern.compile("^\\{0>$");

	/**
	 * Accepts any run of digits between the inner markers, for example "<}75{>", but not "<}{>".
	 */
	public static Pattern INNER_Tw4WinMARK_Tag = Pattern
			.compile("^<\\}\\d+\\{>$");

	public static Pattern CLOSING_Tw4WinMARK_Tag = Pattern.compile("^<0\\}$");

	public static Pattern INT_PATTERN = Pattern.compile("\\d+");

	/**
	 * Matches a closing mark followed directly by an opening mark, "<0}{0>", only when that is the
	 * whole input.
	 */
	public static Pattern CLOSING_OPENING_Tw4WinMARK_Tag = Pattern
			.compile("^<0\\}\\{0>$");

	public static final String Tw4WinEXTERNAL = "tw4winExternal";
	public static final String Tw4WinINTERNAL = "tw4winInternal";
	public static final String Tw4WinMARK = "tw4winMark";

	public static final String HideTWBExt = "HideTWBExt";
	public static final String HideTWBInt = "HideTWBInt";

	/**
	 * Arrays.asList returns a fixed-size list, so calling add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static List<String> BILINGUAL_NON_TRANSLATABLE_STYLES = Arrays
			.asList(Tw4WinEXTERNAL, HideTWBExt, Tw4WinINTERNAL, HideTWBInt);

	/**
	 * Copies the attributes one at a time onto the target font, in the same order that the
	 * BilingualFontProperties constructor reads them. An exception from any Aspose setter stops
	 * the copy partway through, and the attributes set before that point stay changed.
	 */
	public static void setFontProperties(Font font,
			BilingualFontProperties properties) throws Exception
	{
		font.setItalic(properties.isItalic());
		font.setBold(properties.isBold());
		font.setHidden(properties.isHidden());
		font.setSubscript(properties.isSubscript());
		font.setSuperscript(properties.isSuperscript());
		font.setStrikeThrough(properties.isStrikeThrough());
		font.setAllCaps(properties.isAllCaps());
		font.setShadow(properties.isShadow());
		font.setDoubleStrikeThrough(properties.isDoubleStrikeThrough());
		font.setSmallCaps(properties.isSmallCaps());
		font.setUnderline(properties.getUnderline());
		font.setUnderlineColor(properties.getUnderlineColor());
		font.setHighlightColor(properties.getHighlightColor());
		font.setBidi(properties.isBidi());
		font.setNameBi(properties.getNameBi());
		font.setColor(properties.getColor());
		font.setName(properties.getFontName());
		font.setSize(properties.getFontSize());
	}
}
