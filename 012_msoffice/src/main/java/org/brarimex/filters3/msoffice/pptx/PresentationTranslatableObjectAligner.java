/*
 * Turns a sequence of translated text holders back into formatted portions of one slide paragraph.
 * align is called once per holder in order. Formatting placeables open or close state kept in
 * fields: style flags, a font-format stack, underline, link, shadow, reflection and escapement
 * offset. Text goes to writeText, which adds line-break portions itself and hands other text to
 * PresentationLanguageHelper. That helper calls back into getLastPortion, formatPortion,
 * writePortionText and resetLastPortion, so each portion takes the state active when its text
 * arrives, and placeables must come before the text they format.
 */
package org.brarimex.filters3.msoffice.pptx;

import com.aspose.words.ControlChar;

import java.awt.Color;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.msoffice.common.FontUtils;
import org.brarimex.filters3.msoffice.common.PresentationEscapementPlaceable;
import org.brarimex.filters3.msoffice.common.StyleFontInfo;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.FontFormatPlaceable;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.StylePlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.openxml3.presentation.Link;
import org.brarimex.openxml3.presentation.Paragraph;
import org.brarimex.openxml3.presentation.Portion;
import org.brarimex.openxml3.presentation.Reflection;
import org.brarimex.openxml3.presentation.Shadow;
import org.brarimex.openxml3.presentation.Underline;

public class PresentationTranslatableObjectAligner {

    /**
     * Pending portion that the next written text fills; it is created up front and replaced after
     * each write, so later text never changes a portion already in the paragraph.
     */
    private Portion _lastPortion;
    private Paragraph _paragraph;
    private Underline _currentUnderline;
    /**
     * Escapement offset from the latest open escapement placeable; 0 means none and is not applied
     * to portions.
     */
    private short _currentOffset = 0;
    private Link _currentLink;
    private Shadow _currentShadow;
    private Reflection _currentReflection;
    private StyleFontInfo _styleFontInfo;
    /**
     * Open font formats, innermost on top; only the top entry supplies size, colour and font name.
     */
    private Stack<FontFormatInfo> _fontFormatInfos;
    /**
     * Carries the direction context between text writes: the helper reads it at the start of each
     * call, changes it per portion and restores it before returning.
     */
    private boolean _bidi; // used for writeText method.
    private Locale _sourceLocale;
    private Locale _targetLocale;

    /**
     * The direction context starts as RTL exactly when a target locale is given and reports itself
     * RTL; a null target starts as LTR.
     */
    public PresentationTranslatableObjectAligner(Paragraph paragraph, Locale sourceLocale, Locale targetLocale) {
        _paragraph = paragraph;
        _lastPortion = new Portion(paragraph.getSlide(), Portion.PortionType.PORTION);
        _styleFontInfo = new StyleFontInfo();
        _sourceLocale = sourceLocale;
        _targetLocale = targetLocale;
        _fontFormatInfos = new Stack<FontFormatInfo>();
        setBidi(targetLocale == null ? false : targetLocale.isRTL());

    }

    /**
     * Dispatches one holder. A typed placeable of a kind not listed here is dropped with no output
     * or state change, and among typed placeables only breaks produce text directly.
     */
    public void align(TextHolder textHolder) {
        if (textHolder instanceof TypedPlaceable) {
            TypedPlaceable bptPlaceable = (TypedPlaceable) textHolder;
            if (bptPlaceable instanceof StylePlaceable) {
                handleStylePlaceable((StylePlaceable) bptPlaceable);
            }
            else if (bptPlaceable instanceof BreakPlaceable) {
                writeText(getBreakPlaceableText((BreakPlaceable) bptPlaceable));
            }
            else if (bptPlaceable instanceof FontFormatPlaceable) {
                handleFontFormatPlaceable((FontFormatPlaceable) bptPlaceable);
            }
            else if (bptPlaceable instanceof PresentationEscapementPlaceable) {
                handleEscapementPlaceable((PresentationEscapementPlaceable) bptPlaceable);
            }
            else if (bptPlaceable instanceof PptxLinkPlaceable) {
                handlePptxLinkPlaceable((PptxLinkPlaceable) bptPlaceable);
            }
            else if (bptPlaceable instanceof PptxUnderlinePlaceable) {
                handleUnderlinePlaceable((PptxUnderlinePlaceable) bptPlaceable);
            }
            else if (bptPlaceable instanceof PptxShadowPlaceable) {
                handlePptxShadowPlaceable((PptxShadowPlaceable) bptPlaceable);
            }
            else if (bptPlaceable instanceof PptxReflectionPlaceable) {
                handlePptxReflectionPlaceable((PptxReflectionPlaceable) bptPlaceable);
            }
        }
        else {
            // Any holder that is not a typed placeable is written as text with the formatting
            // state active at this point.
            writeText(textHolder.getText());
        }
    }

    /**
     * Break portions take only the font height from the top font format; an empty stack, or a size
     * that truncates to 0 or less, leaves the portion's height untouched.
     */
    private void formatBreakPortion(Portion portion) {
        FontFormatInfo fontFormatInfo = getFontFormatInfo();
        if (fontFormatInfo != null) {
            int textSize = (int) fontFormatInfo.getFontSize();
            if (textSize > 0) {
                portion.setFontHeight(textSize);
            }
        }
    }

    /**
     * Maps the placeable's type name to a control character. An unknown type yields an empty
     * string, which writeText passes to the helper, where it writes no portion.
     */
    private String getBreakPlaceableText(BreakPlaceable placeable) {
        String type = placeable.getType().getType();
        if (type.equals("lb")) {
            return ControlChar.LINE_BREAK;
        }
        else if (type.equals("pb")) {
            return ControlChar.PAGE_BREAK;
        }
        else if (type.equals("x-tab")) {
            return ControlChar.TAB;
        }
        else if (type.equals("x-linefeed")) {
            return ControlChar.LINE_FEED;
        }
        else if (type.equals("x-non-breaking-space")) {
            return ControlChar.NON_BREAKING_SPACE;
        }

        return "";
    }

    private Link getCurrentLink() {
        return _currentLink;
    }

    private short getCurrentOffset() {
        return _currentOffset;
    }

    private Reflection getCurrentReflection() {
        return _currentReflection;
    }

    private Shadow getCurrentShadow() {
        return _currentShadow;
    }

    private Underline getCurrentUnderline() {
        return _currentUnderline;
    }

    /**
     * Returns null rather than throwing when no font format is open, so callers check before use.
     */
    private FontFormatInfo getFontFormatInfo() {
        if (getFontFormatInfos().isEmpty()) {
            return null;
        }
        return getFontFormatInfos().peek();
    }

    private Stack<FontFormatInfo> getFontFormatInfos() {
        return _fontFormatInfos;
    }

    private StyleFontInfo getStyleFontInfo() {
        return _styleFontInfo;
    }

    /**
     * One offset is held, not a stack: OPEN replaces it, CLOSE sets it back to 0, and other
     * closing types leave it as is.
     */
    private void handleEscapementPlaceable(PresentationEscapementPlaceable escapementPlaceable) {
        switch (escapementPlaceable.getClosingType()) {
            case OPEN:
                setCurrentOffset(escapementPlaceable.getOffset());
                break;
            case CLOSE:
                setCurrentOffset((short) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the font name with a default font looked up for the source and target locale pair;
     * a blank lookup result falls back to defaultName.
     */
    private void handleFarEastLanguage(Portion portion, String defaultName) {
        Locale targetLocale = getTargetLocale();
        Locale sourceLocale = getSourceLocale();
        String fontName = FontUtils.getFontFromDefaultFontsMap(sourceLocale, targetLocale);
        if (StringUtils.isBlank(fontName)) {
            portion.setFontName(defaultName);
        }
        else {
            portion.setFontName(fontName);
        }
    }

    /**
     * OPEN and CLOSE must pair up: CLOSE pops the top entry, and a CLOSE on an empty stack throws
     * EmptyStackException from java.util.Stack.
     */
    private void handleFontFormatPlaceable(FontFormatPlaceable fontFormatPlaceable) {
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
     * Null link info gives a null link, so an OPEN without info clears the current link just as
     * CLOSE does.
     */
    private void handlePptxLinkPlaceable(PptxLinkPlaceable linkPlaceable) {
        PptxLinkInfo linkInfo = linkPlaceable.getLinkInfo();
        Link link = null;
        if (linkInfo != null) {
            link = new Link();
            link.setAction(linkInfo.getAction());
            link.setTarget(linkInfo.getTarget());
            link.setTargetMode(linkInfo.getTargetMode());
            link.setTooltip(linkInfo.getToolTip());
        }

        switch (linkPlaceable.getClosingType()) {
            case OPEN:
                setCurrentLink(link);
                break;
            case CLOSE:
                setCurrentLink(null);
                break;
            // A standalone link writes its display text at once with the link active and then
            // clears it, so it needs non-null link info; any link opened earlier is cleared too.
            case STANDALONE:
                setCurrentLink(link);
                writeText(linkInfo.getDisplayText());
                setCurrentLink(null);
                break;
            default:
                // Closing types other than OPEN, CLOSE and STANDALONE are rejected here, while the
                // other handlers ignore them.
                throw new UnsupportedOperationException();
        }
    }

    /**
     * The closing type is not consulted: present info sets the reflection for following text, and
     * null info clears it.
     */
    private void handlePptxReflectionPlaceable(PptxReflectionPlaceable reflectionPlaceable) {
        PptxReflectionInfo reflectionInfo = reflectionPlaceable.getReflectionInfo();

        if (reflectionInfo != null) {
            Reflection reflection = new Reflection();
            reflection.setXmlString(reflectionInfo.getXmlString());
            setCurrentReflection(reflection);
        }
        else {
            setCurrentReflection(null);
        }
    }

    /**
     * As with reflection, the closing type is ignored; the shadow info is copied field by field
     * onto a new Shadow, and null info clears the current shadow.
     */
    private void handlePptxShadowPlaceable(PptxShadowPlaceable shadowPlaceable) {
        PptxShadowInfo shadowInfo = shadowPlaceable.getShadowInfo();
        Shadow shadow;
        if (shadowInfo != null) {
            shadow = new Shadow();
            shadow.setDist(shadowInfo.getDist());
            shadow.setDir(shadowInfo.getDir());
            shadow.setRotWithShape(shadowInfo.getRotWithShape());
            shadow.setAlgn(shadowInfo.getAlgn());
            shadow.setSrgbClr(shadowInfo.getSrgbClr());
            shadow.setAlpha(shadowInfo.getAlpha());
            shadow.setBlurRad(shadowInfo.getBlurRad());
            shadow.setSchemeClr(shadowInfo.getSchemeClr());
            shadow.setPrstClr(shadowInfo.getPrstClr());
            setCurrentShadow(shadow);
        }
        else {
            setCurrentShadow(null);
        }
    }

    /**
     * Style flags are plain booleans, not counts, so the first CLOSE undoes nested opens of the
     * same style; unknown style types change nothing.
     */
    private void handleStylePlaceable(StylePlaceable placeable) {
        String type = placeable.getType().getType();
        StyleFontInfo styleFontInfo = getStyleFontInfo();

        switch (placeable.getClosingType()) {
            case OPEN:
                if (type.equals("bold")) {
                    styleFontInfo.setBold(true);
                }
                else if (type.equals("italic")) {
                    styleFontInfo.setItalic(true);
                }
                else if (type.equals("x-double-strike")) {
                    styleFontInfo.setDoubleStrikeThrough(true);
                }
                else if (type.equals("x-strike-through")) {
                    styleFontInfo.setStrikeThrough(true);
                }
                else if (type.equals("x-all-caps")) {
                    styleFontInfo.setAllCaps(true);
                }
                else if (type.equals("x-small-caps")) {
                    styleFontInfo.setSmallCaps(true);
                }
                break;
            case CLOSE:
                if (type.equals("bold")) {
                    styleFontInfo.setBold(false);
                }
                else if (type.equals("italic")) {
                    styleFontInfo.setItalic(false);
                }
                else if (type.equals("x-double-strike")) {
                    styleFontInfo.setDoubleStrikeThrough(false);
                }
                else if (type.equals("x-strike-through")) {
                    styleFontInfo.setStrikeThrough(false);
                }
                else if (type.equals("x-all-caps")) {
                    styleFontInfo.setAllCaps(false);
                }
                else if (type.equals("x-small-caps")) {
                    styleFontInfo.setSmallCaps(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any closing type other than OPEN, STANDALONE included, clears the underline; OPEN needs
     * non-null underline info.
     */
    private void handleUnderlinePlaceable(PptxUnderlinePlaceable placeable) {
        if (PlaceableClosingType.OPEN.equals(placeable.getClosingType())) {
            PptxUnderlineInfo info = placeable.getUnderlineInfo();
            Underline underline = new Underline();
            underline.setType(info.getType());
            underline.setColor(info.getColor());
            setCurrentUnderline(underline);
        }
        else {
            setCurrentUnderline(null);
        }
    }

    private void setCurrentLink(Link currentLink) {
        _currentLink = currentLink;
    }

    private void setCurrentOffset(short currentOffset) {
        _currentOffset = currentOffset;
    }

    private void setCurrentReflection(Reflection currentReflection) {
        _currentReflection = currentReflection;
    }

    private void setCurrentShadow(Shadow currentShadow) {
        _currentShadow = currentShadow;
    }

    private void setCurrentUnderline(Underline currentUnderline) {
        _currentUnderline = currentUnderline;
    }

    /**
     * Pushes a base font format beneath any later placeable formats; text aligned before this call
     * gets no size, colour or font name from formatPortion.
     */
    protected void setDefaultFontFormat(FontFormatInfo defaultFormatInfo) {
        getFontFormatInfos().push(defaultFormatInfo);
    }

    /**
     * Copies the active formatting state onto the portion the helper has just added.
     */
    void formatPortion(Portion lastPortion) {
        FontFormatInfo fontFormatInfo = getFontFormatInfo();
        if (fontFormatInfo != null) {
            // Font size is truncated to int, so 18.5 becomes 18; sizes that truncate to 0 or below
            // are skipped.
            int textSize = (int) fontFormatInfo.getFontSize();
            if (textSize > 0) {
                lastPortion.setFontHeight(textSize);
            }

            // Colour is set whenever a font format is open, built from the red, green, blue and
            // alpha of the top entry.
            Color textColor = new Color(fontFormatInfo.getFontRed(), fontFormatInfo.getFontGreen(),
                    fontFormatInfo.getFontBlue(), fontFormatInfo.getFontAlpha());

            lastPortion.setFontColor(textColor);
        }

        StyleFontInfo styleFontInfo = getStyleFontInfo();
        // Bold and italic are set both ways on every portion, unlike caps and strike below, which
        // are only ever switched on.
        if (styleFontInfo.isBold()) {
            lastPortion.setBold(true);
        }
        else {
            lastPortion.setBold(false);
        }
        if (styleFontInfo.isItalic()) {
            lastPortion.setItalic(true);
        }
        else {
            lastPortion.setItalic(false);
        }

        Shadow shadow = getCurrentShadow();
        if (shadow != null) {
            lastPortion.setShadow(shadow);
        }

        Reflection reflection = getCurrentReflection();
        if (reflection != null) {
            lastPortion.setReflection(reflection);
        }

        Underline underline = getCurrentUnderline();
        if (underline != null) {
            lastPortion.setUnderline(underline);
        }
        else {
            // With no open underline the portion still gets an explicit Underline(0, BLACK).
            lastPortion.setUnderline(new Underline(0, Color.BLACK));
        }

        if (fontFormatInfo != null) {
            String fontName = fontFormatInfo.getFontName();
            lastPortion.setFontName(fontName);
            // The font name is set first and may then be replaced by the locale-pair default, with
            // the format's own name as fallback.
            handleFarEastLanguage(lastPortion, fontName);
        }

        // An offset of 0 means no escapement, so it is skipped.
        short offset = getCurrentOffset();
        if (offset != 0) {
            lastPortion.setEscapement(offset);
        }

        Link link = getCurrentLink();
        if (link != null) {
            lastPortion.setLink(link);
        }

        if (styleFontInfo.isAllCaps()) {
            lastPortion.setAllCaps(true);
        }
        if (styleFontInfo.isSmallCaps()) {
            lastPortion.setSmallCaps(true);
        }
        if (styleFontInfo.isStrikeThrough()) {
            lastPortion.setStrike(true);
        }
        if (styleFontInfo.isDoubleStrikeThrough()) {
            lastPortion.setDoubleStrike(true);
        }
    }

    /**
     * Creates a portion on demand if none is pending.
     */
    Portion getLastPortion() {
        if (_lastPortion == null) {
            _lastPortion = new Portion(getParagraph().getSlide(), Portion.PortionType.PORTION);
        }
        return _lastPortion;
    }

    Paragraph getParagraph() {
        return _paragraph;
    }

    Locale getSourceLocale() {
        return _sourceLocale;
    }

    Locale getTargetLocale() {
        return _targetLocale;
    }

    boolean isBidi() {
        return _bidi;
    }

    void resetLastPortion() {
        _lastPortion = new Portion(getParagraph().getSlide(), Portion.PortionType.PORTION);
    }

    void setBidi(boolean bidi) {
        _bidi = bidi;
    }

    void writePortionText(Portion portion, String text) {
        portion.setText(text);
    }

    /**
     * Text must be non-null, since equals is called on it.
     */
    void writeText(String text) {
        Paragraph paragraph = getParagraph();

        // Text exactly equal to a line break or line feed becomes a BREAKPORTION with only the
        // font height set, added without language or bidi handling. Page breaks, tabs and
        // non-breaking spaces go through the helper as ordinary text.
        if (text.equals(ControlChar.LINE_BREAK) || text.equals(ControlChar.LINE_FEED)) {
            Portion portion = new Portion(paragraph.getSlide(), Portion.PortionType.BREAKPORTION);

            formatBreakPortion(portion);
            paragraph.addPortion(portion);
        }
        else {
            PresentationLanguageHelper.writeText(this, text, getSourceLocale(), getTargetLocale());
        }
    }
}
