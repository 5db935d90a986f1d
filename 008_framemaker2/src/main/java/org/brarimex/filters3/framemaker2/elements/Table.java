/*
 * Builds a table model while the source is read. Rows are started per section, cells are started
 * in the last row of a section, and paragraphs go into the last cell; title paragraphs go into a
 * title created on first use. createOrientation derives a direction and alignment from a flow
 * direction, the catalog entry for the table's tag and the table's own format. save pushes that
 * orientation into the table format and saves the format first. It then saves the title, header,
 * body and footer paragraphs, all through one shared file pointer, so this order must match their
 * order in the source.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Table {

    private TableTitle _title;

    private List<Row> _headerRows;

    private List<Row> _footerRows;

    private List<Row> _bodyRows;

    private String _tag;
    private TableFormat _tableFormat;

    /**
     * Set only by setUsed and never reset.
     */
    private boolean _used;

    private Orientation _orientation;

    public Table() {
        _headerRows = new ArrayList<>();
        _footerRows = new ArrayList<>();
        _bodyRows = new ArrayList<>();
    }

    /**
     * Needs startBodyRow and startBodyCell first. With no row or cell, the get on the last index
     * throws IndexOutOfBoundsException. The header and footer adders follow the same rule.
     */
    public void addBodyCellParagraph(final Paragraph bodyParagraph) {
        getLastBodyCell().addParagraph(bodyParagraph);
    }

    public void addFooterCellParagraph(final Paragraph paragraph) {
        getLastFooterCell().addParagraph(paragraph);
    }

    public void addHeaderCellParagraph(final Paragraph paragraph) {
        getLastHeaderCell().addParagraph(paragraph);
    }

    public void addTitleParagraph(final Paragraph paragraph) {

        // The title is created lazily, so a table without title paragraphs keeps a null title and
        // save skips it.
        if (_title == null) {
            _title = new TableTitle();
        }

        _title.addParagraph(paragraph);
    }

    /**
     * Creates the Orientation object from the given direction, the table catalog entry for this
     * table's tag and the table's own format. An empty direction clears the orientation.
     */
    public void createOrientation(final String flowDirection, final Map<String, TableFormat> symanalysTableCatalogMap) {

        // A null or empty flow direction goes to the else branch and clears any earlier
        // orientation.
        if (StringUtils.isNotEmpty(flowDirection)) {
            _orientation = new Orientation();
            _orientation.setDirection(flowDirection);

            String tag = getTag();
            TableFormat tableFormatTmp;

            // The catalog entry is consulted only for Center; an entry with no TableAlignment is
            // skipped.
            if (tag != null) {
                // Looked up only when a tag is set, and then the map must be non-null.
                tableFormatTmp = symanalysTableCatalogMap.get(tag);
                if (tableFormatTmp != null && tableFormatTmp.getTableAlignment() != null
                        && "Center".equals(tableFormatTmp.getTableAlignment().getAlignment())) {
                    // The catalog can set only Center. Any other catalog alignment leaves the
                    // alignment null for the steps below.
                    _orientation.setAlignment("Center");
                }
            }

            TableFormat tableFormat = getTableFormat();
            // The table's own alignment overrides the catalog. For example, with direction RTL,
            // catalog Center and an own alignment of Left, the result is Right.
            if (tableFormat != null) {
                TableAlignment tableAlignment;
                if ((tableAlignment = tableFormat.getTableAlignment()) != null) {
                    if (tableAlignment.getAlignment().equals("Center")) {
                        _orientation.setAlignment("Center");
                    } else {
                        // Only an exact RTL maps to Right, and any other direction value gives
                        // Left.
                        _orientation.setAlignment(flowDirection.equals("RTL") ? "Right" : "Left");
                    }
                } else {
                    // Without an own alignment, a Center taken from the catalog is kept and only a
                    // null alignment gets the side default.
                    if (_orientation.getAlignment() == null) {
                        _orientation.setAlignment(flowDirection.equals("RTL") ? "Right" : "Left");
                    }
                }
            } else {
                // With no own format, the catalog result also stands, and the default applies only
                // when it left the alignment null.
                if (_orientation.getAlignment() == null) {
                    _orientation.setAlignment(flowDirection.equals("RTL") ? "Right" : "Left");
                }
            }

        } else {
            _orientation = null;
        }
    }

    public List<Row> getBodyRows() {
        return _bodyRows;
    }

    public List<Row> getFooterRows() {
        return _footerRows;
    }

    public List<Row> getHeaderRows() {
        return _headerRows;
    }

    public Orientation getOrientation() {
        return _orientation;
    }

    public TableFormat getTableFormat() {
        return _tableFormat;
    }

    public String getTag() {
        return _tag;
    }

    public TableTitle getTitle() {
        return _title;
    }

    public boolean isUsed() {
        return _used;
    }

    public void save(final RandomAccessFile sourceRandomAccessFile,
            final BufferedOutputStream targetBufferedOutputStream) throws IOException {

        TableTitle tableTitle = getTitle();

        // save table format
        saveTableFormat(sourceRandomAccessFile, targetBufferedOutputStream);

        // save table title
        if (tableTitle != null) {
            for (Paragraph paragraph : tableTitle.getParagraphs()) {
                paragraph.save(sourceRandomAccessFile, targetBufferedOutputStream);
            }
        }

        // save table header cells content
        for (Row row : getHeaderRows()) {
            // Within each section, cells are saved row by row and left to right, then paragraph by
            // paragraph.
            for (Cell cell : row.getCells()) {
                for (Paragraph paragraph : cell.getParagraphs()) {
                    paragraph.save(sourceRandomAccessFile, targetBufferedOutputStream);
                }
            }
        }

        // save table body cells content
        for (Row row : getBodyRows()) {
            for (Cell cell : row.getCells()) {
                for (Paragraph paragraph : cell.getParagraphs()) {
                    paragraph.save(sourceRandomAccessFile, targetBufferedOutputStream);
                }
            }
        }

        // save table footer cells content
        for (Row row : getFooterRows()) {
            for (Cell cell : row.getCells()) {
                for (Paragraph paragraph : cell.getParagraphs()) {
                    paragraph.save(sourceRandomAccessFile, targetBufferedOutputStream);
                }
            }
        }
    }

    public void setTableFormat(final TableFormat tableFormat) {
        _tableFormat = tableFormat;
    }

    public void setTag(final String frameTableTag) {
        _tag = frameTableTag;
    }

    public void setUsed() {
        _used = true;
    }

    public void startBodyCell() {
        // Needs at least one body row, or getLastBodyRow throws.
        getLastBodyRow().addCell(new Cell());
    }

    public void startBodyRow() {
        getBodyRows().add(new Row());
    }

    public void startFooterCell() {
        getLastFooterRow().addCell(new Cell());
    }

    public void startFooterRow() {
        getFooterRows().add(new Row());
    }

    public void startHeaderCell() {
        getLastHeaderRow().addCell(new Cell());
    }

    public void startHeaderRow() {
        getHeaderRows().add(new Row());
    }

    public boolean tableFormatExists() {
        return _tableFormat != null;
    }

    public boolean tableTagExists() {
        return _tag != null;
    }

    private Cell getLastBodyCell() {
        return getLastBodyRow().getLastCell();
    }

    private Row getLastBodyRow() {
        // Throws IndexOutOfBoundsException while no body row has been started.
        return _bodyRows.get(_bodyRows.size() - 1);
    }

    private Cell getLastFooterCell() {
        return getLastFooterRow().getLastCell();
    }

    private Row getLastFooterRow() {
        return _footerRows.get(_footerRows.size() - 1);
    }

    private Cell getLastHeaderCell() {
        return getLastHeaderRow().getLastCell();
    }

    private Row getLastHeaderRow() {
        return _headerRows.get(_headerRows.size() - 1);
    }

    private void saveTableFormat(final RandomAccessFile sourceRandomAccessFile,
            final BufferedOutputStream targetBufferedOutputStream) throws IOException {

        TableFormat tableFormat = getTableFormat();

        if (tableFormat != null) {

            // Overwrites the format's orientation even with null, which happens when
            // createOrientation got an empty direction or was never called.
            tableFormat.setOrientation(getOrientation());
            tableFormat.save(sourceRandomAccessFile, targetBufferedOutputStream);
        }
    }
}
