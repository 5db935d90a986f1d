/*
 * Converts a FontFormatInfo into the text of an x-fontFormat placeable and back. The info overload
 * formats the info with TEXT_FORMAT and keeps the given object on the placeable. The text and
 * content overloads match the text against TEXT_PATTERN and rebuild a new info from it, or leave
 * the info null. The overload without text builds a placeable that has neither content nor info.
 */
package org.brarimex.foundation3.placeables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The font format placeable type "x-fontFormat". An opening placeable's text holds its
 * {@link FontFormatInfo}, e.g. {@code <fontFormat name="Arial" biName="Arial" bidi="false" size="11.0"
 * color="0#0#0#255" highlight=... background=... foreground=... hidden="false"/>}; colours are
 * red#green#blue#alpha.
 */
public class FontFormatPlaceableType implements PlaceableType {

    /**
     * The single type string for every placeable built here. DefaultPlaceableTypes registers an
     * instance under this string.
     */
    public static final String FONT_FORMAT_PLACEABLE_TYPE = "x-fontFormat";

    /**
     * Every slot is %s: booleans become true or false, the double uses its toString form, and a
     * null name becomes "null". The attribute order must stay the same as in TEXT_PATTERN, or
     * written text stops parsing.
     */
    private static final String TEXT_FORMAT = "<fontFormat name=\"%s\" biName=\"%s\" bidi=\"%s\" size=\"%s\" color=\"%s\""
            + " highlight=\"%s\" background=\"%s\" foreground=\"%s\" hidden=\"%s\"/>";

    /**
     * One colour as four signed ints joined by '#', which gives four capture groups each time this
     * is used.
     */
    private static final String COLOR = "(-?\\d+)#(-?\\d+)#(-?\\d+)#(-?\\d+)";

    /**
     * The ^ and $ anchors make the whole text match or nothing. The four COLOR uses put the
     * colours in groups 5 to 20, and hidden falls to group 21.
     */
    private static final Pattern TEXT_PATTERN = Pattern.compile("^<fontFormat name=\"(.*?)\" biName=\"(.*?)\" bidi=\"(true|false)\""
            + " size=\"([^\"]*)\" color=\"" + COLOR + "\" highlight=\"" + COLOR + "\" background=\"" + COLOR
            + "\" foreground=\"" + COLOR + "\" hidden=\"(true|false)\"/>$");

    /**
     * The class holds no instance state, so every instance returned here behaves the same.
     */
    public static FontFormatPlaceableType createInstance() {
        return new FontFormatPlaceableType();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, FontFormatInfo fontFormatInfo,
            String placeableIndex) {
        // The info object itself is stored on the placeable, next to its formatted text.
        return new FontFormatPlaceable(closingType, new PlaceableContentBuilder.PlaceableContent(getText(fontFormatInfo)),
                PlaceableTypeHolder.createInstance(FONT_FORMAT_PLACEABLE_TYPE), placeableIndex, fontFormatInfo);
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent placeableContent, String placeableIndex) {
        // getText drops any subs and joins the remaining text pieces, so only that joined text is
        // parsed.
        return createPlaceable(closingType, placeableContent.getText(), placeableIndex);
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableIndex) {
        // Builds a placeable with null content and null info.
        return new FontFormatPlaceable(closingType, null, PlaceableTypeHolder.createInstance(FONT_FORMAT_PLACEABLE_TYPE),
                placeableIndex, null);
    }

    /**
     * The info is read from the text; text that is not a font format gives no info.
     */
    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType, String placeableText,
            String placeableIndex) {
        // When parse returns null, the placeable is still built and keeps the raw text as its
        // content.
        return new FontFormatPlaceable(closingType, new PlaceableContentBuilder.PlaceableContent(placeableText),
                PlaceableTypeHolder.createInstance(FONT_FORMAT_PLACEABLE_TYPE), placeableIndex, parse(placeableText));
    }

    @Override
    public String type() {
        return FONT_FORMAT_PLACEABLE_TYPE;
    }

    private static String getText(FontFormatInfo info) {
        // The arguments follow the slot order of TEXT_FORMAT: names, bidi, size, the four colours,
        // then hidden.
        return String.format(TEXT_FORMAT, info.getFontName(), info.getBiName(), info.isBidirectional(), info.getFontSize(),
                PlaceableUtils.createColorText(info.getFontRed(), info.getFontGreen(), info.getFontBlue(), info.getFontAlpha()),
                PlaceableUtils.createColorText(info.getHighlightRed(), info.getHighlightGreen(), info.getHighlightBlue(),
                        info.getHighlightAlpha()),
                PlaceableUtils.createColorText(info.getBackgroundRed(), info.getBackgroundGreen(), info.getBackgroundBlue(),
                        info.getBackgroundAlpha()),
                PlaceableUtils.createColorText(info.getForegroundRed(), info.getForegroundGreen(), info.getForegroundBlue(),
                        info.getForegroundAlpha()),
                info.isHidden());
    }

    private static FontFormatInfo parse(String text) {
        // Null text yields no matcher, so it ends up as a null info rather than an exception.
        Matcher m = text == null ? null : TEXT_PATTERN.matcher(text);
        if (m == null || !m.matches()) {
            return null;
        }
        FontFormatInfo info = new FontFormatInfo();
        // Undoes the way %s writes a null name: a null name is written as name="null", and reading
        // it gives null again.
        info.setFontName("null".equals(m.group(1)) ? null : m.group(1));
        info.setBiName("null".equals(m.group(2)) ? null : m.group(2));
        info.setBidirectional(Boolean.parseBoolean(m.group(3)));
        // Reads the size in the form Double.toString wrote it, for example "11.0" gives 11.0.
        info.setFontSize(Double.parseDouble(m.group(4)));
        // Groups 5 to 8 hold the font colour, 9 to 12 the highlight, 13 to 16 the background and
        // 17 to 20 the foreground. For example, color="255#0#0#255" sets red 255, green 0, blue 0
        // and alpha 255.
        info.setFontRed(Integer.parseInt(m.group(5)));
        info.setFontGreen(Integer.parseInt(m.group(6)));
        info.setFontBlue(Integer.parseInt(m.group(7)));
        info.setFontAlpha(Integer.parseInt(m.group(8)));
        info.setHighlightRed(Integer.parseInt(m.group(9)));
        info.setHighlightGreen(Integer.parseInt(m.group(10)));
        info.setHighlightBlue(Integer.parseInt(m.group(11)));
        info.setHighlightAlpha(Integer.parseInt(m.group(12)));
        info.setBackgroundRed(Integer.parseInt(m.group(13)));
        info.setBackgroundGreen(Integer.parseInt(m.group(14)));
        info.setBackgroundBlue(Integer.parseInt(m.group(15)));
        info.setBackgroundAlpha(Integer.parseInt(m.group(16)));
        info.setForegroundRed(Integer.parseInt(m.group(17)));
        info.setForegroundGreen(Integer.parseInt(m.group(18)));
        info.setForegroundBlue(Integer.parseInt(m.group(19)));
        info.setForegroundAlpha(Integer.parseInt(m.group(20)));
        info.setHidden(Boolean.parseBoolean(m.group(21)));
        return info;
    }
}
