/*
 * Builds underline placeables, and converts between a PowerPointUnderlineInfo and the opening tag
 * text in both directions. From an info, the constant the call is made on picks an opening or
 * closing placeable, and the info is written into the opening text. From text, the opening pattern
 * is parsed back into an info. Both paths share createPlaceableInternal, which always uses the
 * "x-powerpointUnderline" type holder and a fixed closing text. Overloads without text or info
 * throw.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PowerPointUnderlinePlaceableType implements PlaceableType {
	
	CLOSE_POWERPOINT_UNDERLINE, OPEN_POWERPOINT_UNDERLINE;

	public static final String POWERPOINT_UNDERLINE_TYPE = "x-powerpointUnderline";
	public static final String CLOSE_POWERPOINT_UNDERLINE_VALUE = "</powerpointUnderline>";
	private static final String OPEN_POWERPOINT_UNDERLINE_VALUE = "<powerpointUnderline type=\"%d\" color=\"%s\">";
	/**
	 * Turns the opening template into an anchored pattern with the type in group 1 and the colour
	 * string in group 2. For example, it matches <powerpointUnderline type="1"
	 * color="255#0#0#255">.
	 */
	private static final Pattern POWERPOINT_UNDERLINE_REGEX = Pattern.compile("^"+OPEN_POWERPOINT_UNDERLINE_VALUE.replace("%d", "(\\d+)").replace("%s", "(.*)")+"$");
	public static final String COLOR_DELIMITER="#";


	private static Pattern getPptUnderlineRegex() {
		return POWERPOINT_UNDERLINE_REGEX;
	}

	/**
	 * Always throws UnsupportedOperationException; placeables of this type can only be built from
	 * text or from an info.
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
		throw new UnsupportedOperationException();
	}

	/**
	 * If the text does not match the opening pattern, such as the closing text, the info is null,
	 * but the placeable is still created.
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String text, String index) {
		PowerPointUnderlineInfo underlineInfo = getUnderlineInfo(text);
		PowerPointUnderlinePlaceable pptUnderlinePlaceable = createPlaceableInternal(closingType, text, index);
		pptUnderlinePlaceable.setUnderlineInfo(underlineInfo);
		return pptUnderlinePlaceable;
	}

	/**
	 * Whether the placeable opens or closes depends on which constant the call is made on. The
	 * info is turned into text first and so must be non-null, even for a closing, whose text is
	 * then replaced by the fixed closing value.
	 */
	public TypedPlaceable createPlaceable(PowerPointUnderlineInfo underlineInfo, String index) {

		String placeableText = getPlaceableText(underlineInfo);
		PlaceableClosingType closingType;

		switch (this) {
		case OPEN_POWERPOINT_UNDERLINE:
			closingType = PlaceableClosingType.OPEN;
			break;
		case CLOSE_POWERPOINT_UNDERLINE:
			closingType = PlaceableClosingType.CLOSE;
			break;
		default:
			return null;
		}

		PowerPointUnderlinePlaceable pptUnderlinePlaceable = createPlaceableInternal(closingType, placeableText, index);
		pptUnderlinePlaceable.setUnderlineInfo(underlineInfo);

		return pptUnderlinePlaceable;

	}

	public String type() {
		return POWERPOINT_UNDERLINE_TYPE;
	}

	/**
	 * An opening keeps the text it is given, while a closing always uses the fixed closing tag.
	 * Any other closing type gives null.
	 */
	private PowerPointUnderlinePlaceable createPlaceableInternal(PlaceableClosingType closingType, String text, String index) {

		switch (closingType) {
		case OPEN:
			return new PowerPointUnderlinePlaceable(closingType, text, PlaceableTypeHolder.createInstance(POWERPOINT_UNDERLINE_TYPE), index);
		case CLOSE:
			return new PowerPointUnderlinePlaceable(closingType, CLOSE_POWERPOINT_UNDERLINE_VALUE, PlaceableTypeHolder
					.createInstance(POWERPOINT_UNDERLINE_TYPE), index);

		default:
			return null;
		}
	}

	/**
	 * Type 1 with red 255, green 0, blue 0 and alpha 255 gives <powerpointUnderline type="1"
	 * color="255#0#0#255">.
	 */
	private String getPlaceableText(PowerPointUnderlineInfo underlineInfo) {

		String color = underlineInfo.getRed() + COLOR_DELIMITER + underlineInfo.getGreen() + COLOR_DELIMITER + underlineInfo.getBlue() + COLOR_DELIMITER + underlineInfo.getAlpha();

		return String.format(PowerPointUnderlinePlaceableType.OPEN_POWERPOINT_UNDERLINE_VALUE, underlineInfo.getType(), color);
	}

	/**
	 * Reverses getPlaceableText. The type must fit in a byte (0 to 127 here, because the pattern
	 * only allows digits), and the colour must split on "#" into at least four integers, read as
	 * red, green, blue and alpha. Text that does not match gives null.
	 */
	private PowerPointUnderlineInfo getUnderlineInfo(String placeableText) {

		PowerPointUnderlineInfo underlineInfo = null;
		Matcher matcher = getPptUnderlineRegex().matcher(placeableText);
		String type = "";
		String[] colorValues = null;
		
		if (matcher.find()) {
			type = matcher.group(1);
			colorValues = matcher.group(2).split(COLOR_DELIMITER);
			underlineInfo = new PowerPointUnderlineInfo();
			underlineInfo.setType(Byte.parseByte(type));
			underlineInfo.setRed(Integer.parseInt(colorValues[0]));
			underlineInfo.setGreen(Integer.parseInt(colorValues[1]));
			underlineInfo.setBlue(Integer.parseInt(colorValues[2]));
			underlineInfo.setAlpha(Integer.parseInt(colorValues[3]));
		}
		
		return underlineInfo;
	}
}
