/*
 * Exports the segment notes of a translation to a Word document as a table with one row per note,
 * giving the segment number, source and target text next to the note's type, text, author and
 * timestamp. Both export methods create a document, drive a DocumentBuilder through buildDocument
 * and save the result, wrapping failures in RuntimeException. Formatting is applied by setting the
 * builder's font and cell format before each insertCell or write, so state set by one helper
 * carries into the next cell and calls must keep their order.
 */
package org.brarimex.filters3.msoffice.export;

import com.aspose.words.CellFormat;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Font;
import com.aspose.words.PreferredWidth;
import com.aspose.words.Table;

import java.awt.Color;
import java.io.File;
import java.util.Iterator;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.SegmentProvider;
import org.brarimex.filters3.msoffice.word.WordLanguageHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.codeset.LCID;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSegmentNote;

public class ExportNotes implements IExporter {

    /**
     * Header text and preferred width, as a percent of the table width, of each column; the widths
     * add up to 99.8.
     */
    private enum ColumnData {

        CREATOR_ID(Messages.getString("ExportNotes.0"), 9.5),
        DATE(Messages.getString("ExportNotes.1"), 12.3),
        ID(Messages.getString("ExportNotes.2"), 4.8),
        NOTES(Messages.getString("ExportNotes.3"), 22.6),
        SOURCE(Messages.getString("ExportNotes.4"), 21.2),
        TARGET(Messages.getString("ExportNotes.5"), 21.2),
        TYPE(Messages.getString("ExportNotes.6"), 8.2);

        private double _preferredWidth;
        private String _text;

        private ColumnData(String text, double preferredWidth) {
            _text = text;
            _preferredWidth = preferredWidth;
        }

        public double getPreferredWidth() {
            return _preferredWidth;
        }

        public String getText() {
            return _text;
        }
    }

    /**
     * Header order of the columns. It must match the order in which writeRow fills a row (ID,
     * source, target, then the four note cells from writeNote), or cells land under the wrong
     * headers.
     */
    private static final ColumnData[] COLUMN_DATA = { ColumnData.ID,
            ColumnData.SOURCE, ColumnData.TARGET, ColumnData.TYPE,
            ColumnData.NOTES, ColumnData.CREATOR_ID, ColumnData.DATE };

    private static final Color DATA_CELL_BACKGROUND_COLOR = Color.WHITE;

    /**
     * Written in place of each typed placeable, so tags show as this marker instead of their text.
     */
    public static final String PLACEABLE = "{ut}"; //$NON-NLS-1$

    private static final Color TEXT_COLOR = Color.BLACK;
    // Fonts
    private static final String FONT_NAME = "Times New Roman"; //$NON-NLS-1$
    private static final int DOC_NAME_FONT_SIZE = 12;
    private static final int TABLE_FONT_SIZE = 10;

    private static final Color HEADER_CELL_BACKGROUND_COLOR = new Color(198,
            217, 241);
    private static final Color HEADER_CELL_TEXT_COLOR = new Color(192, 0, 0);

    private static final Log _logger = LogFactory.getLog(ExportNotes.class);

    private WordLanguageHelper _wordLanguageHelper = null;

    public ExportNotes() {
        super();
        _wordLanguageHelper = new WordLanguageHelper();
    }

    /**
     * Builder creation and document building are wrapped separately with their own messages, and
     * save wraps its own failure, so these failures leave as a RuntimeException with the cause
     * attached.
     */
    @Override
    public void export(SegmentProvider segmentProvider, File exportFile) {
        Document wordDocument = getWordDocumentInstance();

        DocumentBuilder documentBuilder = null;
        try {
            documentBuilder = new DocumentBuilder(wordDocument);
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("ExportNotes.8"), e); //$NON-NLS-1$
        }

        try {
            buildDocument(segmentProvider, documentBuilder);
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("ExportNotes.9"), e); //$NON-NLS-1$
        }

        save(wordDocument, exportFile.getAbsolutePath());
    }

    /**
     * Same steps as the other export, but builds one table for the whole XLIFF document with no
     * document-name headings.
     */
    @Override
    public void export(XliffDocument xliffDocument, File exportFile) {
        Document wordDocument = getWordDocumentInstance();

        DocumentBuilder documentBuilder = null;
        try {
            documentBuilder = new DocumentBuilder(wordDocument);
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("ExportNotes.8"), e); //$NON-NLS-1$
        }

        try {
            buildDocument(xliffDocument, documentBuilder);
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("ExportNotes.9"), e); //$NON-NLS-1$
        }

        save(wordDocument, exportFile.getAbsolutePath());
    }

    /**
     * Adds one header cell sized from the column's percentage width; the shading, bold and color
     * come from the setHeaderCellFormat call made before the header row.
     */
    private void addHeaderCell(DocumentBuilder builder, ColumnData columnData)
            throws Exception {
        builder.insertCell();
        builder.getCellFormat()
                .setPreferredWidth(
                        PreferredWidth.fromPercent(columnData
                                .getPreferredWidth()));
        builder.write(columnData.getText());
    }

    /**
     * Writes, for each document, its name and a table of its noted segments. Numbers restart at 1
     * in each table and count every segment, with or without notes, so a number gives the
     * segment's position in its document. With 3 segments in document 0 and 2 in document 1,
     * document 1 reads global indexes 3 and 4 and shows them as 1 and 2.
     */
    private void buildDocument(SegmentProvider segmentProvider,
            DocumentBuilder documentBuilder) throws Exception {
        Locale sourceLocale = segmentProvider.getSourceLocale();
        Locale targetLocale = segmentProvider.getTargetLocale();
        int documentsCount = segmentProvider.getDocumentsCount();

        int segmentCount = 0;
        documentBuilder.getPageSetup().setOrientation(2);
        for (int j = 0; j < documentsCount; j++) {
            MutableInt segmentCounter = new MutableInt(1);
            writeDocumentName(segmentProvider.getDocumentName(j), documentBuilder);
            initializeTable(documentBuilder);
            setHeaderCellFormat(documentBuilder);
            createTableHeader(documentBuilder);
            // segment indexes run on across all documents
            int i = segmentCount;
            segmentCount += segmentProvider.getSegmentsCount(j);
            for (; i < segmentCount; i++) {
                XliffSegment segment = segmentProvider.getSegment(i);
                if (segment.getSegmentNoteCount() > 0) {
                    writeRow(segmentCounter.toString(), segment,
                            documentBuilder, sourceLocale, targetLocale);
                }
                segmentCounter.increment();
            }
            // Auto-fit is turned off only for tables built in this path; the XLIFF path leaves the
            // table as endTable returns it.
            Table table = documentBuilder.endTable();
            table.setAllowAutoFit(false);
            // An empty paragraph separates this table from the next document's name.
            documentBuilder.writeln();
        }
    }

    /**
     * Numbers segments from 1 across the whole document. As in the provider version, segments
     * without notes are counted too, so the shown numbers skip wherever segments have no notes.
     */
    private void buildDocument(XliffDocument xliffDocument,
            DocumentBuilder documentBuilder) throws Exception {
        Locale sourceLocale = xliffDocument.getSourceLocale();
        Locale targetLocale = xliffDocument.getTargetLocale();
        MutableInt segmentCounter = new MutableInt(1);
        documentBuilder.getPageSetup().setOrientation(2);
        initializeTable(documentBuilder);
        setHeaderCellFormat(documentBuilder);
        createTableHeader(documentBuilder);

        int segmentCount = xliffDocument.getTotalSegmentCount();
        for (int i = 0; i < segmentCount; i++) {
            XliffSegment segment = xliffDocument.getSegment(i);
            if (segment.getSegmentNoteCount() > 0) {
                writeRow(segmentCounter.toString(), segment, documentBuilder,
                        sourceLocale, targetLocale);
            }
            segmentCounter.increment();
        }
        documentBuilder.endTable();
    }

    private void createTableHeader(DocumentBuilder builder) throws Exception {
        for (ColumnData columnData : COLUMN_DATA) {
            addHeaderCell(builder, columnData);
        }
        builder.endRow();
    }

    private Document getWordDocumentInstance() {
        AsposeFactory asposeFactory = new AsposeFactory();
        Document wordDocument = asposeFactory.createDocumentInstance();
        return wordDocument;
    }

    private WordLanguageHelper getWordLanguageHelper() {
        return _wordLanguageHelper;
    }

    /**
     * Sets the table font before startTable, so header and data cells use the table size rather
     * than the document-name size left by writeDocumentName.
     */
    private void initializeTable(DocumentBuilder builder) throws Exception {
        Font font = builder.getFont();
        font.setSize(TABLE_FONT_SIZE);
        font.setName(FONT_NAME);
        builder.startTable();
    }

    private void save(Document wordDocument, String previewPath) {
        try {
            wordDocument.save(previewPath);
        } catch (Exception e) {
            throw new RuntimeException(Messages.getString("ExportNotes.10"), e); //$NON-NLS-1$
        }
    }

    /**
     * Resets bold, shading, color and alignment for every data cell, since the builder still holds
     * the header styling of the ID cell written just before it in the row.
     */
    private void setDataCellFormat(DocumentBuilder builder,
            ColumnData columnData) throws Exception {
        builder.setBold(false);
        CellFormat cellFormat = builder.getCellFormat();
        cellFormat.getShading()
                .setBackgroundPatternColor(DATA_CELL_BACKGROUND_COLOR);
        builder.getFont().setColor(TEXT_COLOR);
        builder.getParagraphFormat().setAlignment(0);
        cellFormat.setVerticalAlignment(0);
        cellFormat.setPreferredWidth(PreferredWidth.fromPercent(columnData
                .getPreferredWidth()));
    }

    private void setHeaderCellFormat(DocumentBuilder builder) throws Exception {
        builder.getCellFormat()
                .getShading()
                .setBackgroundPatternColor(HEADER_CELL_BACKGROUND_COLOR);
        builder.getFont().setBold(true);
        builder.getFont().setColor(HEADER_CELL_TEXT_COLOR);
    }

    /**
     * The ID cell reuses the header styling and takes a paragraph alignment different from the
     * data cells.
     */
    private void setIdCellFormat(DocumentBuilder builder) throws Exception {
        setHeaderCellFormat(builder);
        builder.getCellFormat().setVerticalAlignment(0);
        builder.getParagraphFormat().setAlignment(1);
        builder.getCellFormat().setPreferredWidth(
                PreferredWidth.fromPercent(ColumnData.ID.getPreferredWidth()));
    }

    /**
     * Inserts a source or target cell. With merge set, the first note row and the later rows get
     * different vertical-merge values. Text is written only in the first row, and null content
     * leaves the cell empty.
     */
    private void writeContent(DocumentBuilder builder,
            AbstractXliffContent content, Locale locale, boolean merge,
            boolean first, ColumnData columnData) throws Exception {
        builder.insertCell();
        setDataCellFormat(builder, columnData);
        if (merge) {
            if (first) {
                builder.getCellFormat().setVerticalMerge(1);
            } else {
                builder.getCellFormat().setVerticalMerge(2);
            }
        }
        if (first && content != null) {
            writeContentText(builder, content.getTextHolderIterator(), locale);
        }
    }

    /**
     * Sets the builder's language and text direction from the locale before writing, so they apply
     * to the text that follows; with a null locale the previous settings stay. A locale with no
     * LCID mapping only logs at debug level and keeps the prior language id.
     */
    private void writeContentText(DocumentBuilder documentBuilder,
            Iterator<TextHolder> contentIterator, Locale locale)
            throws Exception {
        if (locale != null) {
            Integer microsoftCode = LCID.getLocaleId(locale);
            if (microsoftCode != null) {
                documentBuilder.getFont().setLocaleId(microsoftCode);
            } else if (_logger.isDebugEnabled()) {
                _logger.debug(String.format(
                        Messages.getString("ExportNotes.11"), locale.toString())); //$NON-NLS-1$
            }
            boolean isBiDirectional = locale.isRTL();
            documentBuilder.getCurrentParagraph().getParagraphFormat()
                    .setBidi(isBiDirectional);
            documentBuilder.getFont().setBidi(isBiDirectional);
        }
        WordLanguageHelper wordLanguageHelper = getWordLanguageHelper();
        while (contentIterator.hasNext()) {
            TextHolder textHolder = contentIterator.next();
            // Typed placeables are replaced by the PLACEABLE marker; all other holders go through
            // WordLanguageHelper.writeText.
            if (textHolder instanceof TypedPlaceable) {
                documentBuilder.write(PLACEABLE);
                continue;
            }
            wordLanguageHelper.writeText(documentBuilder, textHolder.getText());
        }
    }

    /**
     * Resets bold and color as well as size, because the builder still carries whatever styling
     * the previous document's table left.
     */
    private void writeDocumentName(String documentName,
            DocumentBuilder documentBuilder) throws Exception {
        Font font = documentBuilder.getFont();
        font.setBold(false);
        font.setColor(TEXT_COLOR);
        font.setSize(DOC_NAME_FONT_SIZE);
        documentBuilder.writeln(documentName);
    }

    /**
     * Like writeContent, but the ID text goes only into the first note row and the cell takes the
     * ID styling.
     */
    private void writeId(DocumentBuilder builder, boolean merge, boolean first,
            String id) throws Exception {
        builder.insertCell();
        setIdCellFormat(builder);
        if (merge) {
            if (first) {
                builder.getCellFormat().setVerticalMerge(1);
            } else {
                builder.getCellFormat().setVerticalMerge(2);
            }
        }
        if (first) {
            builder.write(id);
        }
    }

    /**
     * Writes the four note cells, each given the same vertical-merge value explicitly. The
     * builder's cell format keeps the merge value set for the ID, source and target cells, so
     * without this the note cells would take it too.
     */
    private void writeNote(DocumentBuilder builder, XliffSegmentNote note)
            throws Exception {
        builder.insertCell();
        setDataCellFormat(builder, ColumnData.TYPE);
        builder.getCellFormat().setVerticalMerge(0);
        builder.write(note.getSegmentNoteType().segmentNoteType());
        builder.insertCell();
        setDataCellFormat(builder, ColumnData.NOTES);
        builder.getCellFormat().setVerticalMerge(0);
        builder.write(note.getNote());
        builder.insertCell();
        setDataCellFormat(builder, ColumnData.CREATOR_ID);
        builder.getCellFormat().setVerticalMerge(0);
        builder.write(note.getFrom());
        builder.insertCell();
        setDataCellFormat(builder, ColumnData.DATE);
        builder.getCellFormat().setVerticalMerge(0);
        builder.write(note.getTimestamp().toString());
    }

    /**
     * Writes one table row per note, merging only when the segment has more than one note. A
     * segment with 3 notes gives 3 rows whose ID, source and target text appear once, in the first
     * row; a single-note segment gives one plain row.
     */
    private void writeRow(String id, XliffSegment segment,
            DocumentBuilder documentBuilder, Locale sourceLocale,
            Locale targetLocale) throws Exception {
        boolean firstNote = true;
        boolean merge = segment.getSegmentNoteCount() > 1;
        Iterator<XliffSegmentNote> notesIterator = segment
                .getSegmentNotesIterator();
        while (notesIterator.hasNext()) {
            XliffSegmentNote xliffSegmentNote = notesIterator.next();
            writeId(documentBuilder, merge, firstNote, id);
            writeContent(documentBuilder, segment.getSource(), sourceLocale,
                    merge, firstNote, ColumnData.SOURCE);
            writeContent(documentBuilder, segment.getTarget(), targetLocale,
                    merge, firstNote, ColumnData.TARGET);
            writeNote(documentBuilder, xliffSegmentNote);
            // Cleared after the first row, so later rows leave the shared cells empty.
            firstNote = false;
            documentBuilder.endRow();
        }
    }
}
