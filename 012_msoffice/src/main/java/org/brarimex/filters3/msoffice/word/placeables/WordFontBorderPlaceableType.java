/*
 * Builds font border placeables and converts between their tag text and a FontBorderInfo. Going
 * out, getPlaceableText formats the eight border values into the OPEN_TEXT tag. Coming back,
 * getFontBorderInfo matches the tag against REGEX and parses each group into a new FontBorderInfo.
 * OPEN_TEXT and REGEX must change together, or parsed opening tags yield no info.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.TypedPlaceable;

/**
 * Type of placeable that represents fontBorder tag
 *
 */
public class WordFontBorderPlaceableType implements PlaceableType {

	public static final String WORD_FONT_BORDER_PLACEABLE_TYPE = "x-fontBorder";

	public static WordFontBorderPlaceableType createInstance() {
		return new WordFontBorderPlaceableType();
	}

	/**
	 * Text given to every placeable made by the two-argument createPlaceable, whatever closing
	 * type is passed; such placeables get no FontBorderInfo.
	 */
	private static final String CLOSE_TEXT = "</fontBorder>";
	private static final String OPEN_TEXT = "<fontBorder color=\"%d#%d#%d#%d\" distanceFromText=\"%s\" width=\"%s\" style=\"%d\" shadow=\"%s\">";

	/**
	 * Anchored at both ends, so the whole text must be exactly one opening tag; distance and width
	 * need digits on both sides of a dot, and shadow must be lowercase letters.
	 */
	private Pattern REGEX = Pattern.compile(
	        "^<fontBorder color=\"(\\d+)#(\\d+)#(\\d+)#(\\d+)\" distanceFromText=\"(\\d+\\.\\d+)\" width=\"(\\d+\\.\\d+)\" style=\"(\\d+)\" shadow=\"([a-z]+)\">$");

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {

		return new WordFontBorderPlaceable(closingType, CLOSE_TEXT, index);
	}

	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, FontBorderInfo fti, String index) {
		String placeableText = getPlaceableText(fti);
		WordFontBorderPlaceable placeable = new WordFontBorderPlaceable(closingType, placeableText, index);
		placeable.setFontBorderInfo(fti);
		return placeable;
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index) {
		WordFontBorderPlaceable placeable = new WordFontBorderPlaceable(closingType, text, index);
		// Only opening tags carry attributes, so other closing types keep a null FontBorderInfo.
		if (closingType.equals(PlaceableClosingType.OPEN)) {
			FontBorderInfo fti = getFontBorderInfo(text);
			placeable.setFontBorderInfo(fti);
		}
		return placeable;
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
	        PlaceableContentBuilder.PlaceableContent content, String index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String type() {

		return WORD_FONT_BORDER_PLACEABLE_TYPE;
	}

	private FontBorderInfo getFontBorderInfo(String placeableText) {
		// <fontBorder color="0#0#0#255"
		// distanceFromText="0.0" width="0.3333129882812" style="0"
		// shadow="false">
		Matcher matcher = REGEX.matcher(placeableText);
		// Stays null when the text does not match, for example a closing tag or a width written as
		// "1" without a dot; a colour or style value too large for an int makes parseInt throw.
		FontBorderInfo fbi = null;
		if (matcher.find()) {
			fbi = new FontBorderInfo(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
			        Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
			        Double.parseDouble(matcher.group(5)), Double.parseDouble(matcher.group(6)),
			        Integer.parseInt(matcher.group(7)), Boolean.parseBoolean(matcher.group(8)));
		}
		return fbi;
	}

	private String getPlaceableText(FontBorderInfo fti) {
		// Doubles go through %s, so 0.0 prints as "0.0" and keeps the dot that REGEX needs; the
		// boolean prints as true or false, which the lowercase shadow group accepts.
		return String.format(OPEN_TEXT, fti.getColorRed(), fti.getColorGreen(), fti.getColorBlue(),
		        fti.getColorAlpha(), fti.getDistanceFromText(), fti.getWidth(), fti.getStyle(), fti.isShadow());
	}

}
