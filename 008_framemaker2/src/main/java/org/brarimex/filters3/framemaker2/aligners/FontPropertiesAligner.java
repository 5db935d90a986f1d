/*
 * Reconstructs a Font from placeables met while aligning translated text. Two Font objects are
 * kept: the aligned font, which handleFontPropertiesPlaceable replaces with a fresh copy of a
 * placeable's recorded properties, and a styles font whose weight, angle, position, underlining
 * and strike are switched as style and underline placeables open and close. applyStylesToFont
 * copies those five fields onto the aligned font. It has to run after the last font replacement,
 * because a replacement does not take those fields from the placeable's info.
 */
package org.brarimex.filters3.framemaker2.aligners;

import org.brarimex.filters3.framemaker2.elements.Font;
import org.brarimex.filters3.framemaker2.placeables.FontPropertiesInfo;
import org.brarimex.filters3.framemaker2.placeables.FontPropertiesPlaceable;
import org.brarimex.filters3.framemaker2.placeables.UnderlinePlaceable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.StylePlaceable;

public class FontPropertiesAligner {

	private Font _alignedFont;
	/**
	 * Starts with regular weight and angle, normal position, no underlining and no strike; reset
	 * does not touch it, so styles opened before a reset stay in effect afterwards.
	 */
	private Font _alignedStyles = createDefaultStyles();

	public FontPropertiesAligner() 
	{
		// Gives getAlignedFont a non-null Font before any placeable arrives.
		resetAlignedFont();
	}

	public void applyStylesToFont()
	{
		Font alignedStyles = getAlignedStyles();
		Font alignedFont = getAlignedFont();

		// Null only after setAlignedFont(null); in that case the styles are not applied.
		if (alignedFont != null) {
			alignedFont.setAngle(alignedStyles.getAngle());
			alignedFont.setWeight(alignedStyles.getWeight());
			alignedFont.setPosition(alignedStyles.getPosition());
			alignedFont.setUnderlining(alignedStyles.getUnderlining());
			alignedFont.setStrike(alignedStyles.getStrike());
		}
	}

	public Font getAlignedFont() 
	{
		return _alignedFont;
	}

	public void handleFontPropertiesPlaceable(FontPropertiesPlaceable fontPropertiesPlaceable) 
	{
		final FontPropertiesInfo fontPropertiesInfo = fontPropertiesPlaceable.getFontPropertiesInfo();

		// A placeable without info leaves the current aligned font unchanged.
		if (fontPropertiesInfo != null) {
			// Angle, weight, position, underlining and strike are not copied here; they come from
			// the styles font when applyStylesToFont runs.
			Font font = new Font();
			font.setTag(fontPropertiesInfo.getTag());
			font.setFamily(fontPropertiesInfo.getFamily());
			font.setVar(fontPropertiesInfo.getVar());
			font.setPostScriptName(fontPropertiesInfo.getPostScriptName());
			font.setPlatformName(fontPropertiesInfo.getPlatformName());
			font.setLanguage(fontPropertiesInfo.getLanguage());
			font.setEncoding(fontPropertiesInfo.getEncoding());
			font.setSize(fontPropertiesInfo.getSize());
			font.setColor(fontPropertiesInfo.getColor());
			font.setSeparation(fontPropertiesInfo.getSeparation());
			font.setStretch(fontPropertiesInfo.getStretch());
			font.setBackgroundColor(fontPropertiesInfo.getBackgroundColor());
			font.setOverline(fontPropertiesInfo.getOverline());
			font.setChangeBar(fontPropertiesInfo.getChangeBar());
			font.setOutline(fontPropertiesInfo.getOutline());
			font.setShadow(fontPropertiesInfo.getShadow());
			font.setPairKern(fontPropertiesInfo.getPairKern());
			font.setCase(fontPropertiesInfo.getCase());
			font.setDX(fontPropertiesInfo.getdX());
			font.setDY(fontPropertiesInfo.getdY());
			font.setDW(fontPropertiesInfo.getdW());
			font.setTsume(fontPropertiesInfo.getTsume());
			font.setLocked(fontPropertiesInfo.getLocked());

			setAlignedFont(font);
		}
	}	
	
	public void handleStylePlaceable(StylePlaceable stylePlaceable) 
	{
		// Any closing type other than OPEN counts as a close and restores that property's default
		// value.
		boolean isOpenPlaceable= (stylePlaceable.getClosingType() == PlaceableClosingType.OPEN) ? true : false;					
		Font alignedStyles = getAlignedStyles();
		
		// Example: an opening bold placeable sets weight to `Bold' and its closing pair sets
		// `Regular'. Closing either x-sup or x-sub resets position to FNormal, so a subscript
		// nested in a superscript does not restore the outer superscript when it closes. Unlisted
		// types leave the styles unchanged.
		switch (stylePlaceable.getType().getType()) {				
			case "bold":
				alignedStyles.setWeight(isOpenPlaceable ? "`Bold'" : "`Regular'");
				break;
			case "italic":
				alignedStyles.setAngle(isOpenPlaceable ? "`Italic'" : "`Regular'");
				break;
			case "x-sup":
				alignedStyles.setPosition(isOpenPlaceable ? "FSuperscript" : "FNormal");
				break;
			case "x-sub":
				alignedStyles.setPosition(isOpenPlaceable ? "FSubscript" : "FNormal");
				break;
			case "x-strike-through":
				alignedStyles.setStrike(isOpenPlaceable ? "Yes" : "No");
				break;
		}
	}

	public void handleUnderlinePlaceable(UnderlinePlaceable UnderlinePlaceable) 
	{
		Font alignedStyles = getAlignedStyles();
		// An opening placeable supplies its own underline type; any close returns to
		// FNoUnderlining.
		alignedStyles.setUnderlining(UnderlinePlaceable.getClosingType() == PlaceableClosingType.OPEN? 
			UnderlinePlaceable.getUnderlineType() : "FNoUnderlining");
	}

	/**
	 * Only the aligned font is replaced with an empty Font; the styles font keeps its current
	 * values.
	 */
	public void reset() 
	{
		resetAlignedFont();
	}

    public void setAlignedFont(Font font) 
    {
        _alignedFont = font;
	}
	
	private Font createDefaultStyles()
	{
		Font defaultStyles = new Font();
		defaultStyles.setWeight("`Regular'");
		defaultStyles.setAngle("`Regular'");
		defaultStyles.setPosition("FNormal");
		defaultStyles.setUnderlining("FNoUnderlining");
		defaultStyles.setStrike("No");
		return defaultStyles;
	}

	private Font getAlignedStyles() 
    {
        return _alignedStyles;
	}
	
	private void resetAlignedFont()
	{
		_alignedFont = new Font();
	}
}
