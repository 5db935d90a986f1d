/*
 * Renders translation segments into a Word document through the Aspose DocumentBuilder, one
 * bordered table row per segment with optional ID or ordinal, source, target and score cells. The
 * export path walks a SegmentProvider, writes a warning line, then one named table per contained
 * document; the deprecated createPreview paths either build one table from an XliffDocument or
 * align the XLIFF content into a supplied Word template. Content cell widths are percentages held
 * in a mutable field that each build recomputes from the configuration before writing its header
 * row, and the cell writers bracket their work with pushFont and popFont.
 */
package org.brarimex.filters3.msoffice.preview;

import com.aspose.words.Cell;
import com.aspose.words.CellFormat;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Font;
import com.aspose.words.LineStyle;
import com.aspose.words.PreferredWidth;
import com.aspose.words.Table;
import com.aspose.words.Underline;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.SegmentProvider;
import org.brarimex.filters3.msoffice.word.WordDocumentAligner;
import org.brarimex.filters3.msoffice.word.WordLanguageHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.LCID;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.StylePlaceable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffScore;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.model.XliffTargetStateQualifierEnum;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public class WordDocumentPreviewer implements DocumentPreviewer {
    private static final Log _logger = LogFactory.getLog(WordDocumentPreviewer.class);

    /**
     * Written in the score cell instead of a number when the target's state qualifier is ALIGNED
     * or CLIENT_PROVIDED respectively.
     */
    private static final String ALIGN_SCORE_VALUE = "Align";
    private static final String CLIENT_SCORE_VALUE = "Client";

    /**
     * Column widths are percentages of the table width, applied through PreferredWidth.fromPercent
     * in insertCell.
     */
    private final double SEGMENT_ORDINAL_NUMBER_COLUMN_WIDTH = 11;

    private final double SEGMENT_ID_COLUMN_WIDTH = 11;

    private final double SEGMENT_SCORE_COLUMN_WIDTH = 9;

    /**
     * Percentage width of each source or target cell, overwritten by the calculateCellsWidth
     * methods at the start of every build; the initial 44.5 equals (100 - 11) / 2, the value for
     * an ordinal column plus source and target columns without score.
     */
    private double SEGMENT_CONTENT_CELL_WIDTH = 44.5;

    private WordLanguageHelper _wordLanguageHelper;

    /**
     * Replaced by setConfiguration(WordDocumentPreviewerConfiguration), changed in place by
     * setConfiguration(Configuration), and read afresh by each build.
     */
    private WordDocumentPreviewerConfiguration _configuration;

    public WordDocumentPreviewer() {
        _wordLanguageHelper = new WordLanguageHelper();
        _configuration = new WordDocumentPreviewerConfiguration();
    }

    @Override
    @Deprecated
    public void createPreview(XliffDocument doc, File resultFile) {
        // Starts from a blank document, since no input stream is given, and fills it with one
        // table whose rows are numbered from 1.
        Document doc1 = getWordDocumentInstance();

        DocumentBuilder builder = null;
        try {
            builder = new DocumentBuilder(doc1);
        } catch (Exception sx) {
            throw new RuntimeException(Messages.getString("WordDocumentPreviewer.0"), sx); //$NON-NLS-1$
        }

        try {
            buildDocument(doc, builder);
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("WordDocumentPreviewer.1"), e); //$NON-NLS-1$
        }

        save(doc1, resultFile.getAbsolutePath());
    }

    @Override
    @Deprecated
    public void createPreview(XliffDocument doc, File wordSourceFile, File resultFile) throws XliffNotificationException {
        InputStream inStream = null;

        try {
            // The stream stays open until the Aspose document has been created from it and the
            // aligner has written the XLIFF content into it, then it is closed before saving.
            inStream = new FileInputStream(wordSourceFile);
        } catch (IOException e) {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException innereEx) {
                    _logger.error(innereEx);
                }
            }

            throw new RuntimeException(Messages.getString("WordDocumentPreviewer.2"), e); //$NON-NLS-1$
        }

        Document doc1 = getWordDocumentInstance(inStream);
        WordDocumentAligner aligner = new WordDocumentAligner(doc1, doc);
        aligner.align();

        try {
            inStream.close();
        } catch (IOException e) {
            throw new RuntimeException(Messages.getString("WordDocumentPreviewer.3"), e); //$NON-NLS-1$
        }

        save(doc1, resultFile.getAbsolutePath());
    }

    @Override
    public void export(SegmentProvider segmentProvider, File exportedFile) {
        // Builds a blank document holding a warning line and one table per provider document, then
        // saves it to the file's absolute path; builder and build failures are rethrown as
        // RuntimeException with localized messages.
        Document doc1 = getWordDocumentInstance();

        DocumentBuilder builder = null;
        try {
            builder = new DocumentBuilder(doc1);
        } catch (Exception sx) {
            throw new RuntimeException(Messages.getString("WordDocumentPreviewer.0"), sx); //$NON-NLS-1$
        }

        try {
            buildDocument(segmentProvider, builder);
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("WordDocumentPreviewer.1"), e); //$NON-NLS-1$
        }

        save(doc1, exportedFile.getAbsolutePath());
    }

    /**
     * Sets user configuration to be used for document creation.
     * <p>
     *
     * @param config
     *            user configuration
     */
    @Override
    public void setConfiguration(Configuration config) {
        // Only the ADD_SCORE_COLUMN key is read, defaulting to false when absent; it is written
        // into the current configuration object, so an object passed earlier through the other
        // overload is changed too. A null argument leaves everything as it was.
        if (config != null) {
            WordDocumentPreviewerConfiguration previewConfig = getConfiguration();
            boolean addScore = config.getBoolean(ADD_SCORE_COLUMN, false);
            previewConfig.setAddScoreColumn(addScore);
        }
    }

    /**
     * Sets user configuration to be used for document creation.
     * <p>
     *
     * @param config
     *            user configuration
     */
    @Override
    public void setConfiguration(WordDocumentPreviewerConfiguration config) {
        // A null argument keeps the current configuration; otherwise the object is stored by
        // reference, so later changes the caller makes to it affect the next build.
        if (config != null) {
            _configuration = config;
        }
    }

    private void buildDocument(SegmentProvider segmentProvider, DocumentBuilder builder)
            throws Exception {
        Locale sourceLocale = segmentProvider.getSourceLocale();
        Locale targetLocale = segmentProvider.getTargetLocale();
        WordDocumentPreviewerConfiguration config = getConfiguration();

        // Documents are written in index order, and segment indexes run across all of them rather
        // than restarting per document.
        int documentsCount = segmentProvider.getDocumentsCount();
        // Widths must be computed before writeInfoRowWithSegmentId, which already inserts content
        // cells of SEGMENT_CONTENT_CELL_WIDTH.
        calculateCellsWidthWithSegmentId(config);

        int segmentCount = 0;
        writeWarrnigMessage(builder);

        // Process all documents in segmentProvider
        for (int j = 0; j < documentsCount; j++) {
            builder.writeln(segmentProvider.getDocumentName(j));
            writeInfoRowWithSegmentId(builder, sourceLocale, targetLocale, config);

            // increase segment count with segments number of this document to
            // determine at which count do the next document segments start
            int i = segmentCount;
            segmentCount += segmentProvider.getSegmentsCount(j);

            // Example: with two documents of 3 and 2 segments, the first pass covers indexes 0 to
            // 2 and the second runs from 3 to 4, so getSegment and getSegmentId always receive
            // global indexes.
            for (; i < segmentCount; i++) {
                XliffSegment xliffSegment = segmentProvider.getSegment(i);
                // write segment ID
                if (config.isAddSegmentIdColumn()) {
                    String segmentId = segmentProvider.getSegmentId(i);
                    writeSegmentCell(builder, segmentId);
                }

                if (!config.isTargetColumnOnly()) {
                    XliffSource source = xliffSegment.getSource();
                    Iterator<TextHolder> itr = source.getTextHolderIterator().iterator();
                    writeSegmentContentCell(builder, itr, sourceLocale);
                }

                XliffTarget target = xliffSegment.getTarget();
                // A segment without a target still gets an empty content cell so the row keeps its
                // target column.
                if (target != null) {
                    Iterator<TextHolder> itr = target.getTextHolderIterator().iterator();
                    writeSegmentContentCell(builder, itr, targetLocale);
                } else {
                    insertCell(builder, SEGMENT_CONTENT_CELL_WIDTH);
                }

                if (config.isAddScoreColumn()) {
                    // Without a target both score and qualifier are null, and writeScore then
                    // leaves the score cell empty.
                    XliffScore score = (target == null) ? null : target.getScore();
                    XliffTargetStateQualifierEnum stateQualifier = (target == null ? null
                            : target.getStateQualifier());
                    writeScore(builder, score, stateQualifier);
                }

                builder.endRow();
            }

            // endTable closes this document's table so the next document name starts a new
            // paragraph and a new table; auto-fit is turned off so Word does not resize the cells
            // away from their percentage widths.
            Table table = builder.endTable();
            table.setAllowAutoFit(false);

            builder.writeln();
            builder.setBold(false);
        }
    }

    private void buildDocument(XliffDocument doc, DocumentBuilder builder) throws Exception {
        Locale sourceLocale = doc.getSourceLocale();
        Locale targetLocale = doc.getTargetLocale();
        WordDocumentPreviewerConfiguration config = getConfiguration();

        // Widths are set before the header row as in the export path, here subtracting the ordinal
        // column instead of the ID column.
        calculateCellsWidthWithOrdinalNumber(config);

        // Ordinals start at 1 and are incremented for every segment even when the ordinal column
        // is hidden.
        MutableInt segmentCounter = new MutableInt(1);
        writeInfoRowWithOrdinalNumber(builder, sourceLocale, targetLocale, config);

        // write one table row per segment
        XliffDocument.XliffParagraphIterator paragraphIterator = doc.getParagraphIterator();
        while (paragraphIterator.hasNext()) {
            XliffParagraph xliffParagraph = paragraphIterator.next();

            XliffParagraph.XliffSegmentIterator iterator = xliffParagraph.getSegmentsIterator();
            while (iterator.hasNext()) {
                XliffSegment xliffSegment = iterator.next();

                if (config.isAddOrdinalNumberColumn()) {
                    writeSegmentCell(builder, segmentCounter);
                }
                segmentCounter.increment();

                if (!config.isTargetColumnOnly()) {
                    XliffSource source = xliffSegment.getSource();
                    Iterator<TextHolder> itr = source.getTextHolderIterator().iterator();
                    writeSegmentContentCell(builder, itr, sourceLocale);
                }

                XliffTarget target = xliffSegment.getTarget();
                // A segment without a target gets an empty target cell and its row is closed here,
                // skipping the target text writer.
                if (target == null) {
                    insertCell(builder, SEGMENT_CONTENT_CELL_WIDTH);
                    builder.endRow();

                    continue;
                }

                Iterator<TextHolder> itr = target.getTextHolderIterator().iterator();
                writeSegmentContentCell(builder, itr, targetLocale);
                builder.endRow();
            }
        }

        // All paragraphs share a single table, closed once after the last segment.
        Table table = builder.endTable();
        table.setAllowAutoFit(false);
    }

    /**
     * Example: with the ID and score columns on and both source and target shown, the content
     * width is (100 - 11 - 9) / 2 = 40, so a row totals 11 + 40 + 40 + 9 = 100 percent.
     */
    private void calculateCellsWidthWithSegmentId(WordDocumentPreviewerConfiguration config) {
        SEGMENT_CONTENT_CELL_WIDTH = 100;

        if (config.isAddSegmentIdColumn()) {
            SEGMENT_CONTENT_CELL_WIDTH -= SEGMENT_ID_COLUMN_WIDTH;
        }

        calculateOtherCellsWidth(config);
    }

    /**
     * Same calculation as calculateCellsWidthWithSegmentId but subtracting the ordinal column
     * width; both columns are 11 wide, so equal flags give equal results.
     */
    private void calculateCellsWidthWithOrdinalNumber(WordDocumentPreviewerConfiguration config) {
        SEGMENT_CONTENT_CELL_WIDTH = 100;

        if (config.isAddOrdinalNumberColumn()) {
            SEGMENT_CONTENT_CELL_WIDTH -= SEGMENT_ORDINAL_NUMBER_COLUMN_WIDTH;
        }

        calculateOtherCellsWidth(config);
    }

    /**
     * Subtracts the score column first, then halves the remainder between source and target unless
     * only the target is shown; halving first would take the score width from each content cell.
     * Example: target only with an ID column and no score gives 100 - 11 = 89.
     */
    private void calculateOtherCellsWidth(WordDocumentPreviewerConfiguration config) {
        if (config.isAddScoreColumn()) {
            SEGMENT_CONTENT_CELL_WIDTH -= SEGMENT_SCORE_COLUMN_WIDTH;
        }

        if (!config.isTargetColumnOnly()) {
            SEGMENT_CONTENT_CELL_WIDTH /= 2;
        }
    }

    private WordDocumentPreviewerConfiguration getConfiguration() {
        return _configuration;
    }

    private Document getWordDocumentInstance() {
        return getWordDocumentInstance(null);
    }

    /**
     * Each call hands the classpath resource /aspose.license to the factory before creating the
     * document; with a null stream the no-argument factory method is used, otherwise the document
     * is created from the given stream.
     */
    private Document getWordDocumentInstance(InputStream is) {
        AsposeFactory asposeFactory = new AsposeFactory();

        InputStream stream = getClass().getResourceAsStream("/aspose.license"); //$NON-NLS-1$
        asposeFactory.setWordLicenseFile(stream);

        Document wordDocument;
        if (is != null) {
            wordDocument = asposeFactory.createDocumentInstance(is);
        } else {
            wordDocument = asposeFactory.createDocumentInstance();
        }

        return wordDocument;
    }

    private WordLanguageHelper getWordLanguageHelper() {
        return _wordLanguageHelper;
    }

    /**
     * Chooses how a typed placeable appears by formatting mode: WYSIWYG turns style placeables
     * into font changes, HTML writes them as tags from HtmlTagsConstants, and PLACEHOLDER writes
     * {ut} for every placeable; non-style placeables become {ut} in every mode.
     */
    private void handlePlaceables(DocumentBuilder builder, TextHolder textHolder) throws Exception {
        switch (getConfiguration().getFormatting()) {
            case WYSIWYG:
                if (textHolder instanceof StylePlaceable) {
                    StylePlaceable placeable = (StylePlaceable) textHolder;
                    handleStylePlaceable(builder, placeable);
                } else {
                    builder.write(PLACEABLE);
                }
                break;
            case HTML:
                if (textHolder instanceof StylePlaceable) {
                    StylePlaceable placeable = (StylePlaceable) textHolder;
                    writeHtmlTag(builder, placeable);
                } else {
                    builder.write(PLACEABLE);
                }
                break;
            case PLACEHOLDER:
                builder.write(PLACEABLE);
                break;
        }
    }

    /**
     * Closing type OPEN switches the attribute on and any other closing type switches it off.
     * Because this changes the builder's current font, text written after it in the same cell
     * takes the style; writeSegmentContentCell pops the font at the end, so an unclosed bold does
     * not reach the next cell. Unrecognized type names are written as {ut}.
     */
    private void handleStylePlaceable(DocumentBuilder builder, StylePlaceable placeable)
            throws Exception {
        // process the html style placeables as word formatted text
        Font font = builder.getFont();
        boolean state = placeable.getClosingType() == PlaceableClosingType.OPEN;
        String type = placeable.getType().getType();

        switch (type) {
            case "bold":
                font.setBold(state);
                break;
            case "italic":
                font.setItalic(state);
                break;
            case "underlined":
                font.setUnderline(state ? Underline.SINGLE : Underline.NONE);
                break;
            case "x-strike-through":
                font.setStrikeThrough(state);
                break;
            case "x-sup":
                font.setSuperscript(state);
                break;
            case "x-sub":
                font.setSubscript(state);
                break;
            // Unknown style
            default:
                builder.write(PLACEABLE);
        }
    }

    /**
     * Each cell gets a preferred width in percent and single-line borders; text the builder writes
     * goes into this cell until the next insertCell or endRow.
     */
    private void insertCell(DocumentBuilder builder, double cellWidth) throws Exception {
        Cell cell = builder.insertCell();
        final CellFormat format = cell.getCellFormat();

        format.setPreferredWidth(PreferredWidth.fromPercent(cellWidth));
        format.getBorders().setLineStyle(LineStyle.SINGLE);
    }

    /**
     * Save errors are wrapped in an unchecked RuntimeException with a localized message.
     */
    private void save(Document doc, String fileName) {
        try {
            doc.save(fileName);
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("WordDocumentPreviewer.4"), e); //$NON-NLS-1$
        }
    }

    /**
     * Same type names and OPEN rule as handleStylePlaceable, but the style appears as literal
     * text: an opening bold placeable writes <b> and its closing partner </b>.
     */
    private void writeHtmlTag(DocumentBuilder builder, StylePlaceable placeable) throws Exception {
        // process the html style placeables as html tags
        boolean state = placeable.getClosingType() == PlaceableClosingType.OPEN;
        String type = placeable.getType().getType();

        switch (type) {
            case "bold":
                builder.write(state ? HtmlTagsConstants.OPEN_BOLD
                        : HtmlTagsConstants.CLOSE_BOLD);
                break;
            case "italic":
                builder.write(state ? HtmlTagsConstants.OPEN_ITALIC
                        : HtmlTagsConstants.CLOSE_ITALIC);
                break;
            case "underlined":
                builder.write(state ? HtmlTagsConstants.OPEN_UNDERLINE
                        : HtmlTagsConstants.CLOSE_UNDERLINE);
                break;
            case "x-strike-through":
                builder.write(state ? HtmlTagsConstants.OPEN_STRIKE_THROUGH
                        : HtmlTagsConstants.CLOSE_STRIKE_THROUGH);
                break;
            case "x-sup":
                builder.write(state ? HtmlTagsConstants.OPEN_SUPERSCRIPT
                        : HtmlTagsConstants.CLOSE_SUPERSCRIPT);
                break;
            case "x-sub":
                builder.write(state ? HtmlTagsConstants.OPEN_SUBSCRIPT
                        : HtmlTagsConstants.CLOSE_SUBSCRIPT);
                break;
            // Unknown style
            default:
                builder.write(PLACEABLE);
        }
    }

    /**
     * Opens the bold header row; the font pushed here is popped by writeOtherInfoRows after
     * endRow, so the two must run as a pair.
     */
    private void writeInfoRowWithSegmentId(DocumentBuilder builder, Locale sourceLocale,
            Locale targetLocale, WordDocumentPreviewerConfiguration config) throws Exception {
        builder.pushFont();
        builder.setBold(true);

        if (config.isAddSegmentIdColumn()) {
            insertCell(builder, SEGMENT_ID_COLUMN_WIDTH);

            builder.write(ID);
        }

        writeOtherInfoRows(builder, sourceLocale, targetLocale, config);
    }

    private void writeInfoRowWithOrdinalNumber(DocumentBuilder builder, Locale sourceLocale,
            Locale targetLocale, WordDocumentPreviewerConfiguration config) throws Exception {
        builder.pushFont();
        builder.setBold(true);
        if (config.isAddOrdinalNumberColumn()) {
            insertCell(builder, SEGMENT_ORDINAL_NUMBER_COLUMN_WIDTH);

            builder.write(ID);
        }

        writeOtherInfoRows(builder, sourceLocale, targetLocale, config);
    }

    /**
     * Header labels have the form language, space, country in parentheses, built from the locale's
     * display names; the source column is left out when only the target column is shown, and the
     * target column needs a non-null target locale.
     */
    private void writeOtherInfoRows(DocumentBuilder builder, Locale sourceLocale,
            Locale targetLocale, WordDocumentPreviewerConfiguration config) throws Exception {
        if (!config.isTargetColumnOnly()) {
            insertCell(builder, SEGMENT_CONTENT_CELL_WIDTH);
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(sourceLocale.getDisplayLanguage());
            strBuilder.append(LANGUAGE_DELIMITER);
            strBuilder.append(OPEN_PARENTHESIS);
            strBuilder.append(sourceLocale.getDisplayCountry());
            strBuilder.append(CLOSE_PARENTHESIS);
            builder.write(strBuilder.toString());
        }

        if (targetLocale != null) {
            insertCell(builder, SEGMENT_CONTENT_CELL_WIDTH);
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(targetLocale.getDisplayLanguage());
            strBuilder.append(LANGUAGE_DELIMITER);
            strBuilder.append(OPEN_PARENTHESIS);
            strBuilder.append(targetLocale.getDisplayCountry());
            strBuilder.append(CLOSE_PARENTHESIS);

            builder.write(strBuilder.toString());
        }

        if (config.isAddScoreColumn()) {
            insertCell(builder, SEGMENT_SCORE_COLUMN_WIDTH);
            builder.write(SEGMENT_SCORE_COLUMN);
        }

        builder.endRow();
        builder.popFont();
    }

    /**
     * The state qualifier wins over the numeric score: an aligned target shows Align even with a
     * score of 85, a target with no qualifier and score 85 shows 85, and with neither the cell
     * stays empty.
     */
    private void writeScore(DocumentBuilder build, XliffScore score,
            XliffTargetStateQualifierEnum stateQualifier) throws Exception {
        build.pushFont();
        insertCell(build, SEGMENT_SCORE_COLUMN_WIDTH);

        if (XliffTargetStateQualifierEnum.ALIGNED == stateQualifier) {
            build.write(ALIGN_SCORE_VALUE);
        } else if (XliffTargetStateQualifierEnum.CLIENT_PROVIDED == stateQualifier) {
            build.write(CLIENT_SCORE_VALUE);
        } else if (score != null) {
            build.write(Integer.toString(score.getValue()));
        }

        build.popFont();
    }

    /**
     * Writes the counter's current value as decimal text; the caller increments it afterwards.
     */
    private void writeSegmentCell(DocumentBuilder builder, MutableInt segmentCounter)
            throws Exception {
        builder.pushFont();
        insertCell(builder, SEGMENT_ORDINAL_NUMBER_COLUMN_WIDTH);

        builder.write(segmentCounter.toString());
        builder.popFont();
    }

    private void writeSegmentCell(DocumentBuilder builder, String segmentId) throws Exception {
        builder.pushFont();
        insertCell(builder, SEGMENT_ID_COLUMN_WIDTH);

        builder.write(segmentId);
        builder.popFont();
    }

    /**
     * Locale ID and bidi flags are set on the builder before the cell is inserted so the cell's
     * text uses them; right-to-left locales get bidi on, others off, and a null locale keeps the
     * current settings. Plain text goes through WordLanguageHelper, typed placeables through
     * handlePlaceables.
     */
    private void writeSegmentContentCell(DocumentBuilder builder,
            Iterator<TextHolder> textHolderIterator, Locale locale) throws Exception {
        builder.pushFont();
        if (locale != null) {
            builder.getFont().setLocaleId(new Integer(LCID.getLocaleId(locale)));

            // aligns left and right depending on the locale of the text
            final boolean isBiDirectional = locale.isRTL();
            builder.getCurrentParagraph().getParagraphFormat().setBidi(isBiDirectional);
            builder.getFont().setBidi(isBiDirectional);
        }

        insertCell(builder, SEGMENT_CONTENT_CELL_WIDTH);

        TextHolder textHolder;
        WordLanguageHelper wordLanguageHelper = getWordLanguageHelper();

        while (textHolderIterator.hasNext()) {
            textHolder = textHolderIterator.next();
            if (textHolder instanceof TypedPlaceable) {
                handlePlaceables(builder, textHolder);
            } else {
                wordLanguageHelper.writeText(builder, textHolder.getText());
            }
        }

        builder.popFont();
    }

    /**
     * Writes a bold red warning paragraph above the tables; only the export path calls it.
     */
    private void writeWarrnigMessage(DocumentBuilder builder) throws Exception {
        builder.pushFont();
        builder.setBold(true);
        builder.getFont().setColor(Color.RED);
        builder.writeln(WARNING_MESSAGE);
        builder.popFont();
    }
}
