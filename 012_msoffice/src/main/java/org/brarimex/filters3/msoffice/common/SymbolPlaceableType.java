/*
 * Turns a SymbolInfo into a self-closing symbol tag and reads such tags back. getPlaceableText
 * writes the font name, the bytes as '#'-terminated decimals, the font color via XliffColor, the
 * highlight and two shadow colors via PlaceableUtils, and the size. getSymbolInfo reverses this
 * with one anchored regex. The SymbolInfo factory always makes a standalone placeable from
 * formatted text, while the String factory keeps the given text and attaches whatever
 * getSymbolInfo parses from it, possibly null.
 */
package org.brarimex.filters3.msoffice.common;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableContentBuilder;
import org.brarimex.foundation3.placeables.PlaceableType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.PlaceableUtils;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class SymbolPlaceableType implements PlaceableType {

    public static final String SYMBOL_PLACEABLE_TYPE = "x-symbol";

    /**
     * Separates the byte values in chars and also the four channels in each color attribute that
     * the parser splits.
     */
    private static final char BYTE_DELIMITER = '#';

    private static final Pattern SYMBOL_PATTERN =
            Pattern.compile("^<symbol fontName=\"([^\"]+?)\" chars=\"([^\"]+?)\" color=\"(.+)\" highlight=\"(.+)\" backgroundShadow=\"(.+)\" foregroundShadow=\"(.+)\" size=\"([^\"]+?)\"/>$");
    private static final String SYMBOL_VALUE =
            "<symbol fontName=\"%s\" chars=\"%s\" color=\"%s\" highlight=\"%s\" backgroundShadow=\"%s\" foregroundShadow=\"%s\" size=\"%s\"/>";

    public static SymbolPlaceableType createInstance() {
        return new SymbolPlaceableType();
    }

    private static String getPlaceableText(SymbolInfo symbolInfo) {
        String fontName = symbolInfo.getFontName();

        int fontRed = symbolInfo.getFontRed();
        int fontGreen = symbolInfo.getFontGreen();
        int fontBlue = symbolInfo.getFontBlue();
        int fontAlpha = symbolInfo.getFontAlpha();

        // The font color goes through java.awt.Color, whose constructor throws
        // IllegalArgumentException if any channel is outside 0 to 255.
        Color color = new Color(fontRed, fontGreen, fontBlue, fontAlpha);
        XliffColor xliffColor = new XliffColor(color);

        int highlightRed = symbolInfo.getHighlightRed();
        int highlightGreen = symbolInfo.getHighlightGreen();
        int highlightBlue = symbolInfo.getHighlightBlue();
        int highlightAlpha = symbolInfo.getHighlightAlpha();

        int backgroundRed = symbolInfo.getBackgroundRed();
        int backgroundGreen = symbolInfo.getBackgroundGreen();
        int backgroundBlue = symbolInfo.getBackgroundBlue();
        int backgroundAlpha = symbolInfo.getBackgroundAlpha();

        int foregroundRed = symbolInfo.getForegroundRed();
        int foregroundGreen = symbolInfo.getForegroundGreen();
        int foregroundBlue = symbolInfo.getForegroundBlue();
        int foregroundAlpha = symbolInfo.getForegroundAlpha();

        double fontSize = symbolInfo.getFontSize();

        byte[] bytes = symbolInfo.getBytes();

        int bytesLength = bytes.length;

        StringBuilder byteBuilder = new StringBuilder();

        // Each byte is written as a signed decimal followed by '#', so bytes {-16, 65} give
        // "-16#65#". An empty array gives "", and the resulting tag then fails SYMBOL_PATTERN,
        // which needs at least one character there.
        for (int index = 0; index < bytesLength; ++index) {
            byteBuilder.append(bytes[index]);
            byteBuilder.append(BYTE_DELIMITER);
        }

        String highlight = PlaceableUtils.createColorText(highlightRed, highlightGreen,
                highlightBlue, highlightAlpha);

        String backgroundShadow = PlaceableUtils.createColorText(backgroundRed,
                backgroundGreen, backgroundBlue, backgroundAlpha);

        String foregroundShadow = PlaceableUtils.createColorText(foregroundRed,
                foregroundGreen, foregroundBlue, foregroundAlpha);

        // The size is a double formatted by %s, that is Double.toString, so 12 becomes "12.0"
        // regardless of locale, and Double.parseDouble reads it back.
        String placeableText =
                String.format(SYMBOL_VALUE, fontName, byteBuilder.toString(),
                        xliffColor.getColorString(), highlight, backgroundShadow, foregroundShadow, fontSize);

        return placeableText;
    }

    /**
     * Returns null when the text does not match, so callers must handle a null SymbolInfo; a match
     * that holds bad numbers throws NumberFormatException instead.
     */
    private static SymbolInfo getSymbolInfo(String text) {
        Matcher matcher = SYMBOL_PATTERN.matcher(text);
        SymbolInfo symbolInfo = null;

        String fontName = null;
        String charCodes = null;
        String color = null;
        String highlightColorString = null;
        String backgroundColorString = null;
        String foregroundColorString = null;
        double fontSize = 0d;

        if (matcher.find()) {
            fontName = matcher.group(1);
            charCodes = matcher.group(2);
            color = matcher.group(3);
            highlightColorString = matcher.group(4);
            backgroundColorString = matcher.group(5);
            foregroundColorString = matcher.group(6);

            fontSize = Double.parseDouble(matcher.group(7));

            String[] intStrings = new String[0];

            // String.split drops trailing empty strings, so "-16#65#" yields {"-16", "65"} and the
            // trailing delimiter adds no extra byte; each piece must fit Byte.parseByte's range of
            // -128 to 127.
            intStrings = charCodes.split(String.valueOf(BYTE_DELIMITER));

            int length = intStrings.length;

            byte[] bytes = new byte[length];

            for (int index = 0; index < length; ++index) {
                String intString = intStrings[index];
                byte stringByte = Byte.parseByte(intString);
                bytes[index] = stringByte;
            }

            symbolInfo = new SymbolInfo(fontName, bytes);

            // The font color string is parsed by XliffColor, the same class that produced it when
            // writing.
            XliffColor xliffColor = new XliffColor(color);

            symbolInfo.setFontAlpha(xliffColor.getFontAlpha());
            symbolInfo.setFontRed(xliffColor.getFontRed());
            symbolInfo.setFontGreen(xliffColor.getFontGreen());
            symbolInfo.setFontBlue(xliffColor.getFontBlue());

            // Each of these color strings must split into at least four '#'-separated integers in
            // red, green, blue, alpha order; fewer parts throw ArrayIndexOutOfBoundsException, and
            // extra parts are ignored.
            String[] backgroundRgbArray =
                    backgroundColorString.split(String.valueOf(BYTE_DELIMITER));
            String[] foregroundRgbArray =
                    foregroundColorString.split(String.valueOf(BYTE_DELIMITER));
            String[] highlightRgbArray =
                    highlightColorString.split(String.valueOf(BYTE_DELIMITER));

            symbolInfo.setHighlightRed(Integer.parseInt(highlightRgbArray[0]));
            symbolInfo.setHighlightGreen(Integer.parseInt(highlightRgbArray[1]));
            symbolInfo.setHighlightBlue(Integer.parseInt(highlightRgbArray[2]));
            symbolInfo.setHighlightAlpha(Integer.parseInt(highlightRgbArray[3]));

            symbolInfo.setBackgroundRed(Integer.parseInt(backgroundRgbArray[0]));
            symbolInfo.setBackgroundGreen(Integer.parseInt(backgroundRgbArray[1]));
            symbolInfo.setBackgroundBlue(Integer.parseInt(backgroundRgbArray[2]));
            symbolInfo.setBackgroundAlpha(Integer.parseInt(backgroundRgbArray[3]));

            symbolInfo.setForegroundRed(Integer.parseInt(foregroundRgbArray[0]));
            symbolInfo.setForegroundGreen(Integer.parseInt(foregroundRgbArray[1]));
            symbolInfo.setForegroundBlue(Integer.parseInt(foregroundRgbArray[2]));
            symbolInfo.setForegroundAlpha(Integer.parseInt(foregroundRgbArray[3]));

            symbolInfo.setFontSize(fontSize);
        }

        return symbolInfo;
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            PlaceableContentBuilder.PlaceableContent content, String id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String id) {
        throw new UnsupportedOperationException();
    }

    public TypedPlaceable createPlaceable(PlaceableClosingType closingType,
            String value, String id) {
        SymbolPlaceable symbolPlaceable =
                new SymbolPlaceable(closingType, value, PlaceableTypeHolder.createInstance(SYMBOL_PLACEABLE_TYPE), id);

        // Parsing happens for any closing type; a value that does not match still yields a
        // placeable, but its SymbolInfo is null.
        symbolPlaceable.setSymbolInfo(getSymbolInfo(value));

        return symbolPlaceable;
    }

    /**
     * The text is built from symbolInfo, so the text and the stored info describe the same symbol;
     * the closing type is always STANDALONE.
     */
    public TypedPlaceable createPlaceable(SymbolInfo symbolInfo, String id) {
        SymbolPlaceable symbolPlaceable =
                new SymbolPlaceable(PlaceableClosingType.STANDALONE, getPlaceableText(symbolInfo),
                        PlaceableTypeHolder.createInstance(SYMBOL_PLACEABLE_TYPE), id);

        symbolPlaceable.setSymbolInfo(symbolInfo);

        return symbolPlaceable;
    }

    public String type() {
        return SYMBOL_PLACEABLE_TYPE;
    }

    public String value() {
        return null;
    }
}
