/*
 * Builds small .xlsx and .xls workbooks with Apache POI and passes them to ExcelFiles.convert. Its
 * second argument is an Excel options file made by ExcelFiles.excelConfig, or null. Its third is a
 * filter-level BaseConfiguration. ExcelFiles.sources returns the extracted sources in order,
 * starting with the sheet name. The merge test translates through a map keyed by exact source,
 * merges, reopens the result with POI and checks text, runs, header and formula for both formats.
 * The other tests pin down how carriage returns, tabs, header codes, data validation and
 * number-like text cells are extracted.
 */
package org.brarimex.filters3.msoffice.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.brarimex.filters3.msoffice.ExcelFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the Excel writer extracts and the aligner writes back, each under the option that governs it. */
class ExcelContentTest {

    /**
     * A newline inside a cell turns into this placeholder under the tag strategy. Its id is 1 when
     * it is the first code in the segment.
     */
    private static final String LINEFEED = "<x id=\"1\" ctype=\"x-linefeed\" equiv-text=\" \"/>";
    /**
     * B1 as a source: a paired bx/ex with a shared rid around the bold run, then the plain rest.
     */
    private static final String BOLD = "<bx id=\"1\" rid=\"1\" ctype=\"bold\"/>Bold<ex id=\"2\" rid=\"1\" ctype=\"bold\"/> and plain";
    /**
     * The centre header starts with an escaped marginSection placeholder before its text.
     */
    private static final String HEADER = "<ph id=\"1\" ctype=\"x-marginSection\">&lt;marginSection position=\"1\"/&gt;</ph>Page header";

    @TempDir
    Path dir;

    /** Sheet "Main": A1 two lines, B1 "Bold and plain" with "Bold" bold, C1 a formula, a header; a hidden sheet. */
    private File workbook(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        // The name picks the format: a name ending in x gives XSSF (.xlsx), and any other name
        // gives HSSF (.xls).
        try (Workbook wb = name.endsWith("x") ? new XSSFWorkbook() : new HSSFWorkbook();
                OutputStream out = new FileOutputStream(file)) {
            Sheet main = wb.createSheet("Main");
            Row row = main.createRow(0);
            row.createCell(0).setCellValue("First line\nSecond line");
            RichTextString rich = wb.getCreationHelper().createRichTextString("Bold and plain");
            Font bold = wb.createFont();
            bold.setBold(true);
            // Bold covers characters 0 to 3, the word "Bold".
            rich.applyFont(0, 4, bold);
            row.createCell(1).setCellValue(rich);
            // Only the literal part of this formula is text to translate. A1 stays a reference.
            row.createCell(2).setCellFormula("\"Total: \"&A1");
            main.getHeader().setCenter("Page header");
            wb.createSheet("Hidden").createRow(0).createCell(0).setCellValue("Secret text");
            // Sheet index 1 is the "Hidden" sheet.
            wb.setSheetHidden(1, true);
            wb.write(out);
        }
        return file;
    }

    private File convert(File file, String elements) throws Exception {
        // A null elements string means no Excel options file is used, only the empty filter
        // configuration.
        return ExcelFiles.convert(file, elements == null ? null : ExcelFiles.excelConfig(dir, elements), new BaseConfiguration());
    }

    @Test
    void optionsDecideWhatIsExtracted() throws Exception {
        File xlsx = workbook("a.xlsx");
        // By default a newline splits A1 into two segments. The header, the formula and the hidden
        // sheet are left out.
        assertEquals(List.of("Main", "First line", "Second line", BOLD), ExcelFiles.sources(convert(xlsx, null)));
        // With all four options set, the header comes right after the sheet name, A1 stays one
        // segment with a linefeed code, and the formula literal loses its trailing space.
        assertEquals(List.of("Main", HEADER, "First line" + LINEFEED + "Second line", BOLD, "Total:", "Hidden", "Secret text"),
                ExcelFiles.sources(convert(xlsx, "<extract_soft_return_strategy>tag</extract_soft_return_strategy>"
                        + "<extract_header_and_footer>true</extract_header_and_footer>"
                        + "<translate_formula_cells>true</translate_formula_cells>"
                        + "<translate_hidden_sheets>true</translate_hidden_sheets>")));
    }

    @Test
    void mergeKeepsLineBreaksRunsHeadersAndFormulas() throws Exception {
        for (String name : new String[] {"a.xlsx", "a.xls"}) {
            File file = workbook(name);
            File txlf = convert(file, "<extract_soft_return_strategy>tag</extract_soft_return_strategy>"
                    + "<extract_header_and_footer>true</extract_header_and_footer>"
                    + "<translate_formula_cells>true</translate_formula_cells>");
            // Each map key must equal an extracted source exactly, or that segment stays
            // untranslated.
            ExcelFiles.translate(txlf, "fr-FR", Map.of("Main", "Principal", HEADER, HEADER.replace("Page header", "En-tête"),
                    "First line" + LINEFEED + "Second line", "Ligne un" + LINEFEED + "Ligne deux",
                    BOLD, BOLD.replace("Bold", "Gras").replace(" and plain", " et normal"), "Total:", "Somme :"));
            File target = dir.resolve("fr-" + name).toFile();
            ExcelFiles.merge(file, target, txlf);
            // The third argument opens the merged file read-only. There is no password.
            try (Workbook wb = WorkbookFactory.create(target, null, true)) {
                Sheet main = wb.getSheet("Principal");
                assertEquals("En-tête", main.getHeader().getCenter(), name);
                Row row = main.getRow(0);
                assertEquals("Ligne un\nLigne deux", row.getCell(0).getStringCellValue(), name);
                RichTextString rich = row.getCell(1).getRichStringCellValue();
                assertEquals("Gras et normal", rich.getString(), name);
                // The second run still starts at 4, so the bold run covers exactly "Gras".
                assertEquals(4, rich.getIndexOfFormattingRun(1), name);
                // HSSF runs give a font index that is looked up in the workbook. For XSSF the
                // value -1 is unused, because the font is read from the run.
                short fontIndex = rich instanceof XSSFRichTextString ? -1 : ((org.apache.poi.hssf.usermodel.HSSFRichTextString) rich).getFontOfFormattingRun(0);
                assertTrue(rich instanceof XSSFRichTextString ? ((XSSFRichTextString) rich).getFontOfFormattingRun(0).getBold()
                        : wb.getFontAt(fontIndex).getBold(), name);
                // The trailing space that was kept out of the segment returns after the translated
                // literal.
                assertEquals("\"Somme : \"&A1", row.getCell(2).getCellFormula(), name);
                // The hidden sheet was not extracted here, so its text and its hidden state come
                // through unchanged.
                assertEquals("Secret text", wb.getSheet("Hidden").getRow(0).getCell(0).getStringCellValue(), name);
                assertTrue(wb.isSheetHidden(1), name);
            }
        }
    }

    @Test
    void everyCarriageReturnBecomesOneBreakUnderTheTagStrategy() throws Exception {
        File xlsx = dir.resolve("cr.xlsx").toFile();
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(xlsx)) {
            Row row = wb.createSheet("Main").createRow(0);
            // A carriage return becomes a paragraph-break code and a tab becomes a tab code. Ids
            // count from 1 within each cell.
            row.createCell(0).setCellValue("One\rTwo\tThree\tFour");
            row.createCell(1).setCellValue("Up\r\rDown");
            row.createCell(2).setCellValue("End\r");
            row.createCell(3).setCellValue("a\rb\nc");
            wb.write(out);
        }
        String pb = "<x id=\"%d\" ctype=\"x-paragraphBreak\" equiv-text=\" \"/>";
        String tab = "<x id=\"%d\" ctype=\"x-tab\" equiv-text=\" \"/>";
        assertEquals(List.of("Main", "One" + String.format(pb, 1) + "Two" + String.format(tab, 2) + "Three" + String.format(tab, 3) + "Four",
                "Up" + String.format(pb, 1) + String.format(pb, 2) + "Down", "End" + String.format(pb, 1),
                "a" + String.format(pb, 1) + "b" + LINEFEED.replace("id=\"1\"", "id=\"2\"") + "c"),
                ExcelFiles.sources(convert(xlsx, "<extract_soft_return_strategy>tag</extract_soft_return_strategy>")));
    }

    @Test
    void headerCodesBeforeTheTextStayOutOfIt() throws Exception {
        File xlsx = dir.resolve("h.xlsx").toFile();
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet("Main");
            // The header formatting codes come before the text in both the left and the centre
            // header.
            sheet.getHeader().setLeft("&BBold head");
            sheet.getHeader().setCenter("&12&\"Arial\"Page header");
            wb.write(out);
        }
        // Index 1 is the first segment after the sheet name, the left header.
        String header = ExcelFiles.sources(convert(xlsx, "<extract_header_and_footer>true</extract_header_and_footer>")).get(1);
        assertTrue(header.contains("command=\"&amp;B\"/&gt;</ph>Bold head<"), header);
        // The codes stay in the command attribute of a placeholder, escaped as &amp;, and only the
        // words after them are text.
        assertTrue(header.endsWith("command=\"&amp;12&amp;\"Arial\"\"/&gt;</ph>Page header"), header);
    }

    @Test
    void validationPromptsAndDropDownListsAreTranslatable() throws Exception {
        File xls = dir.resolve("form.xls").toFile();
        try (Workbook wb = new HSSFWorkbook(); OutputStream out = new FileOutputStream(xls)) {
            Sheet sheet = wb.createSheet("Form");
            sheet.createRow(0).createCell(0).setCellValue("Answer");
            DataValidationHelper helper = sheet.getDataValidationHelper();
            // The list allows "yes" or "no" for A1, and the prompt has a title and a message.
            DataValidation validation = helper.createValidation(helper.createExplicitListConstraint(new String[] {"yes", "no"}),
                    new CellRangeAddressList(0, 0, 0, 0));
            validation.createPromptBox("Choose", "Pick one value");
            sheet.addValidationData(validation);
            wb.write(out);
        }
        // By default the list comes out as one segment joined by a comma, followed by the prompt
        // title and the prompt text.
        assertEquals(List.of("Form", "Answer", "yes,no", "Choose", "Pick one value"), ExcelFiles.sources(convert(xls, null)));
        assertEquals(List.of("Form", "Answer"), ExcelFiles.sources(convert(xls,
                "<translate_data_validation_comments>false</translate_data_validation_comments>"
                        + "<translate_drop_down_lists>false</translate_drop_down_lists>")));
    }

    @Test
    void withoutNumberExtractionTextCellsThatLookLikeNumbersStayOut() throws Exception {
        File xlsx = dir.resolve("n.xlsx").toFile();
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet("N");
            sheet.createRow(0).createCell(0).setCellValue("123-456");
            sheet.createRow(1).createCell(0).setCellValue("Room 12");
            sheet.createRow(2).createCell(0).setCellValue(7);
            wb.write(out);
        }
        // This filter-level setting turns off number extraction for the whole conversion.
        BaseConfiguration noNumbers = new BaseConfiguration();
        noNumbers.addProperty("numberExtraction", "false");
        // Without settings, every cell is extracted, and the numeric cell comes out as "7".
        assertEquals(List.of("N", "123-456", "Room 12", "7"), ExcelFiles.sources(ExcelFiles.convert(xlsx, null, new BaseConfiguration())));
        // With number extraction off, the numeric cell and the number-like text "123-456" are both
        // dropped. Only "Room 12" stays.
        assertEquals(List.of("N", "Room 12"), ExcelFiles.sources(ExcelFiles.convert(xlsx, null, noNumbers)));
        assertEquals(List.of("N", "123-456", "Room 12"), ExcelFiles.sources(ExcelFiles.convert(xlsx,
                ExcelFiles.excelConfig(dir, "<number_extraction_on_text_cells>false</number_extraction_on_text_cells>"), noNumbers)));
    }
}
