/*
 * Value holder for a font border's colour components, distance from text, width, line style and
 * shadow flag. setFontBorderProperties copies these values onto an Aspose.Words Border. equals
 * compares all eight values, so two instances with the same settings count as equal.
 */
package org.brarimex.filters3.msoffice.word.placeables;

import com.aspose.words.Border;

import java.awt.Color;

public class FontBorderInfo {

	/**
	 * Zero serves as the default for all four colour channels and for the style.
	 */
	private static final int NO_COLOR = 0x00000000;
	private static final double ZERO = 0.0D;

	private int _colorAlpha;
	private int _colorBlue;
	private int _colorGreen;
	private int _colorRed;
	private double _distanceFromText;
	private int _style;
	private boolean _shadow;
	private double _width;

	/**
	 * Every value starts at zero or false, which gives a fully transparent black colour, no
	 * distance, zero width, style 0 and no shadow.
	 */
	public FontBorderInfo() {
		_colorRed = NO_COLOR;
		_colorGreen = NO_COLOR;
		_colorBlue = NO_COLOR;
		_colorAlpha = NO_COLOR;
		_distanceFromText = ZERO;
		_width = ZERO;
		_style = NO_COLOR;
		_shadow = false;
	}

	public FontBorderInfo(int colorRed, int colorGreen, int colorBlue,
	        int colorAlpha, double distanceFromText, double width, int style,
	        boolean shadow) {
		_colorRed = colorRed;
		_colorGreen = colorGreen;
		_colorBlue = colorBlue;
		_colorAlpha = colorAlpha;
		_distanceFromText = distanceFromText;
		_width = width;
		_style = style;
		_shadow = shadow;
	}

	/**
	 * Anything that is not a FontBorderInfo, including null, is unequal. The double fields are
	 * compared with ==, so NaN never equals itself, while 0.0 and -0.0 count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FontBorderInfo)) {
			return false;
		}
		FontBorderInfo info = (FontBorderInfo) o;
		return (getColorRed() == info.getColorRed())
		        && (getColorGreen() == info.getColorGreen())
		        && (getColorBlue() == info.getColorBlue())
		        && (getColorAlpha() == info.getColorAlpha())
		        && (getDistanceFromText() == info
		                .getDistanceFromText())
		        && (getWidth() == info.getWidth())
		        && (getStyle() == info.getStyle())
		        && (isShadow() == info.isShadow());
	}

	protected int getColorAlpha() {
		return _colorAlpha;
	}

	protected int getColorBlue() {
		return _colorBlue;
	}

	protected int getColorGreen() {
		return _colorGreen;
	}

	protected int getColorRed() {
		return _colorRed;
	}

	protected double getDistanceFromText() {
		return _distanceFromText;
	}

	protected int getStyle() {
		return _style;
	}

	protected double getWidth() {
		return _width;
	}

	protected boolean isShadow() {
		return _shadow;
	}

	/**
	 * The channels go into java.awt.Color in red, green, blue, alpha order; a channel outside 0 to
	 * 255 makes that constructor throw IllegalArgumentException before any property is set on the
	 * border.
	 */
	public void setFontBorderProperties(Border documentBuilderFontBorder) {
		documentBuilderFontBorder.setColor(new Color(getColorRed(),
		        getColorGreen(), getColorBlue(), getColorAlpha()));

		documentBuilderFontBorder.setDistanceFromText(getDistanceFromText());

		documentBuilderFontBorder.setLineStyle(getStyle());

		documentBuilderFontBorder.setLineWidth(getWidth());

		documentBuilderFontBorder.setShadow(isShadow());
	}

}
