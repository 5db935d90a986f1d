package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Char;
import com.aspose.diagram.CharCollection;
import com.aspose.diagram.Cp;
import com.aspose.diagram.Fld;
import com.aspose.diagram.FormatTxt;
import com.aspose.diagram.Pp;
import com.aspose.diagram.Shape;
import com.aspose.diagram.Tp;
import com.aspose.diagram.Txt;

import java.util.regex.Matcher;

import org.brarimex.filters3.msoffice.common.TranslatableContentBuilderHelper;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

public class ShapeWriter {

    /**
     * Index of the default Char; a cp pointing to it opens no font differences.
     */
    private int DEFAULT_CP_VALUE = 0;

    private TranslatableContentBuilderHelper _contentBuilderHelper = new TranslatableContentBuilderHelper();

    // Current shape whose text is being traversed.
    private Shape _shape;

    // Default and current character formatting, and paragraph formatting.
    // The paragraph fields are never set.
    private DiagramCharFormatInfo _defaultCharFormat;
    private DiagramCharFormatInfo _currentCharInfo;
    private DiagramCharStyleInfo _currentCharStyleInfo;
    private DiagramParaFormatInfo _defaultParaInfo;
    private DiagramParaFormatInfo _currentParaInfo;

    public ShapeWriter(Shape shape) {
        _shape = shape;
        if (DiagramFormatUtils.shapeHasChars(shape)) {
            // The first Char is the baseline that later Chars are compared against; without Chars
            // this stays null.
            _defaultCharFormat = new DiagramCharFormatInfo(
                    shape.getChars().getChar(0));
        }
    }

    private TranslatableContentBuilderHelper getContentBuilderHelper() {
        return _contentBuilderHelper;
    }

    private DiagramCharStyleInfo getCurrentCharStyleInfo() {
        return _currentCharStyleInfo;
    }

    private Shape getShape() {
        return _shape;
    }

    private void setCurrentCharInfo(DiagramCharFormatInfo currentCharInfo) {
        _currentCharInfo = currentCharInfo;
    }

    private void setCurrentCharStyleInfo(
            DiagramCharStyleInfo diagramCharStyleInfo) {
        _currentCharStyleInfo = diagramCharStyleInfo;
    }

    /**
     * This method parses a String found in a shape's text structure to get the
     * "value" parameter found in the SpecialElement tag.
     *
     * @param text
     * @return int
     */
    private int specialElementValue(FormatTxt text) {
        // Each non-Txt element's string value is expected to contain a SpecialElement tag whose
        // second group is the numeric value.
        Matcher matcher = DiagramUtils.SPECIAL_ELEMENTS
                .matcher(text.getValue());
        if (matcher.find()) {
            // Throws NumberFormatException if the second group is not an integer.
            return Integer.valueOf(matcher.group(2));
        }
        // Any non-Txt element without a SpecialElement tag stops the whole traversal.
        throw new RuntimeException(Messages.getString("ShapeWriter.1")); //$NON-NLS-1$
    }

    protected DiagramCharFormatInfo getCurrentCharInfo() {
        return _currentCharInfo;
    }

    // Paragraph formatting is not tracked yet.
    protected DiagramParaFormatInfo getCurrentParaInfo() {
        return _currentParaInfo;
    }

    protected DiagramCharFormatInfo getDefaultCharFormat() {
        return _defaultCharFormat;
    }

    // Paragraph formatting is not tracked yet.
    protected DiagramParaFormatInfo getDefaultParaInfo() {
        return _defaultParaInfo;
    }

    protected TranslatableContentBuilder.TranslatableContent getTranslatableContent() {
        return getContentBuilderHelper().getTranslatableContent();
    }

    // Iterates over all text in a single shape (a shape consists of the actual
    // text, and the chars, which the txt elements point to for formatting info)
    protected void iterateShape() {
        // Font differences opened by the previous cp; they are closed when the
        // next cp is met.
        String fontDifferenceString = "";

        for (FormatTxt text : getShape().getText().getValue()) {
            Txt txt = (text instanceof Txt) ? (Txt) text : null;

            if (txt == null) {
                int value = specialElementValue(text);
                if (text instanceof Pp) {
                    getContentBuilderHelper()
                            .handleSpecialElementPlaceable("pp", //$NON-NLS-1$
                                    value);
                } else if (text instanceof Tp) {
                    getContentBuilderHelper()
                            .handleSpecialElementPlaceable("tp", //$NON-NLS-1$
                                    value);
                } else if (text instanceof Fld) {
                    getContentBuilderHelper()
                            .handleSpecialElementPlaceable("fld", //$NON-NLS-1$
                                    value);
                } else if (text instanceof Cp) {
                    // Differences opened by the previous cp are closed before the new cp's
                    // formatting is applied, so font-difference placeables never nest.
                    if (!fontDifferenceString.isEmpty()) {
                        getContentBuilderHelper().handleVisioFontDifferences(
                                fontDifferenceString, false);
                        fontDifferenceString = "";
                    }
                    CharCollection chars = getShape().getChars();
                    // A cp index past the end of the Char list is skipped: no style or font
                    // placeables are emitted for it.
                    if (value < chars.getCount()) {
                        Char currentChar = chars.get(value);
                        setCurrentCharStyleInfo(
                                new DiagramCharStyleInfo(currentChar));
                        // Style placeables are emitted for every valid cp, including the default
                        // one.
                        getContentBuilderHelper().handleVisioStylePlaceables(
                                getCurrentCharStyleInfo());
                        // For a non-default cp, the differences between its
                        // formatting and the default formatting are opened as
                        // font differences.
                        if (value != DEFAULT_CP_VALUE) {
                            setCurrentCharInfo(
                                    new DiagramCharFormatInfo(currentChar));
                            fontDifferenceString = DiagramFormatUtils
                                    .getCharDifferences(getDefaultCharFormat(),
                                            getCurrentCharInfo());
                            if (!fontDifferenceString.isEmpty()) {
                                getContentBuilderHelper()
                                        .handleVisioFontDifferences(
                                                fontDifferenceString, true);
                            }
                        }
                    }
                }
            } else {
                getContentBuilderHelper().writeText(txt.getText(), true);
            }
        }
    }
}
