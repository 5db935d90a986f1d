/*
 * Tracks a PowerPoint portion's font formatting in both directions, from portion to placeables and
 * from placeables back to portion. The create* methods read a portion's effective format, build
 * FontFormatInfo or StyleFontInfo from it and pass that to the content builder helper; spacing
 * changes are detected against a spacing stack. The collect* methods consume placeables in
 * document order and update shared state: a font format stack, a spacing stack, one running
 * StyleFontInfo and an escapement offset. The apply* methods then write that current state onto
 * the next portion's format. createDefaultFontFormatInfo seeds the bottom entry of both stacks for
 * a paragraph.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.Collections.Generic.IGenericEnumerator;
import com.aspose.slides.FontData;
import com.aspose.slides.IColorFormat;
import com.aspose.slides.IFillFormat;
import com.aspose.slides.IFillFormatEffectiveData;
import com.aspose.slides.IFontData;
import com.aspose.slides.IParagraph;
import com.aspose.slides.IPortion;
import com.aspose.slides.IPortionFormat;
import com.aspose.slides.IPortionFormatEffectiveData;

import java.awt.Color;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.msoffice.common.FontUtils;
import org.brarimex.filters3.msoffice.common.PresentationEscapementPlaceable;
import org.brarimex.filters3.msoffice.common.StyleFontInfo;
import org.brarimex.filters3.msoffice.common.XliffUtils;
import org.brarimex.filters3.msoffice.powerpoint.placeables.CharacterSpacingPlaceable;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.FontFormatPlaceable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.StylePlaceable;

public class PortionFontFormattingHelper {

    /**
     * Escapement written to every portion by applyFontStyles; escapement placeables and the
     * x-sub/x-sup style placeables both set it, and 0 means baseline.
     */
    private float _currentOffset;
    private Locale _sourceLocale;
    private Locale _targetLocale;
    /**
     * The top entry is the font format in force; createDefaultFontFormatInfo pushes a paragraph
     * default at the bottom and font format placeables push and pop above it.
     */
    private Stack<FontFormatInfo> _fontFormatInfos;
    /**
     * One instance for the helper's lifetime; style placeables switch single flags on and off, and
     * reset does not clear them.
     */
    private StyleFontInfo _styleFontInfo;
    /**
     * The bottom entry is the paragraph's base spacing; createCharacterSpacingPlaceable keeps at
     * most one changed value above it.
     */
    private Stack<Float> _characterSpacingStack;

    /**
     * With no target locale, checkFontMapping passes null as the target to the FontUtils mapping
     * lookups.
     */
    PortionFontFormattingHelper(Locale sourceLocale) {
        this(sourceLocale, null);
    }

    PortionFontFormattingHelper(Locale sourceLocale, Locale targetLocale) {
        _currentOffset = 0;
        _sourceLocale = sourceLocale;
        _targetLocale = targetLocale;
        _fontFormatInfos = new Stack<>();
        _styleFontInfo = new StyleFontInfo();
        _characterSpacingStack = new Stack<>();
    }

    /**
     * Builds the font format record stored in font format placeables from size, fill colour,
     * highlight colour and the font name that fits the locale.
     */
    private PowerPointFontFormatInfo createFontFormatInfo(IPortionFormatEffectiveData portionFormatEffectiveData,
            Locale sourceLocale) {

        PowerPointFontFormatInfo fontFormatInfo = new PowerPointFontFormatInfo();

        fontFormatInfo.setFontSize(portionFormatEffectiveData.getFontHeight());

        IFillFormatEffectiveData fillFormatEffectiveData = portionFormatEffectiveData.getFillFormat();

        Color color = null;
        // fill type 1 is a solid fill
        if (fillFormatEffectiveData.getFillType() == 1) {
            color = fillFormatEffectiveData.getSolidFillColor();
            fontFormatInfo.setFillTypeSolid(true);

        } else {
            // Any fill other than solid records opaque black and leaves the solid flag unset, so
            // the colour fields are always filled.
            color = new Color(0, 0, 0, 255);
        }

        fontFormatInfo.setFontRed(color.getRed());
        fontFormatInfo.setFontGreen(color.getGreen());
        fontFormatInfo.setFontBlue(color.getBlue());
        fontFormatInfo.setFontAlpha(color.getAlpha());

        color = portionFormatEffectiveData.getHighlightColor();

        fontFormatInfo.setHighlightRed(color.getRed());
        fontFormatInfo.setHighlightGreen(color.getGreen());
        fontFormatInfo.setHighlightBlue(color.getBlue());
        fontFormatInfo.setHighlightAlpha(color.getAlpha());

        String fontName = getFontName(portionFormatEffectiveData, sourceLocale);
        // The font name goes into XLIFF content, so characters invalid there are removed first.
        fontFormatInfo.setFontName(XliffUtils.removeInvalidCharacters(fontName));

        return fontFormatInfo;
    }

    /**
     * Each switch sets at most one flag, so the result never marks both single and double
     * strikethrough or both cap types; underline is not read here.
     */
    private StyleFontInfo createStyleFontInfo(IPortionFormatEffectiveData portionFormatEffectiveData) {
        StyleFontInfo styleFontInfo = new StyleFontInfo();

        styleFontInfo.setItalic(portionFormatEffectiveData.getFontItalic());
        styleFontInfo.setBold(portionFormatEffectiveData.getFontBold());
        // The cast drops any fractional part, so an escapement of 30.7 is stored as 30.
        styleFontInfo.setEscapement((short) portionFormatEffectiveData.getEscapement());

        // 1 = single strikethrough, 2 = double strikethrough
        switch (portionFormatEffectiveData.getStrikethroughType()) {
            case 1: {
                styleFontInfo.setStrikeThrough(true);
                break;
            }

            case 2: {
                styleFontInfo.setDoubleStrikeThrough(true);
                break;
            }

            default: {
            }
        }

        // 1 = small caps, 2 = all caps
        switch (portionFormatEffectiveData.getTextCapType()) {
            case 1: {
                styleFontInfo.setSmallCaps(true);
                break;
            }

            case 2: {
                styleFontInfo.setAllCaps(true);
                break;
            }

            default: {
            }
        }

        return styleFontInfo;
    }

    private Stack<Float> getCharacterSpacingStack() {
        return this._characterSpacingStack;
    }

    private float getCurrentOffset() {
        return _currentOffset;
    }

    private Stack<FontFormatInfo> getFontFormatInfos() {
        return this._fontFormatInfos;
    }

    /**
     * Chooses the font slot that matches the locale's script group, for example the East Asian
     * font for a Far East locale. If that slot is null, or the locale is in none of the three
     * groups, it falls back to the Latin font.
     */
    private String getFontName(IPortionFormatEffectiveData portionFormatEffectiveData, Locale sourceLocale) {
        if (sourceLocale.isWesternLocale()) {
            if (portionFormatEffectiveData.getLatinFont() != null) {
                return portionFormatEffectiveData.getLatinFont().getFontName();
            }
        } else if (sourceLocale.isFarEast()) {
            if (portionFormatEffectiveData.getEastAsianFont() != null) {
                return portionFormatEffectiveData.getEastAsianFont().getFontName();
            }
        } else if (sourceLocale.isRTL()) {
            if (portionFormatEffectiveData.getComplexScriptFont() != null) {
                return portionFormatEffectiveData.getComplexScriptFont().getFontName();
            }
        }
        return portionFormatEffectiveData.getLatinFont().getFontName();
    }

    private Locale getSourceLocale() {
        return this._sourceLocale;
    }

    private StyleFontInfo getStyleFontInfo() {
        return this._styleFontInfo;
    }

    private Locale getTargetLocale() {
        return this._targetLocale;
    }

    /**
     * The mapped font is looked up only once, because a flag in FontUtils is kept across calls.
     * After that, every call reuses the stored name, and it replaces the placeable's font only
     * when a mapping applies and the name is not blank.
     */
    private void checkFontMapping(IPortionFormat portionFormat, String defaultFontName, PortionAligner aligner) {
        if (!FontUtils.isFontNameCheckedByMapping()) {
            Locale sourceLocale = getSourceLocale();
            Locale targetLocale = getTargetLocale();
            if (aligner.isDefaultFontMappingApplied()) {
                FontUtils.setFontName(FontUtils.getFontFromDefaultFontsMap(sourceLocale, targetLocale));
            } else if (aligner.isCustomFontMappingApplied()) {
                FontUtils.setFontName(FontUtils.getFontFromCustomFontsMap(sourceLocale, targetLocale));
            }
            // The flag is set even when no mapping applies, so the lookup is not repeated for
            // later portions.
            FontUtils.setFontNameCheckedByMapping(true);
        }

        String fontName = defaultFontName;
        if ((aligner.isCustomFontMappingApplied() || aligner.isDefaultFontMappingApplied())
                && StringUtils.isNotBlank(FontUtils.getFontName())) {
            fontName = FontUtils.getFontName();
        }

        // The same font goes into all three script slots, so text in any script in the portion
        // uses it.
        IFontData font = new FontData(fontName);

        portionFormat.setComplexScriptFont(font);
        portionFormat.setEastAsianFont(font);
        portionFormat.setLatinFont(font);
    }

    private void setCurrentOffset(float currentOffset) {
        _currentOffset = currentOffset;
    }

    /**
     * An empty stack leaves the portion's existing spacing unchanged.
     */
    void applyCharacterSpacing(IPortionFormat portionFormat) {
        Stack<Float> stack = getCharacterSpacingStack();
        if (!stack.isEmpty()) {
            portionFormat.setSpacing(stack.peek());
        }
    }

    /**
     * Writes the top font format onto the portion; with no entry (null) the portion is left as it
     * is. The fill is always made solid, and a source fill that was not solid arrives here as the
     * black recorded for it.
     */
    void applyFontFormat(IPortionFormat portionFormat, PortionAligner portionAligner) {
        FontFormatInfo fontFormatInfo = getFontFormatInfo();
        if (fontFormatInfo != null) {

            double fontHeight = fontFormatInfo.getFontSize();
            portionFormat.setFontHeight((float) fontHeight);

            Color fontColor = new Color(fontFormatInfo.getFontRed(), fontFormatInfo.getFontGreen(),
                    fontFormatInfo.getFontBlue(), fontFormatInfo.getFontAlpha());

            IFillFormat fillFormat = portionFormat.getFillFormat();
            // solid fill
            fillFormat.setFillType((byte) 1);

            IColorFormat solidFillColor = fillFormat.getSolidFillColor();
            solidFillColor.setColorType(0);
            solidFillColor.setColor(fontColor);

            Color highlightColor = new Color(fontFormatInfo.getHighlightRed(), fontFormatInfo.getHighlightGreen(),
                    fontFormatInfo.getHighlightBlue(), fontFormatInfo.getHighlightAlpha());

            // The highlight colour is set from the stored RGBA values whatever the source
            // highlight was.
            portionFormat.getHighlightColor().setColor(highlightColor);

            checkFontMapping(portionFormat, fontFormatInfo.getFontName(), portionAligner);
        }
    }

    /**
     * Cap and strikethrough types are always written, including the none values, so formatting
     * left over from the portion is overwritten. All caps wins over small caps, and single
     * strikethrough wins over double when both flags are set.
     */
    void applyFontStyles(IPortionFormat portionFormat) {
        StyleFontInfo currentStyleFontInfo = getStyleFontInfo();

        portionFormat.setFontBold(currentStyleFontInfo.isBold() ? (byte) 1 : (byte) 0);
        portionFormat.setFontItalic(currentStyleFontInfo.isItalic() ? (byte) 1 : (byte) 0);

        if (currentStyleFontInfo.isUnderline()) {
            // Underline is written only when the flag is set; otherwise the portion's own
            // underline settings stay as they are.
            portionFormat.setHardUnderlineFill((byte) 1);
            // single underline
            portionFormat.setFontUnderline((byte) 2);

            IFillFormat underlineFillFormat = portionFormat.getUnderlineFillFormat();
            underlineFillFormat.setFillType((byte) 1);
            // The underline gets its own solid black fill so it does not depend on the text fill.
            underlineFillFormat.getSolidFillColor().setColor(java.awt.Color.BLACK);
        }

        // text cap type: 0 = none, 1 = small caps, 2 = all caps
        if (currentStyleFontInfo.isAllCaps()) {
            portionFormat.setTextCapType((byte) 2);
        } else if (currentStyleFontInfo.isSmallCaps()) {
            portionFormat.setTextCapType((byte) 1);
        } else {
            portionFormat.setTextCapType((byte) 0);
        }

        // strikethrough type: 0 = none, 1 = single, 2 = double
        if (currentStyleFontInfo.isStrikeThrough()) {
            portionFormat.setStrikethroughType((byte) 1);
        } else if (currentStyleFontInfo.isDoubleStrikeThrough()) {
            portionFormat.setStrikethroughType((byte) 2);
        } else {
            portionFormat.setStrikethroughType((byte) 0);
        }

        portionFormat.setEscapement(getCurrentOffset());
    }

    /**
     * OPEN pushes and CLOSE pops, so spacing placeables must arrive balanced; after a CLOSE, the
     * value below is in force again.
     */
    void collectCharacterSpacingPlaceableInfo(CharacterSpacingPlaceable characterSpacingPlaceable) {

        switch (characterSpacingPlaceable.getClosingType()) {
            case OPEN:
                getCharacterSpacingStack().push(characterSpacingPlaceable.getCharacterSpacing());
                break;

            case CLOSE:
                getCharacterSpacingStack().pop();
                break;

            default:
                break;
        }
    }

    /**
     * The offset is a single value, not a stack: any CLOSE returns to 0 even if another escapement
     * was open before.
     */
    void collectEscapementPlaceableInfo(PresentationEscapementPlaceable escapementPlaceable) {

        switch (escapementPlaceable.getClosingType()) {
            case OPEN:
                setCurrentOffset(escapementPlaceable.getOffset());
                break;

            case CLOSE:
                setCurrentOffset(0.0F);
                break;

            default:
                break;
        }
    }

    /**
     * The font format from an OPEN placeable stays current until its matching CLOSE pops it.
     */
    void collectFontFormatPlaceableInfo(FontFormatPlaceable fontFormatPlaceable) {

        switch (fontFormatPlaceable.getClosingType()) {
            case OPEN:
                getFontFormatInfos().push(fontFormatPlaceable.getFontFormatInfo());
                break;

            case CLOSE:
                getFontFormatInfos().pop();
                break;

            default:
                break;
        }
    }

    /**
     * An OPEN placeable turns its flag on and a CLOSE turns it off; unknown types are ignored.
     * x-sub and x-sup share the escapement offset, so the last one processed wins: OPEN x-sup
     * gives 30, and the matching CLOSE gives 0.
     */
    void collectStylePlaceableInfo(StylePlaceable placeable) {
        String placeableType = placeable.getType().getType();
        StyleFontInfo styleFontInfo = getStyleFontInfo();

        boolean value = (placeable.getClosingType() == PlaceableClosingType.OPEN);

        switch (placeableType) {
            case "bold":
                styleFontInfo.setBold(value);
                break;

            case "italic":
                styleFontInfo.setItalic(value);
                break;

            case "x-all-caps":
                styleFontInfo.setAllCaps(value);
                break;

            case "x-small-caps":
                styleFontInfo.setSmallCaps(value);
                break;

            case "x-strike-through":
                styleFontInfo.setStrikeThrough(value);
                break;

            case "x-double-strike":
                styleFontInfo.setDoubleStrikeThrough(value);
                break;

            case "underlined":
                styleFontInfo.setUnderline(value);
                break;

            case "x-sub":
                setCurrentOffset(value ? -25f : 0.0F);
                break;

            case "x-sup":
                setCurrentOffset(value ? 30f : 0.0F);
                break;

            default:
                break;
        }
    }

    /**
     * Emits spacing placeables when a portion's spacing differs from the top of the stack.
     * Example: stack [0] and the portion has 2, so an open is emitted and the stack becomes [0,2].
     * If the next portion has 0, a close is emitted, the stack pops to [0] and nothing more is
     * needed. If the next portion has 3 instead, close, pop, then open and push give [0,3]. An
     * empty stack is only seeded.
     */
    void createCharacterSpacingPlaceable(PowerPointTranslatableContentBuilderHelper contentBuilderHelper,
            IPortionFormatEffectiveData portionFormatEffectiveData) {

        float characterSpacing = portionFormatEffectiveData.getSpacing();

        Stack<Float> stack = getCharacterSpacingStack();
        if (!stack.isEmpty()) {
            // Compares the boxed float exactly, so even tiny differences in spacing count as a
            // change.
            if (!stack.peek().equals(characterSpacing)) {
                if (stack.size() == 1) {
                    contentBuilderHelper.handleCharacterSpacingPlaceable(characterSpacing, true);
                    stack.push(characterSpacing);
                } else if (stack.size() == 2) {
                    // The close call carries the new spacing value, not the value being closed.
                    contentBuilderHelper.handleCharacterSpacingPlaceable(characterSpacing, false);
                    stack.pop();
                    if (!stack.peek().equals(characterSpacing)) {
                        contentBuilderHelper.handleCharacterSpacingPlaceable(characterSpacing, true);
                        stack.push(characterSpacing);
                    }
                }
            }
        } else {
            stack.push(characterSpacing);
        }
    }

    /**
     * Uses the first portion with non-empty text and no symbols. If no portion qualifies, the loop
     * ends on the last portion and that one is used. The result becomes the bottom entry of both
     * the font format stack and the spacing stack.
     */
    void createDefaultFontFormatInfo(IParagraph paragraph) {
        IGenericEnumerator<IPortion> enumerator = paragraph.getPortions().iterator();
        IPortion portion = null;
        while (enumerator.hasNext()) {
            portion = enumerator.next();
            if (StringUtils.isNotEmpty(portion.getText()) && !PortionSymbolsHelper.containsSymbols(portion)) {
                break;
            }
        }

        IPortionFormatEffectiveData effectiveFormat = portion.getPortionFormat().getEffective();
        getFontFormatInfos().push(createFontFormatInfo(effectiveFormat, getSourceLocale()));
        getCharacterSpacingStack().push(effectiveFormat.getSpacing());
    }

    void createFontFormatPlaceable(PowerPointTranslatableContentBuilderHelper contentBuilderHelper,
            IPortionFormatEffectiveData portionFormatEffectiveData) {

        // The content builder helper decides what placeable, if any, comes from this format.
        FontFormatInfo fontFormatInfo = createFontFormatInfo(portionFormatEffectiveData, getSourceLocale());
        contentBuilderHelper.handleFontFormatPlaceables(fontFormatInfo);

    }

    void createFontStylePlaceable(PowerPointTranslatableContentBuilderHelper contentBuilderHelper,
            IPortionFormatEffectiveData portionFormatEffectiveData) {

        StyleFontInfo styleFontInfo = createStyleFontInfo(portionFormatEffectiveData);
        contentBuilderHelper.handleStylePlaceables(styleFontInfo);

    }

    /**
     * Returns null rather than throwing when no font format is known yet.
     */
    FontFormatInfo getFontFormatInfo() {
        return getFontFormatInfos().isEmpty() ? null : getFontFormatInfos().peek();
    }

    /**
     * Only the spacing stack is cleared; font formats, style flags and the offset carry over.
     */
    void reset() {
        getCharacterSpacingStack().clear();
    }
}
