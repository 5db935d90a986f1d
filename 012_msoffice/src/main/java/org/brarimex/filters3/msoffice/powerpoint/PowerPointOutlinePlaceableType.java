/*
 * Translates line-outline settings to and from a self-closing powerpointOutline placeable string,
 * and wraps the result in a PowerPointOutlinePlaceable. The fill type picks one of three forms: 1
 * is solid, 3 is pattern, and anything else is gradient. getPlaceableText writes the matching
 * form, and getOutlineInfo reads any of them back with one regex whose attributes are optional but
 * fixed in order. Gradient stops are written as "position,color;" pairs by
 * createGradientStopsString and parsed by createGradientStopsList. Both working createPlaceable
 * overloads end in createPlaceableInternal, which uses the fixed closing tag for CLOSE.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.filters3.msoffice.common.XliffColor;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public enum PowerPointOutlinePlaceableType implements PlaceableType {
	
	CLOSE_POWERPOINT_OUTLINE, OPEN_POWERPOINT_OUTLINE;

	public static final String POWERPOINT_OUTLINE_TYPE = "x-powerpointOutline"; //$NON-NLS-1$
	private static final String TAG_NAME = "powerpointOutline"; //$NON-NLS-1$
	/**
	 * Closing text used for every CLOSE placeable, whatever settings it carries.
	 */
	private static final String CLOSE_POWERPOINT_OUTLINE_VALUE = "</" + TAG_NAME + ">"; //$NON-NLS-1$
	private static final String CAP_STYLE = "capStyle";
	private static final String FILL_TYPE = "fillType";
	private static final String GRADIENT_STOPS = "gradientStops";
	private static final String GRADIENT_ANGLE = "gradientAngle";
	private static final String GRADIENT_DIRECTION = "gradientDirection";
	private static final String GRADIENT_SHAPE = "gradientShape";
	private static final String JOIN_STYLE = "joinStyle";
	private static final String LINE_DASH_STYLE = "lineDashStyle";
	private static final String LINE_STYLE = "lineStyle";
	private static final String WIDTH = "width";

	//Pattern for solid and pattern outline
	private static final String OPEN_POWERPOINT_PATTERN_OUTLINE_VALUE =
		"<" + TAG_NAME + " " +
			FILL_TYPE + "=\"%s\" " +
			WIDTH + "=\"%s\" " +
			LINE_DASH_STYLE + "=\"%s\" " +
			CAP_STYLE + "=\"%s\" " +
			JOIN_STYLE + "=\"%s\" " +
			LINE_STYLE + "=\"%s\" " +
			"backColor=\"%s\" " +
			"foreColor=\"%s\" " +
			"patternStyle=\"%s\"" +
		"/>";

	/**
	 * Solid form: the six shared attributes in regex order, then solidFillColor. Like the pattern
	 * form, it ends in "/>", which the regex requires before its end anchor.
	 */
	private static final String OPEN_POWERPOINT_SOLID_OUTLINE_VALUE =
		"<" + TAG_NAME + " " +
			FILL_TYPE + "=\"%s\" " +
			WIDTH + "=\"%s\" " +
			LINE_DASH_STYLE + "=\"%s\" " +
			CAP_STYLE + "=\"%s\" " +
			JOIN_STYLE + "=\"%s\" " +
			LINE_STYLE + "=\"%s\" " +
			"solidFillColor=\"%s\"" +
		"/>";

    /**
     * COMMA separates a stop's position from its color, and SEMICOLON ends each stop, as in
     * "0.0,<color>;1.0,<color>;".
     */
    private static final char COMMA = ',';
    private static final char SEMICOLON = ';';
    /**
     * The leading space lets attributes be appended straight after the tag name, giving e.g. `
     * width="1.5"`.
     */
    private static final String PLACEABLE_ATTRIBUTE_FORMAT = " %s=\"%s\"";

	// Groups: 2 fillType, 4 width, 6 lineDashStyle, 8 capStyle, 10 joinStyle, 12 lineStyle,
	// 14 solidFillColor, 16 gradientShape, 18 gradientDirection, 20 gradientAngle,
	// 22 gradientStops, 24 backColor, 26 foreColor, 28 patternStyle
	private static final Pattern POWERPOINT_OUTLINE_REGEX = Pattern.compile(
			"^<powerpointOutline( fillType=\"(\\d)\")?( width=\"(\\d+\\.\\d+)\")?( lineDashStyle=\"(\\d)\")?( capStyle=\"(\\d)\")?( joinStyle=\"(\\d)\")?( lineStyle=\"(\\d)\")?( solidFillColor=\"(\\d+#\\d+#\\d+#\\d+)\")?( gradientShape=\"(\\d)\")?( gradientDirection=\"(\\d)\")?( gradientAngle=\"(\\d+\\.\\d+)\")?( gradientStops=\"([^\"]*)\")?( backColor=\"(\\d+#\\d+#\\d+#\\d+)\")?( foreColor=\"(\\d+#\\d+#\\d+#\\d+)\")?( patternStyle=\"(\\d+)\")?/>$"
			);

	/**
	 * Appended before ">" so gradient text also ends in "/>", as the regex requires.
	 */
	private static final char SLASH_CHAR = '/';

	public String type() {
		return POWERPOINT_OUTLINE_TYPE;
	}

	/**
	 * Creation is supported only from text or from settings, so this overload and the next one
	 * throw.
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			PlaceableContentBuilder.PlaceableContent placeableContent, String index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			String index) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Parses before building. CLOSE text or unmatched text gives null settings, which are still
	 * attached. The OPEN placeable keeps the given text.
	 */
	public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
			String text, String index) {
		AbstractPortionOutlineInfo outlineInfo = getOutlineInfo(text);
		PowerPointOutlinePlaceable powerPointOutlinePlaceable = createPlaceableInternal(closingType, text, index);
		powerPointOutlinePlaceable.setOutlineInfo(outlineInfo);
		return powerPointOutlinePlaceable;
	}
	
	/**
	 * The closing type is chosen before any text is built, and getPlaceableText returns "" for
	 * null settings, so null outlineInfo does not throw here.
	 */
	public TypedPlaceable createPlaceable(AbstractPortionOutlineInfo outlineInfo, String index) {
		PlaceableClosingType placeableClosingType = null;
		switch (this) {
		case OPEN_POWERPOINT_OUTLINE:
			placeableClosingType = PlaceableClosingType.OPEN;
			break;
		case CLOSE_POWERPOINT_OUTLINE:
			placeableClosingType = PlaceableClosingType.CLOSE;
			break;
		default:
			return null;
		}
		String placeableText = getPlaceableText(outlineInfo);
		PowerPointOutlinePlaceable powerPointOutlinePlaceable = createPlaceableInternal(placeableClosingType, placeableText, index);
		powerPointOutlinePlaceable.setOutlineInfo(outlineInfo);
		return powerPointOutlinePlaceable;
	}
	
	/**
	 * Creates the Gradient placeable text.
	 * @param gradientOutlineInfo
	 * @return the place holder text.
	 */
	private String createGradientPlaceableString(GradientOutlineInfo gradientOutlineInfo){
		StringBuilder textBuilder = new StringBuilder();
		String startTag = "<" + TAG_NAME;
		textBuilder.append(startTag);
		
		
		// Shared attributes are appended in the order the regex fixes. Reordering them would keep
		// later attributes from matching, and the whole parse would return null.
		byte fillType = gradientOutlineInfo.getFillType();
		byte lineDashStyle = gradientOutlineInfo.getLineDashStyle();
		double width = gradientOutlineInfo.getWidth();
		byte capStyle = gradientOutlineInfo.getCapStyle();
		byte joinStyle = gradientOutlineInfo.getJoinStyle();
		byte lineStyle = gradientOutlineInfo.getLineStyle();
		textBuilder.append(createPlaceableTextAttribute(FILL_TYPE, fillType));
		textBuilder.append(createPlaceableTextAttribute(WIDTH, width));
		textBuilder.append(createPlaceableTextAttribute(LINE_DASH_STYLE, lineDashStyle));
		textBuilder.append(createPlaceableTextAttribute(CAP_STYLE, capStyle));
		textBuilder.append(createPlaceableTextAttribute(JOIN_STYLE, joinStyle));
		textBuilder.append(createPlaceableTextAttribute(LINE_STYLE, lineStyle));

		byte gradientShape = gradientOutlineInfo.getGradientShape();
		textBuilder.append(createPlaceableTextAttribute(GRADIENT_SHAPE, gradientShape));
		// Shape 3 carries no direction; only shape 0 carries an angle
		if(gradientShape != 3){
			textBuilder.append(createPlaceableTextAttribute(GRADIENT_DIRECTION, gradientOutlineInfo.getGradientDirection()));
		}
		if(gradientShape == 0){
			textBuilder.append(createPlaceableTextAttribute(GRADIENT_ANGLE, gradientOutlineInfo.getLinearGradientAngle()));
		}
		List<GradientStopInfo> gradientStops = gradientOutlineInfo.getGradientInfoStops();
		// Always emitted, even when empty; an empty stops string parses back as no stops.
		textBuilder.append(createPlaceableTextAttribute(GRADIENT_STOPS, createGradientStopsString(gradientStops)));		
		
		textBuilder.append(SLASH_CHAR);
		String endTag = ">";

		textBuilder.append(endTag);
		return textBuilder.toString();
	}
	
	/**
	 * Create the gradient stops string.
	 * @param gradientStops
	 * @return the string representing the gradient stops.
	 */
	private String createGradientStopsString(List<GradientStopInfo> gradientStops){
		StringBuilder builder = new StringBuilder();
		// Each stop becomes position, comma, color string and semicolon. For example, stops at 0.0
		// and 1.0 give "0.0,<c1>;1.0,<c2>;", and an empty list gives "".
		for(int i=0;i<gradientStops.size();i++){
			GradientStopInfo gradentStop = gradientStops.get(i);
			builder.append(String.valueOf(gradentStop.getPosition()));
			builder.append(COMMA);
			builder.append(new XliffColor(gradentStop.getColor()).getColorString());
			builder.append(SEMICOLON);
		}
		return builder.toString();
	}
	
	/**
	 * Fills the pattern template's nine slots in order, with both colors rendered as XliffColor
	 * strings. This matches the regex's backColor, foreColor and patternStyle groups.
	 */
	private String createPatternPlaceableString(PatternOutlineInfo patternOutlineInfo){
		byte fillType = patternOutlineInfo.getFillType();
		byte lineDashStyle = patternOutlineInfo.getLineDashStyle();
		double width = patternOutlineInfo.getWidth();
		byte capStyle = patternOutlineInfo.getCapStyle();
		byte joinStyle = patternOutlineInfo.getJoinStyle();
		byte lineStyle = patternOutlineInfo.getLineStyle();
		String backColorString = new XliffColor(patternOutlineInfo.getBackColor()).getColorString();
		String foreColorString = new XliffColor(patternOutlineInfo.getForeColor()).getColorString();
		byte patternStyle = patternOutlineInfo.getPatternStyle();
		return String.format(OPEN_POWERPOINT_PATTERN_OUTLINE_VALUE, 
				fillType, 
				width, 
				lineDashStyle, 
				capStyle, 
				joinStyle, 
				lineStyle, 
				backColorString, 
				foreColorString, 
				patternStyle);
	}
	
	/**
	 * Returns null only for a closing type other than OPEN or CLOSE. Callers call setOutlineInfo
	 * on the result directly.
	 */
	private PowerPointOutlinePlaceable createPlaceableInternal(
			PlaceableClosingType placeableClosingType, String placeableText, String index) {
		switch (placeableClosingType) {
		case OPEN:
			return new PowerPointOutlinePlaceable(
					placeableClosingType,
					placeableText,
					PlaceableTypeHolder
							.createInstance(POWERPOINT_OUTLINE_TYPE),
					index);
		case CLOSE:
			return new PowerPointOutlinePlaceable(
					placeableClosingType,
					CLOSE_POWERPOINT_OUTLINE_VALUE,
					PlaceableTypeHolder
							.createInstance(POWERPOINT_OUTLINE_TYPE),
					index);
		}
		return null;
	}


	/**
	 * Creates a placeable text attribute with the specified name and value.  The string
	 * value of the specified object is used as the attribute value.
	 * @param attributeName
	 * @param attributeValue
	 * @return the placeable attribute string.
	 */
	private String createPlaceableTextAttribute(String attributeName, Object attributeValue){
		// For example, ("width", 1.5) gives ` width="1.5"`. String.valueOf turns a null value into
		// "null".
		return String.format(PLACEABLE_ATTRIBUTE_FORMAT, attributeName, String.valueOf(attributeValue));
	}
	/** Function returns the outline info created from PowerPointOutline placeable string
	 * @param placeableText
	 * @return AbstractPortionOutlineInfo, or null if the text does not match
	 */
	private AbstractPortionOutlineInfo getOutlineInfo(String placeableText) {
		AbstractPortionOutlineInfo outlineInfo = null;
		// The pattern is anchored at both ends, so find accepts only a whole tag; otherwise null
		// is returned.
		Matcher matcher = POWERPOINT_OUTLINE_REGEX.matcher(placeableText);

		if (matcher.find()) {
			// A missing fillType leaves group 2 null, and parseByte then throws
			// NumberFormatException. The same holds for width and the four style bytes, so these
			// six attributes are required in practice.
			byte fillType = Byte.parseByte(matcher.group(2));
			// 1 = solid fill, 3 = pattern fill, anything else is a gradient
			if(fillType == 1){
				outlineInfo = new SolidOutlineInfo();
			}
			else if(fillType == 3){
				outlineInfo = new PatternOutlineInfo();
			}
			else{
				outlineInfo = new GradientOutlineInfo();
			}
			outlineInfo.setFillType(fillType);
			outlineInfo.setWidth(Double.parseDouble(matcher.group(4)));
			outlineInfo.setLineDashStyle(Byte.parseByte(matcher.group(6)));
			outlineInfo.setCapStyle(Byte.parseByte(matcher.group(8)));
			outlineInfo.setJoinStyle(Byte.parseByte(matcher.group(10)));
			outlineInfo.setLineStyle(Byte.parseByte(matcher.group(12)));
			
			if(fillType == 1){
				SolidOutlineInfo solidoutlineInfo = (SolidOutlineInfo)outlineInfo;
				solidoutlineInfo.setSolidFillColor(new XliffColor(matcher.group(14)).getColor());
			}
			
			else if(fillType == 3){
				PatternOutlineInfo patternOutlineInfo = (PatternOutlineInfo)outlineInfo;
				patternOutlineInfo.setBackColor(new XliffColor(matcher.group(24)).getColor());
				patternOutlineInfo.setForeColor(new XliffColor(matcher.group(26)).getColor());
				patternOutlineInfo.setPatternStyle(Byte.parseByte(matcher.group(28)));
			}
			else{
				// Mirrors createGradientPlaceableString: direction is read unless the shape is 3,
				// and the angle only for shape 0, so groups the writer omits are never parsed.
				byte gradientShape = Byte.parseByte(matcher.group(16));
				GradientOutlineInfo gradientOutlineInfo = (GradientOutlineInfo) outlineInfo;
				gradientOutlineInfo.setGradientShape(gradientShape);
				if(gradientShape != 3){
					gradientOutlineInfo.setGradientDirection(Integer.parseInt(matcher.group(18)));
				}
				if(gradientShape == 0){
					float linearGradientAngle = Float.parseFloat(matcher.group(20));
					gradientOutlineInfo.setLinearGradientAngle(linearGradientAngle);
				}

				// The writer always emits gradientStops, so group 22 is present for text it
				// produced; an empty value yields no stops.
				gradientOutlineInfo.addGradientStops(createGradientStopsList(matcher.group(22)));
				
			}
		}
		return outlineInfo;
	}

	/**
	 * Dispatches on fillType like getOutlineInfo. Each cast assumes the object's class fits its
	 * fill type, e.g. fillType 3 must come with a PatternOutlineInfo.
	 */
	private String getPlaceableText(AbstractPortionOutlineInfo outlineInfo) {
		if (outlineInfo != null) {
			byte fillType = outlineInfo.getFillType();
			if(fillType == 1){
				SolidOutlineInfo solidOutlineInfo = (SolidOutlineInfo)outlineInfo;
				String color = new XliffColor(solidOutlineInfo.getSolidFillColor()).getColorString();
				
				return String.format(OPEN_POWERPOINT_SOLID_OUTLINE_VALUE,
						solidOutlineInfo.getFillType(),
						solidOutlineInfo.getWidth(),
						solidOutlineInfo.getLineDashStyle(),
						solidOutlineInfo.getCapStyle(),
						solidOutlineInfo.getJoinStyle(),
						solidOutlineInfo.getLineStyle(),
						color);
			}
			else if(fillType == 3){
				PatternOutlineInfo patternOutlineInfo = (PatternOutlineInfo)outlineInfo;
				return createPatternPlaceableString(patternOutlineInfo);
			}
			else{
				GradientOutlineInfo gradientOutlineInfo = (GradientOutlineInfo)outlineInfo;
				return createGradientPlaceableString(gradientOutlineInfo);
			}
		}
		// Null settings give empty text, which an OPEN placeable then carries as its text.
		return "";
	}
	
	ArrayList<GradientStopInfo> createGradientStopsList(String gradientStopsString){
		ArrayList<GradientStopInfo> gradientInfoStops = new ArrayList<GradientStopInfo>();
		// Trailing empty strings are dropped by split, so the final semicolon adds no empty entry;
		// an empty input means no stops.
		if(gradientStopsString.isEmpty()){
			return gradientInfoStops;
		}
		// For example, "0.0,<c1>;1.0,<c2>;" splits into two entries. Each entry is then split on
		// the comma into a position and a color string.
		String[] gradientStops =  gradientStopsString.split(String.valueOf(SEMICOLON));
		for(int i=0;i<gradientStops.length;i++){
			String[] gradientStopString = gradientStops[i].split(String.valueOf(COMMA));
			// The position is parsed as a float and the color is read back through XliffColor. An
			// entry without a comma makes index 1 throw.
			GradientStopInfo gradientInfoStop = new GradientStopInfo(Float.parseFloat(gradientStopString[0]), new XliffColor(gradientStopString[1]).getColor());
			gradientInfoStops.add(gradientInfoStop);
		}
		return gradientInfoStops;
	}
}
