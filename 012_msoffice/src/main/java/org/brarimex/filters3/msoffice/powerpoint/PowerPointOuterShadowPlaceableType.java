/*
 * Converts between outer-shadow settings (PowerPointOuterShadowInfo) and a tag-like placeable
 * string, and wraps either in a PowerPointOuterShadowPlaceable. One createPlaceable overload
 * parses given text back into settings through the anchored regex. Another formats settings into
 * text through the open template. Both pass through createPlaceableInternal, which keeps the open
 * text or substitutes the fixed closing tag, and then the settings are attached to the placeable.
 * The enum constant picks the closing type only in the settings-based path.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PowerPointOuterShadowPlaceableType implements PlaceableType {

	CLOSE_POWERPOINT_OUTER_SHADOW,
	OPEN_POWERPOINT_OUTER_SHADOW;

	/**
	 * Type name handed to PlaceableTypeHolder for every placeable this enum creates, open or
	 * close.
	 */
	public static final String POWERPOINT_OUTER_SHADOW_TYPE = "x-powerpointOuterShadow"; //$NON-NLS-1$
	private static final String CLOSE_POWERPOINT_OUTER_SHADOW_VALUE = "</powerpointOuterShadow>"; //$NON-NLS-1$
	/**
	 * getPlaceableText fills the ten %s slots in order. The attribute order here must match the
	 * regex capture groups, or parsed values land in the wrong fields.
	 */
	private static final String OPEN_POWERPOINT_OUTER_SHADOW_VALUE = "<powerpointOuterShadow blurRadius=\"%s\" direction=\"%s\" distance=\"%s\" rectangleAlign=\"%s\" rotateShadowWithShape=\"%s\" scaleHorizontal=\"%s\" scaleVertical=\"%s\" skewHorizontal=\"%s\" skewVertical=\"%s\" color=\"%s\">"; //$NON-NLS-1$
	
	// Regular patterns
	private static final Pattern POWERPOINT_OUTER_SHADOW_REGEX = Pattern.compile("^<powerpointOuterShadow blurRadius=\"(.*)\" direction=\"(.*)\" distance=\"(.*)\" rectangleAlign=\"(.*)\" rotateShadowWithShape=\"(.*)\" scaleHorizontal=\"(.*)\" scaleVertical=\"(.*)\" skewHorizontal=\"(.*)\" skewVertical=\"(.*)\" color=\"(.*)\">$"); //$NON-NLS-1$
	/**
	 * Returns the pattern used by getShadowInfo. It is anchored at both ends, so only a whole open
	 * tag matches, and groups 1 to 10 hold the attribute values in template order, with group 10
	 * the color.
	 */
	private static Pattern getPowerPointOuterShadowRegex() {
		return POWERPOINT_OUTER_SHADOW_REGEX;
	}

	/**
	 * Separates red, green, blue and alpha inside the color attribute, e.g. "255#0#0#128".
	 */
	public static final String COLOR_DELIMITER = "#"; //$NON-NLS-1$

	public String type() {
		return POWERPOINT_OUTER_SHADOW_TYPE;
	}

	/**
	 * Creation is supported only from text or from settings, so this overload and the next one
	 * throw.
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, PlaceableContentBuilder.PlaceableContent placeableContent,	String index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Parses before building. A closing tag or any text not matching the open pattern yields null
	 * settings, which are still attached. The OPEN placeable keeps the given text; the CLOSE
	 * placeable gets the fixed closing tag.
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,	String text, String index) {
		PowerPointOuterShadowInfo shadowInfo = getShadowInfo(text);
		PowerPointOuterShadowPlaceable powerpointShadowPlaceable = createPlaceableInternal(closingType, text, index);
		powerpointShadowPlaceable.setShadowInfo(shadowInfo);
		return powerpointShadowPlaceable;
	}

	public TypedPlaceable createPlaceable(PowerPointOuterShadowInfo shadowInfo,
			String index) {
		// The text is built before the switch, so shadowInfo must be non-null even for the CLOSE
		// constant. For CLOSE, that built text is then replaced by the fixed closing tag.
		String placeableText = getPlaceableText(shadowInfo);
		PlaceableClosingType closingType;
		switch(this) {
		case OPEN_POWERPOINT_OUTER_SHADOW: 
			closingType = PlaceableClosingType.OPEN;
			break;
		case CLOSE_POWERPOINT_OUTER_SHADOW: 
			closingType = PlaceableClosingType.CLOSE;
			break;
		default:
			return null;
		}
		PowerPointOuterShadowPlaceable powerpointShadowPlaceable = createPlaceableInternal(closingType, placeableText, index);
		powerpointShadowPlaceable.setShadowInfo(shadowInfo);
		return powerpointShadowPlaceable;
	}

	/**
	 * Returns null only for a closing type other than OPEN or CLOSE. Both callers call
	 * setShadowInfo on the result without checking it.
	 */
	private PowerPointOuterShadowPlaceable createPlaceableInternal(
			PlaceableClosingType closingType, String text, String index) {
		switch (closingType) {
		case OPEN:
			return new PowerPointOuterShadowPlaceable(closingType, text,
					PlaceableTypeHolder
							.createInstance(POWERPOINT_OUTER_SHADOW_TYPE),
					index);
		case CLOSE:
			return new PowerPointOuterShadowPlaceable(closingType,
					CLOSE_POWERPOINT_OUTER_SHADOW_VALUE, PlaceableTypeHolder
							.createInstance(POWERPOINT_OUTER_SHADOW_TYPE),
					index);
		}
		return null;
	}

	private String getPlaceableText(PowerPointOuterShadowInfo shadowInfo) {
		// Packs the color as red#green#blue#alpha. For example, 255, 0, 0, 128 becomes
		// "255#0#0#128", which getShadowInfo splits back into four ints.
		String color = shadowInfo.getRed() + COLOR_DELIMITER
				+ shadowInfo.getGreen() + COLOR_DELIMITER + shadowInfo.getBlue()
				+ COLOR_DELIMITER + shadowInfo.getAlpha();
		
		// %s prints each value via String.valueOf, so a blur radius of 4.0 becomes "4.0" and the
		// rotate flag becomes "true". These are forms the Double, Float, Byte and Boolean parsers
		// in getShadowInfo read back.
		return String.format(
				OPEN_POWERPOINT_OUTER_SHADOW_VALUE, 
				shadowInfo.getBlurRadius(),
				shadowInfo.getDirection(),
				shadowInfo.getDistance(),
				shadowInfo.getRectangleAlign(),
				shadowInfo.isRotateShadowWithShape(),
				shadowInfo.getScaleHorizontal(),
				shadowInfo.getScaleVertical(),
				shadowInfo.getSkewHorizontal(),
				shadowInfo.getSkewVertical(),
				color);
	}

	/**
	 * Function returns PowerPointOuterShadowInfo created from PowerPointOuterShadow placeable string
	 * @param placeableText string
	 * @return PowerPointOuterShadowInfo
	 */
	private PowerPointOuterShadowInfo getShadowInfo(String placeableText) {
		PowerPointOuterShadowInfo shadowInfo = null;
		Matcher matcher = getPowerPointOuterShadowRegex().matcher(placeableText);
		String blurRadius = "";
		String direction = "";
		String distance = "";
		String rectangleAlign = "";
		String rotateWithShape = "";
		String scaleHorizontal = "";
		String scaleVertical = "";
		String skewHorizontal = "";
		String skewVertical = "";
		String[] colorValues = null;
		
		// With no match every assignment is skipped and null is returned.
		if (matcher.find()) {
			blurRadius = matcher.group(1);
			direction = matcher.group(2);
			distance = matcher.group(3);
			rectangleAlign = matcher.group(4);
			rotateWithShape = matcher.group(5);
			scaleHorizontal = matcher.group(6);
			scaleVertical = matcher.group(7);
			skewHorizontal = matcher.group(8);
			skewVertical = matcher.group(9);
			// The split must yield at least four parts; fewer makes the color indexing below
			// throw.
			colorValues = matcher.group(10).split(COLOR_DELIMITER);
			shadowInfo = new PowerPointOuterShadowInfo();
			shadowInfo.setBlurRadius(Double.parseDouble(blurRadius));
			shadowInfo.setDirection(Float.parseFloat(direction));
			shadowInfo.setDistance(Double.parseDouble(distance));
			shadowInfo.setRectangleAlign(Byte.parseByte(rectangleAlign));
			// parseBoolean gives false for any text other than "true" in any letter case, so this
			// step never throws.
			shadowInfo.setRotateShadowWithShape(Boolean.parseBoolean(rotateWithShape));
			shadowInfo.setScaleHorizontal(Double.parseDouble(scaleHorizontal));
			shadowInfo.setScaleVertical(Double.parseDouble(scaleVertical));
			shadowInfo.setSkewHorizontal(Double.parseDouble(skewHorizontal));
			shadowInfo.setSkewVertical(Double.parseDouble(skewVertical));
			shadowInfo.setRed(Integer.parseInt(colorValues[0]));
			shadowInfo.setGreen(Integer.parseInt(colorValues[1]));
			shadowInfo.setBlue(Integer.parseInt(colorValues[2]));
			shadowInfo.setAlpha(Integer.parseInt(colorValues[3]));
		}
		return shadowInfo;
	}
}
