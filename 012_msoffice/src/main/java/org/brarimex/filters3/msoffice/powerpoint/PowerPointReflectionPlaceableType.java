/*
 * Converts between a PowerPointReflectionInfo and the open-tag text of a reflection placeable, and
 * builds PowerPointReflectionPlaceable objects from either side. From text, an anchored regex
 * parses the tag into a new info object; from an info object, String.format produces the tag. Both
 * paths then go through createPlaceableInternal, which keeps the text for an open placeable and
 * replaces it with the fixed close tag for a close one, and then attach the info. The format
 * string, the getter order in getPlaceableText and the regex groups share one attribute order, so
 * changing one needs the same change in the others.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PowerPointReflectionPlaceableType implements PlaceableType {

	CLOSE_POWERPOINT_REFLECTION, OPEN_POWERPOINT_REFLECTION;

	public static final String POWERPOINT_REFLECTION_TYPE = "x-powerpointReflection";

	private static final String CLOSE_POWERPOINT_REFLECTION_VALUE = "</powerpointReflection>";

	/**
	 * Fourteen %s slots, filled in getPlaceableText; the tag is left open and pairs with the close
	 * tag above.
	 */
	private static final String OPEN_POWERPOINT_REFLECTION_VALUE = "<powerpointReflection blurRadius=\"%s\" direction=\"%s\" distance=\"%s\" "
			+ "fadeDirection=\"%s\" rectangleAlign=\"%s\" rotateShadowWithShape=\"%s\" scaleHorizontal=\"%s\" scaleVertical=\"%s\" "
			+ "skewHorizontal=\"%s\" skewVertical=\"%s\" startPosAlpha=\"%s\" endPosAlpha=\"%s\" startReflectionOpacity=\"%s\" "
			+ "endReflectionOpacity=\"%s\">";

	/**
	 * Group n holds the n-th attribute of the format above, from blurRadius at 1 to
	 * endReflectionOpacity at 14; the anchors require the whole text to be a single open tag.
	 */
	private static final Pattern POWERPOINT_REFLECTION_REGEX = Pattern
			.compile("^"
					+ "<powerpointReflection blurRadius=\"(.*)\" direction=\"(.*)\" distance=\"(.*)\" fadeDirection=\"(.*)\" "
					+ "rectangleAlign=\"(.*)\" rotateShadowWithShape=\"(.*)\" scaleHorizontal=\"(.*)\" scaleVertical=\"(.*)\" "
					+ "skewHorizontal=\"(.*)\" skewVertical=\"(.*)\" startPosAlpha=\"(.*)\" endPosAlpha=\"(.*)\" "
					+ "startReflectionOpacity=\"(.*)\" endReflectionOpacity=\"(.*)\">" + "$");

	private static Pattern getPptReflectionRegex() {
		return POWERPOINT_REFLECTION_REGEX;
	}

	/**
	 * Always throws; placeables of this type are built only from tag text or from a
	 * PowerPointReflectionInfo.
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String index) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Parses before creating, so the info reflects the given text even for a close placeable,
	 * whose stored text becomes the close tag. Text that is not an open tag, such as the close tag
	 * itself, gives null info, and a non-numeric attribute makes parsing throw
	 * NumberFormatException.
	 */
	public TypedPlaceable createPlaceable(	PlaceableClosingType closingType,
											String placeableText,
											String index) {
		PowerPointReflectionInfo reflectionInfo = getReflectionInfo(placeableText);

		PowerPointReflectionPlaceable pptReflectionPlaceable = createPlaceableInternal(	closingType,
																						placeableText,
																						index);
		pptReflectionPlaceable.setReflectionInfo(reflectionInfo);

		return pptReflectionPlaceable;
	}

	/**
	 * The closing type comes from the constant, not from a parameter. The text is formatted first,
	 * so a null info throws NullPointerException; for CLOSE_POWERPOINT_REFLECTION the formatted
	 * text is discarded in favour of the close tag, but the info is still attached.
	 */
	public TypedPlaceable createPlaceable(PowerPointReflectionInfo reflectionInfo, String index) {
		String placeableText = getPlaceableText(reflectionInfo);

		PlaceableClosingType closingType;

		switch (this) {
		case OPEN_POWERPOINT_REFLECTION:
			closingType = PlaceableClosingType.OPEN;
			break;

		case CLOSE_POWERPOINT_REFLECTION:
			closingType = PlaceableClosingType.CLOSE;
			break;

		// The enum has two constants and both are handled above, so this branch is never taken.
		default:
			return null;
		}

		PowerPointReflectionPlaceable pptReflectionPlaceable = createPlaceableInternal(	closingType,
																						placeableText,
																						index);
		pptReflectionPlaceable.setReflectionInfo(reflectionInfo);

		return pptReflectionPlaceable;
	}

	public String type() {
		return POWERPOINT_REFLECTION_TYPE;
	}

	/**
	 * An open placeable keeps the text it is given; a close one always stores the fixed close tag,
	 * whatever text was passed; each gets a fresh type holder.
	 */
	private PowerPointReflectionPlaceable createPlaceableInternal(	PlaceableClosingType closingType,
																	String text,
																	String index) {
		switch (closingType) {
		case OPEN:
			return new PowerPointReflectionPlaceable(closingType,
					text,
					PlaceableTypeHolder.createInstance(POWERPOINT_REFLECTION_TYPE),
					index);

		case CLOSE:
			return new PowerPointReflectionPlaceable(closingType,
					CLOSE_POWERPOINT_REFLECTION_VALUE,
					PlaceableTypeHolder.createInstance(POWERPOINT_REFLECTION_TYPE),
					index);
		}

		return null;
	}

	/**
	 * Each value goes through %s and prints as its toString would: a blur radius of 4 gives
	 * blurRadius="4.0", a rectangle alignment of 1 gives "1", and the flag gives "true" or
	 * "false".
	 */
	private String getPlaceableText(PowerPointReflectionInfo reflectionInfo) {
		return String.format(OPEN_POWERPOINT_REFLECTION_VALUE,
							reflectionInfo.getBlurRadius(),
							reflectionInfo.getDirection(),
							reflectionInfo.getDistance(),
							reflectionInfo.getFadeDirection(),
							reflectionInfo.getRectangleAlign(),
							reflectionInfo.isRotateShadowWithShape(),
							reflectionInfo.getScaleHorizontal(),
							reflectionInfo.getScaleVertical(),
							reflectionInfo.getSkewHorizontal(),
							reflectionInfo.getSkewVertical(),
							reflectionInfo.getStartPosAlpha(),
							reflectionInfo.getEndPosAlpha(),
							reflectionInfo.getStartReflectionOpacity(),
							reflectionInfo.getEndReflectionOpacity());
	}

	private PowerPointReflectionInfo getReflectionInfo(String placeableText) {

		PowerPointReflectionInfo reflectionInfo = null;
		Matcher matcher = getPptReflectionRegex().matcher(placeableText);

		String blurRadius = "";
		String direction = "";
		String distance = "";
		String fadeDirection = "";
		String rectangleAlign = "";
		String rotateWithShape = "";
		String scaleHorizontal = "";
		String scaleVertical = "";
		String skewHorizontal = "";
		String skewVertical = "";
		String startPosAlpha = "";
		String endPosAlpha = "";
		String startReflectionOpacity = "";
		String endReflectionOpacity = "";

		// A failed match leaves the result null. On a match every group is parsed: for example
		// blurRadius="4.0" gives 4.0, while rectangleAlign="200" throws NumberFormatException
		// because it is outside the byte range.
		if (matcher.find()) {
			blurRadius = matcher.group(1);
			direction = matcher.group(2);
			distance = matcher.group(3);
			fadeDirection = matcher.group(4);
			rectangleAlign = matcher.group(5);
			rotateWithShape = matcher.group(6);
			scaleHorizontal = matcher.group(7);
			scaleVertical = matcher.group(8);
			skewHorizontal = matcher.group(9);
			skewVertical = matcher.group(10);
			startPosAlpha = matcher.group(11);
			endPosAlpha = matcher.group(12);
			startReflectionOpacity = matcher.group(13);
			endReflectionOpacity = matcher.group(14);

			reflectionInfo = new PowerPointReflectionInfo();
			reflectionInfo.setBlurRadius(Double.parseDouble(blurRadius));
			reflectionInfo.setDirection(Float.parseFloat(direction));
			reflectionInfo.setDistance(Double.parseDouble(distance));
			reflectionInfo.setFadeDirection(Float.parseFloat(fadeDirection));
			reflectionInfo.setRectangleAlign(Byte.parseByte(rectangleAlign));
			reflectionInfo.setRotateShadowWithShape(Boolean.parseBoolean(rotateWithShape));
			reflectionInfo.setScaleHorizontal(Double.parseDouble(scaleHorizontal));
			reflectionInfo.setScaleVertical(Double.parseDouble(scaleVertical));
			reflectionInfo.setSkewHorizontal(Double.parseDouble(skewHorizontal));
			reflectionInfo.setSkewVertical(Double.parseDouble(skewVertical));
			reflectionInfo.setStartPosAlpha(Float.parseFloat(startPosAlpha));
			reflectionInfo.setEndPosAlpha(Float.parseFloat(endPosAlpha));
			reflectionInfo.setStartReflectionOpacity(Float.parseFloat(startReflectionOpacity));
			reflectionInfo.setEndReflectionOpacity(Float.parseFloat(endReflectionOpacity));
		}

		return reflectionInfo;
	}

}
