/*
 * Shared constants for Visio text markup: tag names, separators, style bits and the vsdx
 * extension.
 */
package org.brarimex.filters3.msoffice.visio;

import java.util.regex.Pattern;

public class DiagramUtils
{
	/**
	 * Group 1 captures the tag name and group 2 the numeric IX value.
	 */
	public static Pattern SPECIAL_ELEMENTS = Pattern.compile("<(cp|pp|tp|fld) IX=\"(\\d+)\"");

	public static final String Cp = "cp";
	public static final String Pp = "pp";
	public static final String Tp = "tp";
	public static final String Fld = "fld";

	public static final String PROPERTIES_VALUE_SEPARATOR = " : ";
	public static final String PROPERTIES_SEPARATOR = "; ";

	/**
	 * Distinct powers of two, so they combine as bits; for example, BOLD | UNDERLINE is 5.
	 */
	public static final int BOLD = 1;
	public static final int ITALIC = 2;
	public static final int UNDERLINE = 4;

	public static final String VSDX = "vsdx";
}
