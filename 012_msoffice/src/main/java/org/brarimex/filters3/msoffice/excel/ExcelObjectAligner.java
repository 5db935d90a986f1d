/*
 * Writes translated text back into the workbook objects it was extracted from: cells, cell
 * paragraphs, sheet names, chart titles and legend entries, shapes, data validation texts,
 * formulas and page margin content. A caller passes each object to initialize, then feeds its text
 * holders one by one to collectAlignerInfo. Each holder either updates formatting state (style
 * flags, a font format stack, an underline type) or adds text to a buffer while recording one
 * formatting run per piece. alignTranslatableObject then writes the buffer through writeText,
 * which dispatches on the object type and applies the recorded runs as fonts. Formula and
 * margin-content text goes to those objects' own handlers instead of the buffer. For multilingual
 * cell paragraphs, each buffer and formatting state is kept once per multilingual paragraph
 * number, and a thread-local worksheet config counter with the document aligner's maps picks the
 * target cell for each paragraph.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Cell;
import com.aspose.cells.Color;
import com.aspose.cells.Font;
import com.aspose.cells.PageSetup;
import com.aspose.cells.Series;
import com.aspose.cells.Shape;
import com.aspose.cells.Style;
import com.aspose.cells.TextBox;
import com.aspose.cells.Title;
import com.aspose.cells.Validation;
import com.aspose.cells.Worksheet;
import com.aspose.words.ControlChar;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.OfficeUnderlinedPlaceable;
import org.brarimex.filters3.msoffice.common.StyleFontInfo;
import org.brarimex.filters3.msoffice.common.SymbolInfo;
import org.brarimex.filters3.msoffice.common.SymbolPlaceable;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelFormulaPlaceable;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelMarginContentCommandPlaceable;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelMarginSectionPlaceable;
import org.brarimex.filters3.msoffice.excel.placeables.ExcelRegexPlaceable;
import org.brarimex.filters3.msoffice.excel.placeables.SoftReturnPlaceable;
import org.brarimex.filters3.msoffice.excel.underline.UnderlineTypeFactory;
import org.brarimex.filters3.msoffice.excel.underline.UnderlineTypeProvider;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.FontFormatInfo;
import org.brarimex.foundation3.placeables.FontFormatPlaceable;
import org.brarimex.foundation3.placeables.StylePlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * This class represents aligner for office-excel objects.
 * 
 */
public class ExcelObjectAligner {

    // ---------------------------------------------------
    // Private static Class Fields
    // ---------------------------------------------------

    private static final Log _logger = LogFactory.getLog(ExcelObjectAligner.class);

    /**
     * Per-thread index of the multilingual worksheet config in progress; null means not yet
     * started on this thread, so calculateMultilingualWorksheetConfigNo begins at 0.
     */
    private static ThreadLocal<Integer> _currentMultilingualWorksheetConfigNo = new ThreadLocal<Integer>();

    // ---------------------------------------------------
    // Private Instance Fields
    // ---------------------------------------------------

    private ExcelDocumentAligner excelDocumentAligner;

    /**
     * Passed to UnderlineTypeFactory to pick the provider that maps stored underline types to font
     * values.
     */
    private String _filtersVersion;

    /**
     * Only its extype is read here, to build the key of a margin section buffer.
     */
    private XliffParagraph _currentParagraph;

    private boolean _isMultilingual;

    /**
     * Count of multilingual paragraphs; set from outside and used as a loop bound and in the
     * last-paragraph test.
     */
    private Integer _multilingualParagraphNo;

    /**
     * Selects which entry of the per-paragraph maps is used; reset() clears it to null in
     * multilingual mode.
     */
    private Integer _currentMultilingualParagraphNo;

    /**
     * Set on the first multilingual cell paragraph object so initialize creates the per-paragraph
     * maps only then.
     */
    private boolean _multilingualCellParagraphInitialized;

    /**
     * When set, handleText prepends a pending leading soft return to the next text of the object.
     */
    private boolean _isBreakStrategy;

    /**
     * Object being aligned; its type decides where text goes and whether single fields or
     * per-paragraph maps are used.
     */
    private ExcelObject _excelObject;

    /**
     * Single-target form of the flag; the map below replaces it for multilingual cell paragraphs.
     */
    private boolean _targetExists;

    /**
     * Each single field from here down has a companion map keyed by multilingual paragraph number,
     * used instead of the field while a multilingual cell paragraph is current.
     */
    private Map<Integer, Boolean> _multilingualCellParagraphTargetExists;

    /**
     * Formatting runs recorded by handleText, each an offset and length into the collected text
     * plus its fonts.
     */
    private List<ExcelCharacters> _excelCharacters;

    private Map<Integer, List<ExcelCharacters>> _multilingualCellParagraphExcelCharacters;

    /**
     * Buffer offset where the next recorded run starts; advanced to the buffer end after each
     * handleText call.
     */
    private int _characterStart;

    private Map<Integer, Integer> _multilingualCellParagraphCharacterStart;

    /**
     * Text gathered for the current object, written by writeText.
     */
    private StringBuffer _collectedText;

    private Map<Integer, StringBuffer> _multilingualCellParagraphCollectedText;

    /**
     * Last text handed to handleText; reachable through the protected getter.
     */
    private String _textForAppending;

    private Map<Integer, String> _multilingualCellParagraphTextForAppending;

    /**
     * Font formats in effect; the top applies to new text, the bottom is normally the default
     * pushed by setDefaultFontFormat.
     */
    private Stack<FontFormatInfo> _fontFormatInfos;

    private Map<Integer, Stack<FontFormatInfo>> _multilingualCellParagraphFontFormatInfos;

    /**
     * Mutable bold, italic, strike-through, superscript, subscript and underline flags toggled by
     * style placeables.
     */
    private StyleFontInfo _styleFontInfo;

    private Map<Integer, StyleFontInfo> _multilingualCellParagraphStyleFontInfo;

    /**
     * Underline type from the latest open underline placeable, or null.
     */
    private Integer _underlinedType;

    private Map<Integer, Integer> _multilingualCellParagraphUnderlinedType;

    // ---------------------------------------------------
    // Class Constructor
    // ---------------------------------------------------

    /**
     * Creates new instance of ExcelObjectAligner.
     * 
     * @param filtersVersion
     *            version of the filters
     * @param isMultilingual
     *            boolean value that specifies is aligning multilingual config
     * @param excelDocumentAligner
     *            document aligner that holds the multilingual aligning maps
     */
    public ExcelObjectAligner(String filtersVersion, boolean isMultilingual,
            ExcelDocumentAligner excelDocumentAligner) {
        // The flag is assigned before reset() because reset reads it. No ExcelObject is set yet,
        // so reset and setTargetExists act on the single-target fields, not on the per-paragraph
        // maps.
        this._isMultilingual = isMultilingual;
        reset();
        setFiltersVersion(filtersVersion);
        setTargetExists(true);
        this.excelDocumentAligner = excelDocumentAligner;
    }

    // ---------------------------------------------------
    // Instance Methods
    // ---------------------------------------------------

    private void alignCell(ExcelObject excelObject, String text) {
        // A plain config writes to the object's single target cell, and a null target means
        // writing into the source cell itself. A multilingual config looks up the target index for
        // the current paragraph and writes nothing when no index is mapped.
        Cell sourceCell = excelObject.getSourceCell();

        // if aligning not multilingual config
        if (!isMultilingual()) {
            Cell targetCell = excelObject.getTargetCell();
            alignCell(sourceCell, targetCell, text);
        } else {
            // if aligning multilingual config and...
            List<Cell> targetCells = excelObject.getTargetCells();
            Integer targetCellPosition = calculateActualTargetIndex();
            // ...a target cell is mapped for the current paragraph
            if (targetCellPosition != null) {
                alignCell(sourceCell, targetCells.get(targetCellPosition.intValue()), text);
            }
        }

        // State is cleared after each write, except for multilingual cell paragraphs, which keep
        // their per-paragraph state until the last paragraph; e.g. with 3 paragraphs, only when
        // the current number is 2.
        if (!isMultilingualCellParagraph() || isMultilingualCellParagraph() && isLastMultilingualParagraph()) {
            reset();
        }
    }

    /**
     * Stores cellText as a Double when the source type is 2 and the text parses. Boolean cells and
     * non-formula date cells return early, so neither their value nor their fonts are touched.
     */
    private void alignCell(Cell sourceCell, Cell targetCell, String cellText) {
        // get cell type
        int sourceType = sourceCell.getType();

        Double targetCellValue = null;
        if (sourceType == 2) {
            try {
                // If parsing fails, the exception is logged at info level and the text is stored
                // as a string instead.
                targetCellValue = Double.valueOf(cellText);

                // handle source cells with percentage style:
                // in aspose the percent values are divided by 100 (for example 50% is 0.5),
                // so the translated value is divided by 100 as well.

                if (sourceCell.isStyleSet()) {
                    Style cellStyle = sourceCell.getStyle();
                    if (cellStyle.isPercent()) {
                        targetCellValue = targetCellValue / 100.0;
                    }
                }
            } catch (Exception e) {
                _logger.info(Messages.getString("ExcelObjectAligner.1"));
            }
        } else if (sourceType == 4 || sourceType == 16 && !sourceCell.isFormula()) {
            // if the cell is of boolean or date type, we don't want to replace it's value
            // (boolean value can be 1 or 0, in date cells value is a number too, so in these cases we don't want to treat
            // the value as a number)
            return;
        }

        // The formula string is read before setValue because setting a value replaces the formula;
        // restoring it afterwards makes the cell compute again. Recorded font runs are applied
        // only when the source held no formula.
        if (targetCell == null) {
            String formulaString = sourceCell.getFormula();
            sourceCell.setValue(targetCellValue != null ? targetCellValue : cellText);
            // if source cell contains formula - set back formula to the cell
            if (StringUtils.isNotBlank(formulaString)) {
                // it means that the cell contained formula and it's value should be calculated
                sourceCell.setFormula(formulaString);
            } else { // else it means that the source cell didn't contain formula
                handleCharacters(sourceCell);
            }
        } else {
            // With a target cell, both the value and the font runs go to it, whether or not the
            // source cell held a formula.
            targetCell.setValue(targetCellValue != null ? targetCellValue : cellText);
            handleCharacters(targetCell);
        }
    }

    /**
     * Aligns the gathered data.
     */
    public void alignTranslatableObject() {
        // An empty buffer skips the write. Formula and margin-content objects, whose text mostly
        // goes to their handlers, are finished by the branches below instead.
        StringBuffer collectedText = getCollectedText();
        if (collectedText.length() != 0) {
            writeText(collectedText.toString());
        }

        ExcelObject excelObject = getExcelObject();
        // if the aligned object is formula and target exists for the current language
        // (if target doesn't exist the atributes should not be aligned)
        if (excelObject.isFormula() && targetExists() && !isMultilingual()) {
            // The pending formula part is closed first. writeText(null) then runs the FORMULA
            // case, which ignores the text and lets the formula handler finish the cell.
            completeFormulaPart();
            writeText(null);
        }
        // If this is marginContent, it needs to set content immediately.
        if (excelObject.isMarginContent() && targetExists() && !isMultilingual()) {
            // writeText(null) reaches MARGIN_CONTENT, which passes the worksheet's PageSetup to
            // the margin handler; the null text is not used there.
            writeText(null);
        }

        // Cell paragraph state must survive between paragraphs because each non-last paragraph
        // only adds a soft return; alignCell resets once the last paragraph writes the cell.
        if (!excelObject.isCellParagraph()) {
            reset();
        }
    }

    /**
     * Aligns non translatable object
     * 
     * @param nonTranslatableObject
     *            extracted non translatable object (cell or cell paragraph or any other aligned object)
     */
    public void alignNonTranslatableObject(ExcelObject nonTranslatableObject) {
        // Only cells and cell paragraphs supply content text; for other objects the content stays
        // null. In multilingual mode the same content is written once for each paragraph number
        // from 0 to getMultilingualParagraphNo() minus 1, so each mapped target gets a copy.
        FontSettings characters = nonTranslatableObject.getParagraphCharacters();
        String nonTranslatableContent = null;
        if (nonTranslatableObject.isCell() || nonTranslatableObject.isCellParagraph()) {
            nonTranslatableContent = nonTranslatableObject.getParagraphText();
        }

        // if aligning not multilingual config
        if (!isMultilingual()) {
            handleAndWriteNonTranslatableObjectText(nonTranslatableObject, nonTranslatableContent, characters);
        } else {
            // if aligning multilingual config
            for (int i = 0; i < getMultilingualParagraphNo().intValue(); i++) {
                setCurrentMultilingualParagraphNo(i);
                handleAndWriteNonTranslatableObjectText(nonTranslatableObject, nonTranslatableContent, characters);
            }
        }
    }

    /**
     * Converts the break to its control character and routes it by object type. In the buffer case
     * it is appended without a run of its own, so it falls into the range of the next text's run
     * (see handleText).
     */
    private void handleBreakPlaceable(BreakPlaceable textHolder) {
        ExcelObject excelObject = getExcelObject();

        String breakPlaceableText = getBreakPlaceableText(textHolder);
        if (excelObject.isMarginContent()) {

            excelObject.getMarginContentHandler().collectMarginContentFromTxlf(breakPlaceableText, false);

        } else if (excelObject.isFormula()) {
            ExcelFormulaHandler excelFormulaHandler = excelObject.getExcelFormulaHandler();

            excelFormulaHandler.appendToFormulaPartBuffer(breakPlaceableText);

        } else {
            getCollectedText().append(breakPlaceableText);
        }
    }

    /**
     * Turns open and close style tags into flags on the shared StyleFontInfo; types other than the
     * six listed are ignored. Because this object keeps changing, handleText stores a copy for
     * every run.
     */
    private void handleStylePlaceable(StylePlaceable stylePlaceable) {
        String type = stylePlaceable.getType().getType();
        StyleFontInfo styleFontInfo = getStyleFontInfo();

        switch (stylePlaceable.getClosingType()) {
            case OPEN:
                if (type.equals("bold")) {
                    styleFontInfo.setBold(true);
                } else if (type.equals("italic")) {
                    styleFontInfo.setItalic(true);
                } else if (type.equals("x-strike-through")) {
                    styleFontInfo.setStrikeThrough(true);
                } else if (type.equals("x-sup")) {
                    styleFontInfo.setSuperscript(true);
                } else if (type.equals("x-sub")) {
                    styleFontInfo.setSubscript(true);
                } else if (type.equals("underlined")) {
                    styleFontInfo.setUnderline(true);
                }
                break;
            case CLOSE:
                if (type.equals("bold")) {
                    styleFontInfo.setBold(false);
                } else if (type.equals("italic")) {
                    styleFontInfo.setItalic(false);
                } else if (type.equals("x-strike-through")) {
                    styleFontInfo.setStrikeThrough(false);
                } else if (type.equals("x-sup")) {
                    styleFontInfo.setSuperscript(false);
                } else if (type.equals("x-sub")) {
                    styleFontInfo.setSubscript(false);
                } else if (type.equals("underlined")) {
                    styleFontInfo.setUnderline(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * OPEN pushes a format and CLOSE pops one, and the top is what new text receives. Opens and
     * closes must balance: a CLOSE on an empty stack makes Stack.pop throw EmptyStackException.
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
     * Only one underline type is tracked, not a stack, so a CLOSE clears it to null however many
     * OPENs came before.
     */
    private void handleOfficeUnderlinedPlaceable(OfficeUnderlinedPlaceable underlinedPlaceable) {
        switch (underlinedPlaceable.getClosingType()) {
            case OPEN:
                setUnderlinedType(underlinedPlaceable.getUnderlinedType());
                break;
            case CLOSE:
                setUnderlinedType(null);
                break;
            default:
                break;
        }
    }

    /**
     * The matched text the regex placeable carries is added as ordinary text with the current
     * formats.
     */
    private void handleExcelRegexPlaceable(ExcelRegexPlaceable regexPlaceable) {
        String capturedText = regexPlaceable.getCaptured();

        handleText(capturedText, getFontFormatInfo(), getStyleFontInfo());
    }

    /**
     * Symbol bytes are decoded as UTF-8. The symbol's own info serves as the run's font format in
     * place of the stack top, for this text only.
     */
    private void handleSymbolPlaceable(SymbolPlaceable symbolPlaceable) {
        SymbolInfo symbolInfo = symbolPlaceable.getSymbolInfo();
        byte[] symbolBytes = symbolInfo.getBytes();
        String symbolText = new String(symbolBytes, StandardCharsets.UTF_8);

        handleText(symbolText, symbolInfo, getStyleFontInfo());
    }

    /**
     * Opens a fresh target buffer for one margin section, keyed by extype and position; e.g.
     * extype "X" with position "LEFT" gives "X LEFT". An earlier buffer under the same key is
     * replaced by an empty one.
     */
    private void handleExcelMarginSectionPlaceable(ExcelMarginSectionPlaceable marginSectionPlaceable) {
        // Field name: i.e. "section" extype value from txlf file
        String marginContentType = getCurrentParagraph().getExtype();
        // Position name: LEFT, CENTER, RIGHT
        String sectionPosition = marginSectionPlaceable.getPosition();

        ExcelMarginContentHandler marginContentHandler = getExcelObject().getMarginContentHandler();
        Map<String, StringBuffer> marginSectionsContent = marginContentHandler.getTargetMarginSectionsContent();

        String key = marginContentType + " " + sectionPosition;
        marginSectionsContent.put(key, new StringBuffer());
    }

    private void handleExcelMarginContentCommandPlaceable(
            ExcelMarginContentCommandPlaceable marginContentCommandPlaceable) {
        // Commands reach the margin handler with the flag false, while plain margin text from
        // handleText passes true.
        String commandPart = marginContentCommandPlaceable.getCommand();
        getExcelObject().getMarginContentHandler().collectMarginContentFromTxlf(commandPart, false);
    }

    /**
     * Applies every recorded run to just one target, checked in the order cell, shape, chart
     * title. A type 8 cell gets a font per character range. For any other cell type, each run is
     * applied to the font taken from the cell's style rather than to a range.
     */
    private void handleCharacters(Cell cell, Shape shape, Title chartTitle) {
        List<ExcelCharacters> excelCharacters = getExcelCharacters();
        for (ExcelCharacters charachters : excelCharacters) {
            int start = charachters.getStart();
            int length = charachters.getLength();

            if (cell != null) {
                int cellType = cell.getType();
                if (cellType == 8) {
                    Font font = cell.characters(start, length).getFont();
                    handleFontCharacters(font, charachters);
                } else {
                    Font font = cell.getStyle().getFont();
                    handleFontCharacters(font, charachters);
                }
            } else if (shape != null) {
                Font font = shape.characters(start, length).getFont();
                handleFontCharacters(font, charachters);
            } else if (chartTitle != null) {
                Font font = chartTitle.characters(start, length).getFont();
                handleFontCharacters(font, charachters);
            }
        }

    }

    private void handleCharacters(Cell cell) {
        // The overloads pass null for the two unused targets, so the shared method picks the given
        // one.
        handleCharacters(cell, null, null);
    }

    private void handleCharacters(Title chartTitle) {
        handleCharacters(null, null, chartTitle);
    }

    private void handleCharacters(Shape shape) {
        handleCharacters(null, shape, null);
    }

    /**
     * Copies one run's formatting onto a font. Name, size and color change only when the run has a
     * font format, but the five style flags are always written, so a run without them turns them
     * off.
     */
    private void handleFontCharacters(Font font, ExcelCharacters characters) {
        FontFormatInfo fontFormatInfo = characters.getFontFormatInfo();
        StyleFontInfo styleFontInfo = characters.getStyleFontInfo();
        Integer underlinedType = characters.getUnderlinedType();

        if (fontFormatInfo != null) {
            font.setName(fontFormatInfo.getFontName());
            font.setDoubleSize(fontFormatInfo.getFontSize());
            Color color = Color.fromArgb(fontFormatInfo.getFontRed(), fontFormatInfo.getFontGreen(),
                    fontFormatInfo.getFontBlue());
            font.setColor(color);
        }

        font.setBold(styleFontInfo.isBold());
        font.setItalic(styleFontInfo.isItalic());
        font.setStrikeout(styleFontInfo.isStrikeThrough());
        font.setSuperscript(styleFontInfo.isSuperscript());
        font.setSubscript(styleFontInfo.isSubscript());

        // A stored underline type is mapped through the provider chosen by the filters version
        // before it is set; without one the underline is set to 0.
        if (underlinedType != null) {
            UnderlineTypeProvider underlineTypeProvider = UnderlineTypeFactory
                    .createUnderlineTypeProvider(getFiltersVersion());
            underlinedType = underlineTypeProvider.getUnderlineType(underlinedType);
            font.setUnderline(underlinedType);
        } else {
            font.setUnderline(0);
        }

        // Checked last, so the style placeable's underline flag sets 1 and overrides either value
        // above.
        if (styleFontInfo.isUnderline()) {
            font.setUnderline(1);
        }
    }

    /**
     * Formula text goes to the formula part buffer and margin text to the margin handler.
     * Everything else enters the collected buffer together with one ExcelCharacters run that
     * describes its formatting.
     */
    private void handleText(String text, FontFormatInfo fontFormatInfo, StyleFontInfo styleFontInfo) {
        ExcelObject excelObject = getExcelObject();

        if (excelObject.isFormula()) {
            ExcelFormulaHandler excelFormulaHandler = excelObject.getExcelFormulaHandler();

            excelFormulaHandler.appendToFormulaPartBuffer(text);

        } else if (excelObject.isMarginContent()) {
            getExcelObject().getMarginContentHandler().collectMarginContentFromTxlf(text, true);

        } else {
            StringBuffer collectedText = getCollectedText();
            Integer underlinedType = getUnderlinedType();

            // with break strategy, a pending leading soft return is prepended to the text
            if (isBreakStrategy() && excelObject.startsWithSoftReturn()) {
                text = ExcelConstants.SOFT_RETURN + text;
                // Clearing the flag makes the soft return be prepended only once per object.
                excelObject.setStartsWithSoftReturn(false);
            }

            // A run starts where the previous run ended and reaches the end of the new text, so
            // characters appended without a run join it. Example: buffer "ab" with start 2, a
            // break appends a line feed, then text "cd" gives length 3 - 2 + 2 = 3, covering the
            // line feed and "cd" from offset 2.
            int charactersStart = getCharacterStart();
            int charactersLength = collectedText.length() - charactersStart + text.length();

            // The style flags are copied because handleStylePlaceable keeps changing the shared
            // instance; the font format is kept as the same object taken from the stack.
            ExcelCharacters characters = new ExcelCharacters(fontFormatInfo, new StyleFontInfo(styleFontInfo),
                    underlinedType, charactersStart, charactersLength);
            getExcelCharacters().add(characters);

            setTextForAppending(text);
            collectedText.append(text);

            // The next run begins at the buffer's new end; e.g. a buffer of 2 plus 3 new
            // characters makes it 5.
            setCharacterStart(getCollectedText().length());
        }
    }

    private void handleAndWriteNonTranslatableObjectText(ExcelObject nonTranslatableObject,
            String nonTranslatableContent, FontSettings characters) {

        // Without font settings, the content becomes a single run with the current formats.
        // Otherwise each setting supplies a substring and formats built from its own Font; e.g.
        // start 6 and length 5 in "Hello World" gives "World".
        if (characters == null) {
            handleText(nonTranslatableContent, getFontFormatInfo(), getStyleFontInfo());
        } else {

            for (int i = 0; i < characters.count(); i++) {
                FontSettingHolder character = characters.getByIndex(i);

                Font font = character.getFont();
                int startIndex = character.getStartIndex();

                handleText(nonTranslatableContent.substring(startIndex, startIndex + character.getLength()),
                        ExcelUtils.createFontFormatInfo(font), ExcelUtils.createStyleFontInfo(font));
            }
        }
        // The whole buffer is written even when it is empty.
        writeText(getCollectedText().toString());
    }

    private String fixWorksheetName(String text) {
        // Truncates to at most 31 characters, then replaces each of : ? * [ ] / \ with an
        // underscore, the characters Excel forbids in sheet names; e.g. "Q1: Sales/Costs" becomes
        // "Q1_ Sales_Costs".
        text = text.substring(0, Math.min(31, text.length()));
        text = StringUtils.replaceChars(text, ":?*[]/\\", "_______");
        return text;
    }

    private String fixValidationInputMessage(String text) {
        // Keeps at most the first 255 characters; shorter text is returned unchanged.
        return text.substring(0, Math.min(255, text.length()));
    }

    private String fixValidationErrorMessage(String text) {
        // Keeps at most the first 225 characters; shorter text is returned unchanged.
        return text.substring(0, Math.min(225, text.length()));
    }

    /**
     * Initializes the aligner for the new Excel Object.
     * 
     * @param excelObject
     *            current excel object
     */
    public void initialize(ExcelObject excelObject) {
        // This must run before any text holder of the object is collected, because every state
        // getter checks the current object to choose between single fields and per-paragraph maps.
        // The maps are first created here for a multilingual cell paragraph, and reset() renews
        // them later.
        setExcelObject(excelObject);

        if (isMultilingualCellParagraph() && !isMultilingualCellParagraphInitialized()) {
            resetMultilingualCellParagraphData();
            setMultilingualCellParagraphInitialized(true);
        }
    }

    /**
     * Collects necessary for working with aligner information.
     * 
     * @param textHolder
     *            text holder object
     */
    public void collectAlignerInfo(TextHolder textHolder) {
        // Typed placeables change formatting or route special content, and typed placeables not
        // listed here are dropped. Anything else is plain text added with the current font format
        // and style flags.
        if (textHolder instanceof TypedPlaceable) {
            if (textHolder instanceof BreakPlaceable) {
                handleBreakPlaceable((BreakPlaceable) textHolder);
            } else if (textHolder instanceof StylePlaceable) {
                handleStylePlaceable((StylePlaceable) textHolder);
            } else if (textHolder instanceof FontFormatPlaceable) {
                handleFontFormatPlaceable((FontFormatPlaceable) textHolder);
            } else if (textHolder instanceof OfficeUnderlinedPlaceable) {
                handleOfficeUnderlinedPlaceable((OfficeUnderlinedPlaceable) textHolder);
            } else if (textHolder instanceof ExcelRegexPlaceable) {
                handleExcelRegexPlaceable((ExcelRegexPlaceable) textHolder);
            } else if (textHolder instanceof SymbolPlaceable) {
                handleSymbolPlaceable((SymbolPlaceable) textHolder);
            } else if (textHolder instanceof SoftReturnPlaceable) {
                // Soft returns are appended without a run, so they become part of the next text's
                // run.
                getCollectedText().append(ExcelConstants.SOFT_RETURN);
            } else if (textHolder instanceof ExcelFormulaPlaceable) {
                // A formula placeable closes the formula part collected so far.
                completeFormulaPart();
            } else if (textHolder instanceof ExcelMarginSectionPlaceable) {
                handleExcelMarginSectionPlaceable((ExcelMarginSectionPlaceable) textHolder);
            } else if (textHolder instanceof ExcelMarginContentCommandPlaceable) {
                handleExcelMarginContentCommandPlaceable((ExcelMarginContentCommandPlaceable) textHolder);
            }
        } else {
            handleText(textHolder.getText(), getFontFormatInfo(), getStyleFontInfo());
        }
    }

    /**
     * Pushes default font format info into stack.
     * 
     * @param defaultFontFormat
     *            default font format from extracted text
     */
    public void setDefaultFontFormat(FontFormatInfo defaultFontFormat) {
        // The default lies at the bottom of the stack, so text outside any font format placeable
        // still gets a format; as long as closes match opens, it is never popped.
        getFontFormatInfos().push(defaultFontFormat);
    }

    protected String getBreakPlaceableText(BreakPlaceable breakPlaceable) {
        String type = breakPlaceable.getType().getType();
        // Unknown break types give an empty string and so add nothing.
        if ("x-linefeed".equals(type)) {
            return ControlChar.LINE_FEED;
        } else if ("x-paragraphBreak".equals(type)) {
            return ControlChar.PARAGRAPH_BREAK;
        } else if ("x-non-breaking-space".equals(type)) {
            return ControlChar.NON_BREAKING_SPACE;
        } else if ("x-tab".equals(type)) {
            // A tab under a nonzero underline type is added through handleText so it gets its own
            // underlined run, and the caller then appends the empty string. Otherwise the plain
            // tab is returned for the caller to append without a run.
            if (getUnderlinedType() != null && getUnderlinedType().intValue() != 0) {
                handleText(ControlChar.TAB, getFontFormatInfo(), getStyleFontInfo());
                return StringUtils.EMPTY;
            } else {
                return ControlChar.TAB;
            }
        } else {
            return StringUtils.EMPTY;
        }
    }

    private FontFormatInfo getFontFormatInfo() {
        // Null is returned before anything is pushed; handleFontCharacters then leaves name, size
        // and color unchanged.
        if (getFontFormatInfos().isEmpty()) {
            return null;
        }

        return getFontFormatInfos().peek();
    }

    /**
     * Prepares fresh state for the next object: empty buffer and run list, empty font stack,
     * cleared style flags, and the target assumed to exist. The underline type and break strategy
     * are left as they are. In multilingual mode the current paragraph number is cleared, and for
     * cell paragraphs all per-paragraph maps are replaced.
     */
    private void reset() {
        _targetExists = true;

        _excelCharacters = new LinkedList<ExcelCharacters>();

        setCharacterStart(0);
        _collectedText = new StringBuffer();
        // clear the previous _textForAppending information
        _textForAppending = StringUtils.EMPTY;

        _fontFormatInfos = new Stack<FontFormatInfo>();
        _styleFontInfo = new StyleFontInfo();

        if (isMultilingual()) {
            _currentMultilingualParagraphNo = null;

            if (isMultilingualCellParagraph()) {
                resetMultilingualCellParagraphData();
            }
        }
    }

    /**
     * Every map is replaced by an empty one; the getters recreate entries lazily for each
     * paragraph number.
     */
    private void resetMultilingualCellParagraphData() {
        _multilingualCellParagraphTargetExists = new HashMap<Integer, Boolean>();

        _multilingualCellParagraphExcelCharacters = new HashMap<Integer, List<ExcelCharacters>>();

        _multilingualCellParagraphCharacterStart = new HashMap<Integer, Integer>();
        _multilingualCellParagraphCollectedText = new HashMap<Integer, StringBuffer>();

        _multilingualCellParagraphTextForAppending = new HashMap<Integer, String>();

        _multilingualCellParagraphFontFormatInfos = new HashMap<Integer, Stack<FontFormatInfo>>();
        _multilingualCellParagraphStyleFontInfo = new HashMap<Integer, StyleFontInfo>();

        _multilingualCellParagraphUnderlinedType = new HashMap<Integer, Integer>();
    }

    private void completeFormulaPart() {
        // Closes the formula part currently buffered in the object's formula handler.
        ExcelFormulaHandler excelFormulaHandler = getExcelObject().getExcelFormulaHandler();

        excelFormulaHandler.completeFormulaPart();
    }

    private Integer calculateActualTargetIndex() {
        // The document aligner's list is indexed by this thread's worksheet config number, and
        // each map links a multilingual paragraph number to a target cell index. Example: with map
        // {0=2} at config 0, paragraph 0 writes to target cell 2, while paragraph 1 gets null and
        // nothing is written. The config number must be set on this thread first.
        List<Map<Integer, Integer>> multilingualAligningMaps = getExcelDocumentAligner().getMultilingualAligningMaps();
        Integer currentMultilingualWorksheetConfigNo = getCurrentMultilingualWorksheetConfigNo();
        Integer currentMultilingualParagraphNo = getCurrentMultilingualParagraphNo();

        if (multilingualAligningMaps.get(currentMultilingualWorksheetConfigNo).containsKey(
                currentMultilingualParagraphNo)) {
            return multilingualAligningMaps.get(currentMultilingualWorksheetConfigNo).get(currentMultilingualParagraphNo);
        } else {
            return null;
        }
    }

    /**
     * Initializes multilingual worksheet config number.
     */
    public static void initializeMultilingualWorksheetConfigNo() {
        // Starts this thread's count at 0.
        _currentMultilingualWorksheetConfigNo.set(0);
    }

    /**
     * Resets multilingual worksheet config number.
     */
    public static void resetMultilingualWorksheetConfigNo() {
        // Clearing to null makes the next calculate call start again at 0.
        _currentMultilingualWorksheetConfigNo.set(null);
    }

    /**
     * Calculates multilingual worksheet config number.
     */
    public static void calculateMultilingualWorksheetConfigNo() {
        // The first call on a thread gives 0 and each later call adds 1, so configs are numbered
        // 0, 1, 2 and so on until a reset.
        if (!isMultilingualWorksheetConfigNoInitialized()) {
            initializeMultilingualWorksheetConfigNo();
        } else {
            incrementMultilingualWorksheetConfigNo();
        }
    }

    // ---------------------------------------------------
    // Private static Class Methods
    // ---------------------------------------------------

    private static boolean isMultilingualWorksheetConfigNoInitialized() {
        return _currentMultilingualWorksheetConfigNo.get() != null;
    }

    private static void incrementMultilingualWorksheetConfigNo() {
        // Unboxes the current value, which is why callers check for initialization first, as
        // calculateMultilingualWorksheetConfigNo does.
        _currentMultilingualWorksheetConfigNo.set(_currentMultilingualWorksheetConfigNo.get() + 1);
    }

    // ---------------------------------------------------
    // Private Instance Methods (Helper Methods)
    // ---------------------------------------------------

    private void writeText(String text) {
        // FORMULA and MARGIN_CONTENT ignore the text and let their handlers write the collected
        // content; types not listed do nothing.
        ExcelObject excelObject = getExcelObject();
        ExcelObject.ExcelObjectType excelObjectType = excelObject.getObjectType();
        switch (excelObjectType) {
            case CELL:
                alignCell(excelObject, text);
                break;
            case CELL_PARAGRAPH:
                // Only the last paragraph of a cell writes. Earlier ones add a soft return run, so
                // all paragraphs end up in one cell value separated by soft returns.
                if (excelObject.isLastParagraph()) {
                    alignCell(excelObject, text);
                } else {
                    handleText(ExcelConstants.SOFT_RETURN, getFontFormatInfo(), getStyleFontInfo());
                }
                break;
            case WORKSHEET:
                Worksheet worksheet = excelObject.getWorksheet();
                // The name is made valid before the quote check, so the check sees the text that
                // would be set.
                text = fixWorksheetName(text);

                boolean quotesDisappear = ExcelUtils.quotesDisappearAfterTranslation(worksheet.getName(), text);

                excelObject.fillSheetName(text, quotesDisappear);

                // if quotes disappear after translation, the worksheet name is not set here
                if (!quotesDisappear) {
                    worksheet.setName(text);
                }

                break;
            case CHART_TITLE:
                Title chartTitle = excelObject.getChartTitle();
                chartTitle.setText(text);
                handleCharacters(chartTitle);
                break;
            case CHART_LEGEND_ENTRY:
                Series legendEntry = excelObject.getLegendEntry();
                legendEntry.setName(text);
                break;
            case SHAPE:
                Shape shape = excelObject.getShape();
                ExcelTextBoxHelper textBox = null;
                // Text box alignments are captured before setText and put back after the text and
                // font runs are applied, so any change setText makes to them is undone.
                boolean isTextBox = shape instanceof TextBox;
                if (isTextBox) {
                    textBox = new ExcelTextBoxHelper();
                    textBox.collectAlignments(shape);
                }

                shape.setText(text);
                handleCharacters(shape);

                if (isTextBox) {
                    textBox.updateAlignments(shape);
                }
                break;
            case VALIDATION_INPUT_TITLE:
                Validation validation = excelObject.getValidation();
                validation.setInputTitle(text);
                break;
            case VALIDATION_INPUT_MESSAGE:
                validation = excelObject.getValidation();
                text = fixValidationInputMessage(text);
                validation.setInputMessage(text);
                break;
            case VALIDATION_ERROR_TITLE:
                validation = excelObject.getValidation();
                validation.setErrorTitle(text);
                break;
            case VALIDATION_ERROR_MESSAGE:
                validation = excelObject.getValidation();
                text = fixValidationErrorMessage(text);
                validation.setErrorMessage(text);
                break;
            case VALIDATION_DROP_DOWN_LIST:
                validation = excelObject.getValidation();
                // A list source starting with "=" is a formula or reference and is kept; only a
                // literal list text is replaced.
                if (!validation.getFormula1().startsWith("=")) {
                    validation.setFormula1(text);
                }
                break;
            case FORMULA:
                Cell sourceCell = excelObject.getSourceCell();
                Cell targetCell = excelObject.getTargetCell();
                ExcelFormulaHandler excelFormulaHandler = excelObject.getExcelFormulaHandler();

                // The formula handler receives both cells and finishes writing the formula.
                excelFormulaHandler.finishAligningFormula(sourceCell, targetCell);
                break;
            case MARGIN_CONTENT:
                PageSetup pageSetup = excelObject.getWorksheet().getPageSetup();

                ExcelMarginContentHandler marginContentHandler = excelObject.getMarginContentHandler();
                marginContentHandler.alignMarginContent(pageSetup);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------
    // Instance Methods (Getters)
    // ---------------------------------------------------

    private boolean isMultilingualCellParagraph() {
        // Returns false until initialize sets an object. Only multilingual mode with a cell
        // paragraph object switches the getters and setters to the per-paragraph maps.
        if (getExcelObject() != null) {
            return isMultilingual() && getExcelObject().isCellParagraph();
        } else {
            return false;
        }
    }

    private boolean isLastMultilingualParagraph() {
        // True when the current number is the last index; e.g. with 3 paragraphs, when it is 2.
        return getCurrentMultilingualParagraphNo() + 1 == getMultilingualParagraphNo();
    }

    private static Integer getCurrentMultilingualWorksheetConfigNo() {
        return _currentMultilingualWorksheetConfigNo.get();
    }

    private ExcelDocumentAligner getExcelDocumentAligner() {
        return excelDocumentAligner;
    }

    private String getFiltersVersion() {
        return _filtersVersion;
    }

    private XliffParagraph getCurrentParagraph() {
        return _currentParagraph;
    }

    private boolean isMultilingual() {
        return _isMultilingual;
    }

    /**
     * Returns multilingual paragraph number.
     * 
     * @return multilingual paragraph number
     */
    public Integer getMultilingualParagraphNo() {
        return _multilingualParagraphNo;
    }

    private Integer getCurrentMultilingualParagraphNo() {
        return _currentMultilingualParagraphNo;
    }

    private boolean isBreakStrategy() {
        return _isBreakStrategy;
    }

    /**
     * Checks if current target exists.
     * 
     * @return true - if current target exists; otherwise false
     */
    public boolean targetExists() {
        // A per-paragraph entry defaults to true and is stored on the first read.
        if (isMultilingualCellParagraph()) {
            boolean targetExists;
            if (_multilingualCellParagraphTargetExists.containsKey(getCurrentMultilingualParagraphNo())) {
                targetExists = _multilingualCellParagraphTargetExists.get(getCurrentMultilingualParagraphNo())
                        .booleanValue();
            } else {
                targetExists = true;
                _multilingualCellParagraphTargetExists.put(getCurrentMultilingualParagraphNo(), targetExists);
            }
            return targetExists;
        } else {
            return _targetExists;
        }
    }

    private ExcelObject getExcelObject() {
        return _excelObject;
    }

    private List<ExcelCharacters> getExcelCharacters() {
        // Each per-paragraph getter follows this pattern: look up the current paragraph number
        // and, if it is absent, store a default (empty list, 0, empty buffer, empty string, empty
        // stack, fresh flags, null underline). Later calls then share the same object.
        if (isMultilingualCellParagraph()) {
            List<ExcelCharacters> excelCharacters;
            if (_multilingualCellParagraphExcelCharacters.containsKey(getCurrentMultilingualParagraphNo())) {
                excelCharacters = _multilingualCellParagraphExcelCharacters.get(getCurrentMultilingualParagraphNo());
            } else {
                excelCharacters = new LinkedList<ExcelCharacters>();
                _multilingualCellParagraphExcelCharacters.put(getCurrentMultilingualParagraphNo(), excelCharacters);
            }
            return excelCharacters;
        } else {
            return _excelCharacters;
        }
    }

    /**
     * Offset in the buffer where the next run starts.
     */
    private int getCharacterStart() {
        if (isMultilingualCellParagraph()) {
            int characterStart;
            if (_multilingualCellParagraphCharacterStart.containsKey(getCurrentMultilingualParagraphNo())) {
                characterStart = _multilingualCellParagraphCharacterStart.get(getCurrentMultilingualParagraphNo())
                        .intValue();
            } else {
                characterStart = 0;
                _multilingualCellParagraphCharacterStart.put(getCurrentMultilingualParagraphNo(), characterStart);
            }
            return characterStart;
        } else {
            return _characterStart;
        }
    }

    private StringBuffer getCollectedText() {
        if (isMultilingualCellParagraph()) {
            StringBuffer collectedText;
            if (_multilingualCellParagraphCollectedText.containsKey(getCurrentMultilingualParagraphNo())) {
                collectedText = _multilingualCellParagraphCollectedText.get(getCurrentMultilingualParagraphNo());
            } else {
                collectedText = new StringBuffer();
                _multilingualCellParagraphCollectedText.put(getCurrentMultilingualParagraphNo(), collectedText);
            }
            return collectedText;
        } else {
            return _collectedText;
        }
    }

    /**
     * Last text passed to handleText for this object or paragraph; empty after a reset.
     */
    protected String getTextForAppending() {
        if (isMultilingualCellParagraph()) {
            String textForAppending;
            if (_multilingualCellParagraphTextForAppending.containsKey(getCurrentMultilingualParagraphNo())) {
                textForAppending = _multilingualCellParagraphTextForAppending.get(getCurrentMultilingualParagraphNo());
            } else {
                textForAppending = StringUtils.EMPTY;
                _multilingualCellParagraphTextForAppending.put(getCurrentMultilingualParagraphNo(), textForAppending);
            }
            return textForAppending;
        } else {
            return _textForAppending;
        }
    }

    private Stack<FontFormatInfo> getFontFormatInfos() {
        if (isMultilingualCellParagraph()) {
            Stack<FontFormatInfo> fontFormatInfos;
            if (_multilingualCellParagraphFontFormatInfos.containsKey(getCurrentMultilingualParagraphNo())) {
                fontFormatInfos = _multilingualCellParagraphFontFormatInfos.get(getCurrentMultilingualParagraphNo());
            } else {
                fontFormatInfos = new Stack<FontFormatInfo>();
                _multilingualCellParagraphFontFormatInfos.put(getCurrentMultilingualParagraphNo(), fontFormatInfos);
            }
            return fontFormatInfos;
        } else {
            return _fontFormatInfos;
        }
    }

    private StyleFontInfo getStyleFontInfo() {
        if (isMultilingualCellParagraph()) {
            StyleFontInfo styleFontInfo;
            if (_multilingualCellParagraphStyleFontInfo.containsKey(getCurrentMultilingualParagraphNo())) {
                styleFontInfo = _multilingualCellParagraphStyleFontInfo.get(getCurrentMultilingualParagraphNo());
            } else {
                styleFontInfo = new StyleFontInfo();
                _multilingualCellParagraphStyleFontInfo.put(getCurrentMultilingualParagraphNo(), styleFontInfo);
            }
            return styleFontInfo;
        } else {
            return _styleFontInfo;
        }
    }

    private Integer getUnderlinedType() {
        // Underline type from the latest open underline placeable; null when none is open.
        if (isMultilingualCellParagraph()) {
            Integer underlinedType;
            if (_multilingualCellParagraphUnderlinedType.containsKey(getCurrentMultilingualParagraphNo())) {
                underlinedType = _multilingualCellParagraphUnderlinedType.get(getCurrentMultilingualParagraphNo());
            } else {
                underlinedType = null;
                _multilingualCellParagraphUnderlinedType.put(getCurrentMultilingualParagraphNo(), underlinedType);
            }
            return underlinedType;
        } else {
            return _underlinedType;
        }
    }

    private boolean isMultilingualCellParagraphInitialized() {
        return _multilingualCellParagraphInitialized;
    }

    // ---------------------------------------------------
    // Instance Methods (Setters)
    // ---------------------------------------------------

    private void setFiltersVersion(String filtersVersion) {
        this._filtersVersion = filtersVersion;
    }

    /**
     * Sets current paragraph.
     * 
     * @param paragraph
     *            current paragraph
     */
    public void setCurrentParagraph(XliffParagraph paragraph) {
        this._currentParagraph = paragraph;
    }

    /**
     * Sets current multilingual paragraph number.
     * 
     * @param currentMultilingualParagraphNo
     *            current multilingual paragraph number
     */
    public void setCurrentMultilingualParagraphNo(Integer currentMultilingualParagraphNo) {
        // Selects which per-paragraph state all getters and setters use, and which target cell
        // alignCell picks.
        this._currentMultilingualParagraphNo = currentMultilingualParagraphNo;
    }

    /**
     * Sets multilingual paragraph number.
     * 
     * @param multilingualParagraphNo
     *            multilingual paragraph number
     */
    public void setMultilingualParagraphNo(Integer multilingualParagraphNo) {
        // Drives the loop in alignNonTranslatableObject and the last-paragraph test.
        this._multilingualParagraphNo = multilingualParagraphNo;
    }

    /**
     * Sets whether break strategy is used.
     * 
     * @param isBreakStrategy
     *            true - if break strategy is used; otherwise false
     */
    public void setIsBreakStrategy(boolean isBreakStrategy) {
        // Turns on prepending a pending leading soft return in handleText.
        this._isBreakStrategy = isBreakStrategy;
    }

    /**
     * Sets whether current target exists.
     * 
     * @param targetExists
     *            true - if target exists; otherwise false
     */
    public void setTargetExists(boolean targetExists) {
        // During construction no object is set, so the flag goes to the single field. Once a
        // multilingual cell paragraph is current, it is stored under the current paragraph number.
        if (getExcelObject() != null && isMultilingualCellParagraph()) {
            _multilingualCellParagraphTargetExists.put(getCurrentMultilingualParagraphNo(), targetExists);
        } else {
            _targetExists = targetExists;
        }
    }

    private void setExcelObject(ExcelObject excelObject) {
        _excelObject = excelObject;
    }

    private void setCharacterStart(int characterStart) {
        // Like the setters below, this writes to the per-paragraph map entry for the current
        // number when a multilingual cell paragraph is current, and to the single field otherwise.
        if (isMultilingualCellParagraph()) {
            _multilingualCellParagraphCharacterStart.put(getCurrentMultilingualParagraphNo(), characterStart);
        } else {
            _characterStart = characterStart;
        }
    }

    protected void setTextForAppending(String text) {
        if (isMultilingualCellParagraph()) {
            _multilingualCellParagraphTextForAppending.put(getCurrentMultilingualParagraphNo(), text);
        } else {
            _textForAppending = text;
        }
    }

    private void setUnderlinedType(Integer underlinedType) {
        if (isMultilingualCellParagraph()) {
            _multilingualCellParagraphUnderlinedType.put(getCurrentMultilingualParagraphNo(), underlinedType);
        } else {
            _underlinedType = underlinedType;
        }
    }

    private void setMultilingualCellParagraphInitialized(boolean isInitialized) {
        _multilingualCellParagraphInitialized = isInitialized;
    }

}
