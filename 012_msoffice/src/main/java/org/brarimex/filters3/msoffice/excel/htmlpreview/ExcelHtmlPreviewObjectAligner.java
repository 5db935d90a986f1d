/*
 * Per-object aligner for the preview that holds one SegmentsInfoImpl per item, gathering the
 * item's first segment ordinal, its visible-segment flag and XML-escaped link text. Untranslated
 * text holders are turned into plain pending text, which collectTextToLink then moves into the
 * link text.
 */
package org.brarimex.filters3.msoffice.excel.htmlpreview;

import com.aspose.words.ControlChar;

import java.nio.charset.StandardCharsets;

import org.brarimex.filters3.msoffice.common.SymbolInfo;
import org.brarimex.filters3.msoffice.common.SymbolPlaceable;
import org.brarimex.filters3.msoffice.excel.ExcelObjectAligner;
import org.brarimex.filters3.msoffice.excel.ExcelUtils;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelRegexPlaceable;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;

public class ExcelHtmlPreviewObjectAligner extends ExcelObjectAligner {

    /**
     * Replaced with a new instance by resetSegmentsInfo, so references taken earlier keep the
     * previous item's data.
     */
    private SegmentsInfoImpl _segmentsInfo = new SegmentsInfoImpl();

    public ExcelHtmlPreviewObjectAligner(String filtersVersion) {
        super(filtersVersion, false, null);
    }

    public StringBuilder getLinkText() {
        return _segmentsInfo.getLinkText();
    }

    /**
     * The -1 sentinel makes the first call per item win: calls with 4, 5 and 6 leave the ordinal
     * at 4.
     */
    public void setSegmentOrdinalNumber(int value) {
        if (_segmentsInfo.getSegmentOrdinalNumber() == -1) {
            _segmentsInfo.setSegmentOrdinalNumber(value);
        }
    }

    /**
     * Moves the pending text into the link text with XML special signs escaped, then clears it so
     * the next holder does not append it again.
     */
    protected void collectTextToLink() {

        String textForAppending = super.getTextForAppending();
        StringBuilder linkText = _segmentsInfo.getLinkText();
        linkText.append(ExcelUtils.escapeSpecialXmlSigns(textForAppending));

        super.setTextForAppending(""); //$NON-NLS-1$
    }

    /**
     * A tab break also queues a tab as pending link text before the usual break text is returned.
     */
    @Override
    protected String getBreakPlaceableText(BreakPlaceable breakPlaceable) {

        if ("x-tab".equals(breakPlaceable.getType().getType())) {
            setTextForAppending(ControlChar.TAB);
        }
        return super.getBreakPlaceableText(breakPlaceable);
    }

    protected SegmentsInfoImpl getSegmentsInfo() {
        return _segmentsInfo;
    }

    protected boolean itemHaveVisibleSegment() {
        return _segmentsInfo.isHaveAnyVisibleSegment();
    }

    /**
     * Maps each holder to plain text and stores it as pending: regex placeables give their
     * captured text, symbol placeables their bytes read as UTF-8, tab breaks a tab, and any other
     * typed placeable an empty string; plain holders give their own text.
     */
    protected void prepareUntranslatedTextForLink(TextHolder textHolder) {

        String textForAppending = ""; //$NON-NLS-1$
        if (textHolder instanceof TypedPlaceable) {
            if (textHolder instanceof ExcelRegexPlaceable) {
                textForAppending = collectRegexPlaceableText((ExcelRegexPlaceable) textHolder);
            } else if (textHolder instanceof SymbolPlaceable) {
                textForAppending = collectSymbolPlaceableText((SymbolPlaceable) textHolder);
            } else if (textHolder instanceof BreakPlaceable) {
                textForAppending = collectBreakPlaceableText((BreakPlaceable) textHolder);
            }
        } else {
            textForAppending = textHolder.getText();
        }
        setTextForAppending(textForAppending);
    }

    protected void setitemHaveVisibleSegment(boolean value) {
        _segmentsInfo.setHaveAnyVisibleSegment(value);
    }

    /**
     * Called at each item's end, so the next item starts with a fresh ordinal sentinel, no visible
     * flag and empty link text.
     */
    void resetSegmentsInfo() {
        _segmentsInfo = new SegmentsInfoImpl();
    }

    private String collectBreakPlaceableText(BreakPlaceable breakPlaceable) {

        String type = breakPlaceable.getType().getType();

        if ("x-tab".equals(type)) {
            return ControlChar.TAB;
        }
        return ""; //$NON-NLS-1$
    }

    private String collectRegexPlaceableText(ExcelRegexPlaceable regexPlaceable) {
        return regexPlaceable.getCaptured();
    }

    /**
     * Decodes the symbol's stored bytes as UTF-8 text for use in the link.
     */
    private String collectSymbolPlaceableText(SymbolPlaceable symbolPlaceable) {

        SymbolInfo symbolInfo = symbolPlaceable.getSymbolInfo();
        byte[] symbolBytes = symbolInfo.getBytes();
        String symbolText = new String(symbolBytes, StandardCharsets.UTF_8);
        return symbolText;
    }
}
