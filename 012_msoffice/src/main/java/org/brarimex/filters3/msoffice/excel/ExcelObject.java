/*
 * Holds one unit of spreadsheet content to be translated, tagged with an ExcelObjectType given at
 * construction. Callers set only the fields that type uses, and the writer reads them back
 * according to the type. Cell-related accessors forward to a CellHolder that must first be set
 * through setCellHolder. Paragraph accessors forward to a CellParagraph that is created on first
 * use. Objects start out translatable, and the sheet-name link is assigned, filled and cleared
 * through the protected sheet-name methods.
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Cell;
import com.aspose.cells.Font;
import com.aspose.cells.Series;
import com.aspose.cells.Shape;
import com.aspose.cells.Title;
import com.aspose.cells.Validation;
import com.aspose.cells.Worksheet;

import java.util.List;
import java.util.Map;

public class ExcelObject {

	/**
	 * Decides which fields of the object matter and which branch of the writer consumes it; for
	 * example, a VALIDATION_ERROR_TITLE object is read through its Validation, and a FORMULA
	 * object through its ExcelFormulaHandler.
	 */
	public static enum ExcelObjectType {
		CELL,
		WORKSHEET,
		SHAPE,
		VALIDATION_INPUT_TITLE,
		VALIDATION_INPUT_MESSAGE,
		VALIDATION_ERROR_TITLE,
		VALIDATION_ERROR_MESSAGE,
		VALIDATION_DROP_DOWN_LIST,
		FORMULA,
		CELL_PARAGRAPH,
		CHART_TITLE,
		CHART_LEGEND_ENTRY,
		MARGIN_CONTENT
	}

	/**
	 * Holds the source, target and length-restriction cells and the custom attributes; it stays
	 * null until setCellHolder runs, so each cell accessor throws NullPointerException if called
	 * before that.
	 */
	private CellHolder _cellHolder;

	private ExcelObjectType _excelObjectType;

	private Worksheet _worksheet;

	private Shape _shape;

	private Validation _validation;

	/**
	 * Created lazily by getCellParagraph, so any paragraph accessor, including isLastParagraph,
	 * allocates it when first called.
	 */
	private CellParagraph _cellParagraph;

	private boolean _translatable;

	/**
	 * Text slot used in place of the paragraph for CELL objects; getParagraphText and
	 * setParagraphText switch to it by type.
	 */
	private String _cellObjectNontranslatableContent;

	private boolean _startsWithSoftReturn;

	private ExcelFormulaHandler _excelFormulaHandler;

	private ExcelDocumentIterator.WorksheetName _sheetName;

	private Series _legendEntry;

	private Title _chartTitle;

	private ExcelMarginContentHandler _marginContentHandler;

	/**
	 * Only the type and the translatable flag are set here; every other field starts null or false
	 * until its setter runs.
	 */
	public ExcelObject(ExcelObjectType excelObjectType) {
		_excelObjectType = excelObjectType;
		_translatable = true;
	}

	public Title getChartTitle() {
		return _chartTitle;
	}

	public ExcelObjectType getObjectType() {
		return _excelObjectType;
	}

	public Shape getShape() {
		return _shape;
	}

	public Cell getSourceCell() {
		return getCellHolder().getSourceCell();
	}

	public Cell getTargetCell() {
		return getCellHolder().getTargetCell();
	}

	public List<Cell> getTargetCells() {
		return getCellHolder().getTargetCells();
	}

	public Validation getValidation() {
		return _validation;
	}

	public Worksheet getWorksheet() {
		return _worksheet;
	}

	public boolean isCell() {
		return getObjectType() == ExcelObjectType.CELL;
	}

	public boolean isCellParagraph() {
		return getObjectType() == ExcelObjectType.CELL_PARAGRAPH;
	}

	public boolean isFormula() {
		return getObjectType() == ExcelObjectType.FORMULA;
	}

	public boolean isMarginContent() {
		return getObjectType() == ExcelObjectType.MARGIN_CONTENT;
	}

	/**
	 * Reads the flag on the lazily created paragraph, so an object whose flag was never set
	 * reports the paragraph's default.
	 */
	public boolean isLastParagraph() {
		return getCellParagraph().isLast();
	}

	public boolean isTranslatable() {
		return _translatable;
	}

	public void setShape(Shape shape) {
		_shape = shape;
	}

	public void setValidation(Validation validation) {
		_validation = validation;
	}

	public void setWorksheet(Worksheet worksheet) {
		_worksheet = worksheet;
	}

	protected void assignSheetName(ExcelDocumentIterator.WorksheetName worksheetName) {
		_sheetName = worksheetName;
	}

	/**
	 * Requires that assignSheetName has run and resetSheetName has not run since, because the
	 * translation is stored on the referenced WorksheetName.
	 */
	protected void fillSheetName(String translatedName, boolean quotesDisappeared) {
		getSheetName().setTranslationForSheetName(translatedName, quotesDisappeared);
	}

	protected Map<String, Cell> getCustomAttributes() {
		return getCellHolder().getCustomAttributes();
	}

	protected ExcelFormulaHandler getExcelFormulaHandler() {
		return _excelFormulaHandler;
	}

	protected Series getLegendEntry() {
		return _legendEntry;
	}

	protected Cell getLengthRestrictionCell() {
		return getCellHolder().getLengthRestrictionCell();
	}

	protected FontSettings getParagraphCharacters() {
		return getCellParagraph().getFontSettings();
	}

	protected Font getParagraphFont() {
		return getCellParagraph().getFont();
	}

	protected int getParagraphLength() {
		return getCellParagraph().getLength();
	}

	/**
	 * Chooses storage by type: CELL reads the separate string field and every other type reads the
	 * paragraph text, so a CELL object never creates a paragraph here.
	 */
	protected String getParagraphText() {
		if (getObjectType() == ExcelObjectType.CELL) {
			return _cellObjectNontranslatableContent;
		} else {
			return getCellParagraph().getText();
		}
	}

	protected ExcelDocumentIterator.WorksheetName getSheetName() {
		return _sheetName;
	}

	public ExcelMarginContentHandler getMarginContentHandler() {
		return _marginContentHandler;
	}

	protected void resetSheetName() {
		_sheetName = null;
	}

	protected void setCellHolder(CellHolder cellHolder) {
		_cellHolder = cellHolder;
	}

	protected void setChartTitle(Title chartTitle) {
		_chartTitle = chartTitle;
	}

	protected void setExcelFormulaHandler(ExcelFormulaHandler excelFormulaHandler) {
		_excelFormulaHandler = excelFormulaHandler;
	}

	protected void setLastParagraph(boolean last) {
		getCellParagraph().setLast(last);
	}

	protected void setLegendEntry(Series legendEntry) {
		_legendEntry = legendEntry;
	}

	protected void setLengthRestrictionCell(Cell lengthRestrictionCell) {
		getCellHolder().setLengthRestrictionCell(lengthRestrictionCell);
	}

	protected void setParagraphCharacters(FontSettings fontSettings) {
		getCellParagraph().setFontSettings(fontSettings);
	}

	protected void setParagraphFont(Font font) {
		getCellParagraph().setFont(font);
	}

	/**
	 * Mirrors getParagraphText, so text set on a CELL object is not seen by getParagraphLength or
	 * the other paragraph accessors.
	 */
	protected void setParagraphText(String paragraph) {
		if (getObjectType() == ExcelObjectType.CELL) {
			_cellObjectNontranslatableContent = paragraph;
		} else {
			getCellParagraph().setText(paragraph);
		}
	}

	protected void setSourceCell(Cell sourceCell) {
		getCellHolder().setSourceCell(sourceCell);
	}

	protected void setStartsWithSoftReturn(boolean startsWithSoftReturn) {
		_startsWithSoftReturn = startsWithSoftReturn;
	}

	protected void setTargetCell(Cell targetCell) {
		getCellHolder().setTargetCell(targetCell);
	}

	protected void setTranslatable(boolean translatable) {
		_translatable = translatable;
	}

	public void setMarginContentHandler(ExcelMarginContentHandler marginContentHandler) {
		_marginContentHandler = marginContentHandler;
	}

	protected boolean startsWithSoftReturn() {
		return _startsWithSoftReturn;
	}

	private CellHolder getCellHolder() {
		return _cellHolder;
	}

	/**
	 * Creates the paragraph on first access and returns the same instance afterwards, so paragraph
	 * setters and getters always share one object.
	 */
	private CellParagraph getCellParagraph() {
		if (_cellParagraph == null) {
			_cellParagraph = new CellParagraph();
		}

		return _cellParagraph;
	}
}
