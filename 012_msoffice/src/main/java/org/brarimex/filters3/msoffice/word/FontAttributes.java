/*
 * Snapshots a font's formatting into plain fields and later writes that snapshot onto another
 * font. The constructor reads each property once. It copies the five names into new String objects
 * and splits every Color into separate red, green, blue and alpha ints, so no source Color object
 * is kept. copyFontAttributesToFont writes the values back, with a few conditional steps. A
 * per-thread flag, set through setNormalizeCharacterSpacing, decides whether spacing is written
 * back or forced to zero, so it must be set on the thread that performs the copy.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Border;
import com.aspose.words.Font;
import com.aspose.words.Shading;
import com.aspose.words.Style;

import java.awt.Color;

/**
 * Storage class for font properties and attributes.
 * 
 * 
 */
public class FontAttributes {

	/**
	 * Each name is copied with new String, so a null name returned by the font makes the
	 * constructor throw NullPointerException.
	 */
	private String _fontName;
	private String _fontNameAscii;
	private String _fontNameBi;
	private String _fontNameFarEast;
	private String _fontNameOther;
	private int _fontLocaleId;
	private int _fontLocaleIdBi;
	private int _fontLocaleIdFarEast;
	private boolean _fontBidi;
	private boolean _fontComplexScript;
	/**
	 * Sizes, position, kerning and spacing keep the double values the font reports; _fontSpacing
	 * may be replaced by 0.0 at copy time.
	 */
	private double _fontSize;
	private double _fontSizeBi;
	private double _fontPosition;
	private double _fontKerning;
	private double _fontSpacing;
	private int _fontScaling;
	private boolean _fontHidden;
	private boolean _fontNoProofing;
	/**
	 * Colors are stored as four ints instead of a Color, and each is rebuilt with new Color(red,
	 * green, blue, alpha) when copied back.
	 */
	private int _fontColorRed;
	private int _fontColorGreen;
	private int _fontColorBlue;
	private int _fontColorAlpha;
	private int _fontHighlightColorRed;
	private int _fontHighlightColorGreen;
	private int _fontHighlightColorBlue;
	private int _fontHighlightColorAlpha;
	private int _fontUnderlineColorRed;
	private int _fontUnderlineColorGreen;
	private int _fontUnderlineColorBlue;
	private int _fontUnderlineColorAlpha;
	/**
	 * These flags and _fontUnderline are filled from the font only when saveFontStyles is true;
	 * otherwise they hold false or 0.
	 */
	private boolean _fontBold;
	private boolean _fontBoldBi;
	private boolean _fontItalic;
	private boolean _fontItalicBi;
	private int _fontUnderline;
	private boolean _fontAllCaps;
	private boolean _fontSmallCaps;
	private boolean _fontEmboss;
	private boolean _fontEngrave;
	private boolean _fontOutline;
	private boolean _fontShadow;
	private boolean _fontStrikeThrough;
	private boolean _fontDoubleStrikeThrough;
	private boolean _fontSubscript;
	private boolean _fontSuperscript;
	private int _fontBorderColorRed;
	private int _fontBorderColorGreen;
	private int _fontBorderColorBlue;
	private int _fontBorderColorAlpha;
	private double _fontBorderDistanceFromText;
	private double _fontBorderLineWidth;
	/**
	 * A stored value of 0 is never written back, so the target keeps its own border line style in
	 * that case.
	 */
	private int _fontBorderLineStyle;
	private boolean _fontBorderShadow;
	private int _fontBackgroundColorRed;
	private int _fontBackgroundColorGreen;
	private int _fontBackgroundColorBlue;
	private int _fontBackgroundColorAlfa;
	private int _fontForegroundColorRed;
	private int _fontForegroundColorGreen;
	private int _fontForegroundColorBlue;
	private int _fontForegroundColorAlfa;

	/**
	 * Holds the Style reference as returned, not a copy; it is applied only when its type is 2.
	 */
	private Style _fontStyle;
	private String _fontStyleName;

	private int _shadingTexture;
	/**
	 * Each thread sees its own value, and a thread that never called the setter reads null.
	 */
	private static final ThreadLocal<Boolean> NORMALIZE_CHARACTER_SPACING =
	        new ThreadLocal<Boolean>();

	/**
	 * Saves the attributes of the given font.
	 * 
	 * @param font
	 * @param saveFontStyles
	 * @throws Exception
	 */
	public FontAttributes(Font font, boolean saveFontStyles) throws Exception {
		_fontName = new String(font.getName());
		_fontNameAscii = new String(font.getNameAscii());
		_fontNameBi = new String(font.getNameBi());
		_fontNameFarEast = new String(font.getNameFarEast());
		_fontNameOther = new String(font.getNameOther());

		_fontLocaleId = font.getLocaleId();
		_fontLocaleIdBi = font.getLocaleIdBi();
		_fontLocaleIdFarEast = font.getLocaleIdFarEast();

		_fontBidi = font.getBidi();

		_fontComplexScript = font.getComplexScript();

		_fontSize = font.getSize();
		_fontSizeBi = font.getSizeBi();
		_fontPosition = font.getPosition();
		_fontKerning = font.getKerning();
		_fontSpacing = font.getSpacing();
		_fontScaling = font.getScaling();

		_fontHidden = font.getHidden();
		_fontNoProofing = font.getNoProofing();

		Color fontColor = font.getColor();
		_fontColorRed = fontColor.getRed();
		_fontColorGreen = fontColor.getGreen();
		_fontColorBlue = fontColor.getBlue();
		_fontColorAlpha = fontColor.getAlpha();

		Color fontHighlightColor = font.getHighlightColor();
		_fontHighlightColorRed = fontHighlightColor.getRed();
		_fontHighlightColorGreen = fontHighlightColor.getGreen();
		_fontHighlightColorBlue = fontHighlightColor.getBlue();
		_fontHighlightColorAlpha = fontHighlightColor.getAlpha();

		Color fontUnderlineColor = font.getUnderlineColor();
		_fontUnderlineColorRed = fontUnderlineColor.getRed();
		_fontUnderlineColorGreen = fontUnderlineColor.getGreen();
		_fontUnderlineColorBlue = fontUnderlineColor.getBlue();
		_fontUnderlineColorAlpha = fontUnderlineColor.getAlpha();

		// With saveFontStyles false, a bold underlined font stores _fontBold = false and
		// _fontUnderline = 0. Copying then clears bold and underline on the target. BoldBi and
		// ItalicBi are read in both cases.
		_fontBold = saveFontStyles ? font.getBold() : false;
		_fontBoldBi = font.getBoldBi();
		_fontItalic = saveFontStyles ? font.getItalic() : false;
		_fontItalicBi = font.getItalicBi();
		_fontUnderline = saveFontStyles ? font.getUnderline() : 0;
		_fontAllCaps = saveFontStyles ? font.getAllCaps() : false;
		_fontSmallCaps = saveFontStyles ? font.getSmallCaps() : false;
		_fontEmboss = saveFontStyles ? font.getEmboss() : false;
		_fontEngrave = saveFontStyles ? font.getEngrave() : false;
		_fontOutline = saveFontStyles ? font.getOutline() : false;
		_fontShadow = saveFontStyles ? font.getShadow() : false;
		_fontStrikeThrough = saveFontStyles ? font.getStrikeThrough() : false;
		_fontDoubleStrikeThrough = saveFontStyles ? font.getDoubleStrikeThrough() : false;
		_fontSubscript = saveFontStyles ? font.getSubscript() : false;
		_fontSuperscript = saveFontStyles ? font.getSuperscript() : false;

		// Border width, distance, style and shadow come from the font's Border; its color is split
		// into ints below.
		Border fontBorder = font.getBorder();
		_fontBorderDistanceFromText = fontBorder.getDistanceFromText();
		_fontBorderLineWidth = fontBorder.getLineWidth();
		_fontBorderLineStyle = fontBorder.getLineStyle();
		_fontBorderShadow = fontBorder.getShadow();

		Color fontBorderColor = fontBorder.getColor();
		_fontBorderColorRed = fontBorderColor.getRed();
		_fontBorderColorGreen = fontBorderColor.getGreen();
		_fontBorderColorBlue = fontBorderColor.getBlue();
		_fontBorderColorAlpha = fontBorderColor.getAlpha();

		Shading fontShading = font.getShading();
		// Texture and both pattern colors together describe the shading and are restored as a set.
		_shadingTexture = fontShading.getTexture();
		Color shadingBackgroundPatternColor = fontShading.getBackgroundPatternColor();
		_fontBackgroundColorRed = shadingBackgroundPatternColor.getRed();
		_fontBackgroundColorGreen = shadingBackgroundPatternColor.getGreen();
		_fontBackgroundColorBlue = shadingBackgroundPatternColor.getBlue();
		_fontBackgroundColorAlfa = shadingBackgroundPatternColor.getAlpha();

		Color shadingForegroundPatternColor = fontShading.getForegroundPatternColor();
		_fontForegroundColorRed = shadingForegroundPatternColor.getRed();
		_fontForegroundColorGreen = shadingForegroundPatternColor.getGreen();
		_fontForegroundColorBlue = shadingForegroundPatternColor.getBlue();
		_fontForegroundColorAlfa = shadingForegroundPatternColor.getAlpha();

		// The style is captured whatever its type; the type check happens only when copying.
		_fontStyle = font.getStyle();
		_fontStyleName = new String(font.getStyleName());
	}

	/**
	 * Convenience method to copy saved font attributes to a given font.
	 * 
	 * @param font
	 * @param overwriteBiDi
	 * @throws Exception
	 */
	protected void copyFontAttributesToFont(Font font, boolean overwriteBiDi)
			throws Exception {

		font.setName(_fontName);
		font.setNameAscii(_fontNameAscii);
		font.setNameBi(_fontNameBi);
		font.setNameFarEast(_fontNameFarEast);
		font.setNameOther(_fontNameOther);

		font.setLocaleId(_fontLocaleId);
		font.setLocaleIdBi(_fontLocaleIdBi);
		font.setLocaleIdFarEast(_fontLocaleIdFarEast);

		// Bidi is written only when overwriteBiDi is true, so otherwise the target keeps its own
		// setting. The other Bi values (name, locale, size, bold, italic) are always overwritten.
		if (overwriteBiDi) {
			font.setBidi(_fontBidi);
		}

		font.setComplexScript(_fontComplexScript);

		font.setSize(_fontSize);
		font.setSizeBi(_fontSizeBi);
		font.setPosition(_fontPosition);
		font.setKerning(_fontKerning);
		// With stored spacing 1.5 and the flag true on this thread, 0.0 is written; with the flag
		// false or never set, 1.5 is written.
		font.setSpacing(getNormalizeCharacterSpacing() ? 0.0 : _fontSpacing);
		font.setScaling(_fontScaling);

		font.setHidden(_fontHidden);
		font.setNoProofing(_fontNoProofing);

		font.setColor(new Color(_fontColorRed, _fontColorGreen, _fontColorBlue,
				_fontColorAlpha));
		font.setHighlightColor(new Color(_fontHighlightColorRed,
				_fontHighlightColorGreen, _fontHighlightColorBlue,
				_fontHighlightColorAlpha));
		font.setUnderlineColor(new Color(_fontUnderlineColorRed,
				_fontUnderlineColorGreen, _fontUnderlineColorBlue,
				_fontUnderlineColorAlpha));

		// These are written even when they were saved as false or 0, so a snapshot taken without
		// styles removes the target's emphasis.
		font.setBold(_fontBold);
		font.setBoldBi(_fontBoldBi);
		font.setItalic(_fontItalic);
		font.setItalicBi(_fontItalicBi);
		font.setUnderline(_fontUnderline);
		font.setAllCaps(_fontAllCaps);
		font.setSmallCaps(_fontSmallCaps);
		font.setEmboss(_fontEmboss);
		font.setEngrave(_fontEngrave);
		font.setOutline(_fontOutline);
		font.setShadow(_fontShadow);
		font.setStrikeThrough(_fontStrikeThrough);
		font.setDoubleStrikeThrough(_fontDoubleStrikeThrough);
		font.setSubscript(_fontSubscript);
		font.setSuperscript(_fontSuperscript);

		// The target's own Border object is changed in place.
		Border fontBorder = font.getBorder();

		fontBorder.setColor(new Color(_fontBorderColorRed,
				_fontBorderColorGreen, _fontBorderColorBlue,
				_fontBorderColorAlpha));

		fontBorder.setLineWidth(_fontBorderLineWidth);
		fontBorder.setDistanceFromText(_fontBorderDistanceFromText);
		fontBorder.setShadow(_fontBorderShadow);
		// Color, width, distance and shadow are always applied, but the line style only when it is
		// non-zero.
		if (_fontBorderLineStyle != 0) {
			fontBorder.setLineStyle(_fontBorderLineStyle);
		}

		// The target's Shading is changed in place, like the border above.
		Shading fontShading = font.getShading();

		fontShading.setTexture(_shadingTexture);
		fontShading.setBackgroundPatternColor(new Color(
				_fontBackgroundColorRed, _fontBackgroundColorGreen,
				_fontBackgroundColorBlue, _fontBackgroundColorAlfa));
		fontShading.setForegroundPatternColor(new Color(
				_fontForegroundColorRed, _fontForegroundColorGreen,
				_fontForegroundColorBlue, _fontForegroundColorAlfa));

		// style type 2 is a character style
		if (_fontStyle.getType() == 2) {
			// The style and the style name are set together, and only for a style of type 2;
			// otherwise the target's style is left unchanged.
			font.setStyle(_fontStyle);
			font.setStyleName(_fontStyleName);
		}
	}

    /**
     * Check if we should normalize character spacing of emphasized text.
     * 
     * @return true if character spacing is normalized for the current thread
     */
	public static boolean getNormalizeCharacterSpacing() {
        // The null check is needed because a ThreadLocal without an initial value returns null
        // before its first set, and unboxing that null would throw.
        return NORMALIZE_CHARACTER_SPACING.get() != null && NORMALIZE_CHARACTER_SPACING.get();
    }

    /**
     * Set normalize character spacing for emphasized text.
     * 
     * @param normalizeCharacterSpacing
     */
	public static void setNormalizeCharacterSpacing(boolean normalizeCharacterSpacing) {
        // The value stays on this thread until it is set again, so every later copy on the same
        // thread uses it.
        NORMALIZE_CHARACTER_SPACING.set(normalizeCharacterSpacing);
    }
}
