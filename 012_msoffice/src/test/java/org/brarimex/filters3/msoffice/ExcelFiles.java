/*
 * Builds small Excel workbooks with Apache POI, runs the Aspose-based writer and aligner on them,
 * and reads the results back as strings for the Excel merge tests. A test usually goes through
 * shop, then convert to get a TXLF, then translate to add targets with regular expressions, then
 * merge with the original workbook as skeleton, and last cells or sources to compare. Calls share
 * no state except files in the given directory. Because excelConfig writes the same file name each
 * time, the last call in a directory wins.
 */
package org.brarimex.filters3.msoffice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.excel.ExcelDocumentAligner;
import org.brarimex.filters3.msoffice.excel.ExcelDocumentWriter;
import org.brarimex.filters3.msoffice.excel.config.ExcelConfigurationProvider;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/** Workbooks for the Excel tests, and the steps the tools take after their licence call. */
public final class ExcelFiles {

    /** Translations used by the tests: each source text and its French. */
    public static final Map<String, String> FRENCH = Map.of("Prices", "Prix", "Good morning", "Bonjour",
            "Fresh bread", "Pain frais", "Check the price", "Vérifier le prix", "Notes", "Remarques",
            "Closed on Sunday", "Fermé le dimanche");

    /**
     * Only static helpers; no instance is made.
     */
    private ExcelFiles() {
    }

    /**
     * Two sheets: "Prices" (A1 text with a comment, B1 the number 12.5, A2 text) and "Notes" (A1 text).
     * A name ending in "x" gives .xlsx, else .xls.
     */
    public static File shop(Path dir, String name) throws Exception {
        File file = dir.resolve(name).toFile();
        // The format comes from the last letter of the name: shop.xlsx gives an XSSF workbook and
        // shop.xls an HSSF one. Both resources close when the block ends, the stream before the
        // workbook, after write has run.
        try (Workbook wb = name.endsWith("x") ? new XSSFWorkbook() : new HSSFWorkbook();
                OutputStream out = new FileOutputStream(file)) {
            Sheet prices = wb.createSheet("Prices");
            Row first = prices.createRow(0);
            first.createCell(0).setCellValue("Good morning");
            // A numeric cell; the merge tests expect it back unchanged as Prices!B1=12.5, or
            // Prix!B1=12.5 once the sheet is renamed.
            first.createCell(1).setCellValue(12.5);
            prices.createRow(1).createCell(0).setCellValue("Fresh bread");
            Drawing<?> drawing = prices.createDrawingPatriarch();
            ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
            // The anchor only sets where the comment box is drawn, from column 3 to 5 and down to
            // row 3. The cell the comment belongs to is set by setCellComment below.
            anchor.setCol1(3);
            anchor.setCol2(5);
            anchor.setRow2(3);
            Comment comment = drawing.createCellComment(anchor);
            comment.setString(wb.getCreationHelper().createRichTextString("Check the price"));
            // Attaches the comment to A1, which cells reports as Prices!A1#Check the price.
            first.getCell(0).setCellComment(comment);
            wb.createSheet("Notes").createRow(0).createCell(0).setCellValue("Closed on Sunday");
            wb.write(out);
        }
        return file;
    }

    /** An Excel XML configuration file holding the given elements. */
    public static String excelConfig(Path dir, String elements) throws Exception {
        Path file = dir.resolve("excel-config.xml");
        // Files.writeString uses UTF-8, matching the declared encoding, and overwrites an existing
        // excel-config.xml. The path is returned as a string because loadExcelConfig takes one.
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration>" + elements + "</configuration>");
        return file.toString();
    }

    /** ConvertXLS.convert's steps after its licence call: returns the TXLF written. */
    public static File convert(File file, String excelConfigFile, Configuration configuration) throws Exception {
        ExcelDocumentConfig excelConfig = ExcelConfigurationProvider.loadExcelConfig(excelConfigFile, null);
        try (InputStream in = new FileInputStream(file)) {
            com.aspose.cells.Workbook workbook = new AsposeFactory().createWorkbookInstance(in);
            ExcelDocumentWriter writer = new ExcelDocumentWriter(workbook, excelConfig, Locale.US, file.getPath());
            // The extra configuration is added after construction and before write, so it is in
            // place when write runs.
            writer.addExcelConfiguration(configuration);
            writer.write(0);
            // The name is the workbook path, then an optional multilingual part, then .txlf.
            // shop.xlsx gives shop.xlsx.txlf, or shop.xlsx.multilingual.txlf when the
            // configuration asks for a multilingual target, as MergeXLSTest expects.
            File txlf = new File(file.getPath()
                    + (excelConfig.isGenerateMultilingualTarget() ? ConvertXLS.MULTILINGUAL_NAMING_PART : "") + ".txlf");
            writer.save(txlf);
            // Both are disposed only after save has written the file.
            writer.getXliffDocument().dispose();
            workbook.dispose();
            return txlf;
        }
    }

    /** MergeXLS.mergeFiles' steps after its licence call (one TXLF per target locale): writes target. */
    public static void merge(File skeleton, File target, File... txlfs) throws Exception {
        // Every TXLF is parsed before the skeleton is opened, in the order of the arguments.
        List<XliffDocument> docs = new ArrayList<>();
        for (File txlf : txlfs) {
            docs.add(new XliffDocument(txlf));
        }
        try (InputStream in = new FileInputStream(skeleton)) {
            com.aspose.cells.Workbook workbook = new AsposeFactory().createWorkbookInstance(in);
            // One TXLF uses the single-document constructor. Any other count uses the list
            // constructor, as in the multilingual test with a French and a German file.
            ExcelDocumentAligner aligner = docs.size() == 1 ? new ExcelDocumentAligner(workbook, docs.get(0))
                    : new ExcelDocumentAligner(workbook, docs);
            aligner.align();
            aligner.writeAlignedDocument(target);
            workbook.dispose();
        } finally {
            // Runs whether aligning succeeds or throws, so every parsed TXLF is disposed.
            docs.forEach(XliffDocument::dispose);
        }
    }

    /** Sets the target language (unless the TXLF has one) and gives each source a target from the map (a source not in it is kept). */
    public static void translate(File txlf, String targetLanguage, Map<String, String> translations) throws Exception {
        String xml = Files.readString(txlf.toPath());
        // The attribute is added only when the text has no target-language attribute yet. It goes
        // right after the first source-language attribute, whose value $1 keeps, so
        // source-language="en-US" becomes source-language="en-US" target-language="fr-FR". The
        // code enters the replacement text unquoted, so it must hold no $ or backslash.
        if (!xml.contains(" target-language=\"")) {
            xml = xml.replaceFirst("source-language=\"([^\"]*)\"", "source-language=\"$1\" target-language=\"" + targetLanguage + "\"");
        }
        // The reluctant group stops at the first closing tag. Without DOTALL, a source that runs
        // over a line break is not matched, and neither is a source element that carries
        // attributes.
        Matcher m = Pattern.compile("<source>(.*?)</source>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The key is the raw text between the tags, escaped entities included, so map keys
            // must be written as the TXLF stores them. A text not in the map becomes its own
            // target.
            String target = translations.getOrDefault(m.group(1), m.group(1));
            // Each target element is placed right after its source element; quoteReplacement keeps
            // $ and backslashes in the text literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group() + "<target state=\"translated\">" + target + "</target>"));
        }
        // Copies everything after the last match, so the rest of the file is kept.
        m.appendTail(sb);
        Files.writeString(txlf.toPath(), sb.toString());
    }

    /** The sources of a TXLF, in order. */
    public static List<String> sources(File txlf) throws Exception {
        List<String> result = new ArrayList<>();
        // Uses the same pattern as translate, so it lists exactly the texts translate looks up.
        Matcher m = Pattern.compile("<source>(.*?)</source>").matcher(Files.readString(txlf.toPath()));
        while (m.find()) {
            result.add(m.group(1));
        }
        return result;
    }

    /** Every sheet name and non-empty cell as "sheet!A1=value", a comment as "sheet!A1#comment". */
    public static List<String> cells(File file) throws Exception {
        List<String> result = new ArrayList<>();
        // Opens the workbook read-only with no password; WorkbookFactory picks the format from the
        // file, so .xls and .xlsx both work.
        try (Workbook wb = WorkbookFactory.create(file, null, true)) {
            for (Sheet sheet : wb) {
                // Only rows and cells that exist in the file are visited, so blank positions add
                // nothing.
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        String where = sheet.getSheetName() + "!" + cell.getAddress();
                        // The cell's string form gives the text of a string cell and 12.5 for the
                        // number cell.
                        result.add(where + "=" + cell);
                        if (cell.getCellComment() != null) {
                            // The comment entry follows the value entry of the same cell, which is
                            // the order the merge tests compare.
                            result.add(where + "#" + cell.getCellComment().getString().getString());
                        }
                    }
                }
            }
        }
        return result;
    }
}
