/*
 * Checks the Excel command-line converter, whose runs combine a -c properties file with a -s Excel
 * XML configuration. The ExcelFiles helpers build a two-sheet shop workbook in both formats,
 * convert it and list the txlf sources in order. The tests show how comments, number cells, sheet
 * names and column choices are added or removed, and what exit code and message each option
 * mistake gives.
 */
package org.brarimex.filters3.msoffice;

import static org.brarimex.filters3.msoffice.ConvertDOCTest.run;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertXLSTest {

    @TempDir
    Path dir;

    @Test
    void stopsAtTheLicenceAsAUserRunsIt() throws Exception {
        File xlsx = ExcelFiles.shop(dir, "shop.xlsx");
        Path config = Files.writeString(dir.resolve("my.properties"), "numberExtraction=false\n");
        String excelConfig = ExcelFiles.excelConfig(dir, "<translate_cell_comments>true</translate_cell_comments>");
        // -c takes a properties file, -s an Excel XML config and -l a locale, here in underscore
        // form. All are accepted before the run stops at the licence.
        String out = run(() -> ConvertXLS.main2(new String[] {"-c", config.toString(), "-s", excelConfig, "-l", "fr_FR",
                xlsx.getPath()}));
        assertTrue(out.startsWith("1|Converting 1 file."), out);
        assertTrue(out.contains("Could not set the Aspose licence."), out);
        assertTrue(out.contains("No licence"), out);
        // A licence stop must leave no txlf beside the workbook.
        assertFalse(new File(xlsx.getPath() + ".txlf").exists());
    }

    @Test
    void behindTheLicenceBothSheetsAndTheCommentGoToTxlf() throws Exception {
        for (String name : new String[] {"shop.xlsx", "shop.xls"}) {
            File txlf = ExcelFiles.convert(ExcelFiles.shop(dir, name),
                    ExcelFiles.excelConfig(dir, "<translate_cell_comments>true</translate_cell_comments>"), new BaseConfiguration());
            // Each sheet gives its name first and then its cells. The comment comes right after
            // its cell, "12.5", and xlsx and xls give the same list.
            assertEquals(List.of("Prices", "Good morning", "Fresh bread", "12.5", "Check the price", "Notes", "Closed on Sunday"),
                    ExcelFiles.sources(txlf), name);
            String xml = Files.readString(txlf.toPath());
            assertTrue(xml.contains("datatype=\"x-ms-excel\""), xml);
            // Sheet names are marked with extype sheetname, which sets them apart from cell text.
            assertTrue(xml.contains("extype=\"sheetname\""), xml);
        }
    }

    @Test
    void commentsAndNumbersFollowTheConfigurations() throws Exception {
        File xlsx = ExcelFiles.shop(dir, "shop.xlsx");
        // the Excel config leaves comments out by default
        assertEquals(List.of("Prices", "Good morning", "Fresh bread", "12.5", "Notes", "Closed on Sunday"),
                ExcelFiles.sources(ExcelFiles.convert(xlsx, null, new BaseConfiguration())));
        // the -c key numberExtraction=false keeps number cells out
        BaseConfiguration noNumbers = new BaseConfiguration();
        // This key comes from the -c properties, not the Excel config. It removes "12.5" and
        // leaves every text cell.
        noNumbers.addProperty("numberExtraction", "false");
        assertEquals(List.of("Prices", "Good morning", "Fresh bread", "Notes", "Closed on Sunday"),
                ExcelFiles.sources(ExcelFiles.convert(xlsx, null, noNumbers)));
        // sheet names can be left out, and a column config picks the columns of a sheet
        String columns = ExcelFiles.excelConfig(dir, "<translate_sheet_names>false</translate_sheet_names>"
                + "<sheets><sheet name=\"Notes\"><columns><column><sourceColumn>0</sourceColumn>"
                + "<targetColumn>1</targetColumn></column></columns></sheet></sheets>");
        // Only the configured Notes column is kept. Sheet names and the other sheet then give no
        // source at all, leaving just "Closed on Sunday".
        assertEquals(List.of("Closed on Sunday"), ExcelFiles.sources(ExcelFiles.convert(xlsx, columns, new BaseConfiguration())));
    }

    @Test
    void optionMistakesGetTheirMessageAndCode() throws Exception {
        File xlsx = ExcelFiles.shop(dir, "shop.xlsx");
        String missing = dir.resolve("none.xml").toString();
        assertTrue(run(() -> ConvertXLS.main2(new String[] {"-c", missing, xlsx.getPath()}))
                .startsWith("-1|Config file `" + missing + "' does not exist."));
        assertTrue(run(() -> ConvertXLS.main2(new String[] {"-s", missing, xlsx.getPath()}))
                .startsWith("-1|Excel config file `" + missing + "' does not exist."));
        assertTrue(run(() -> ConvertXLS.main2(new String[] {"-l", "zz", xlsx.getPath()}))
                .startsWith("-1|Invalid locale -l zz, specify as XX-YY."));
        // Negative values are refused for -p, and the message asks for a positive int.
        assertTrue(run(() -> ConvertXLS.main2(new String[] {"-p", "-3", xlsx.getPath()}))
                .startsWith("-1|Invalid number -p -3, specify a positive int."));
        // An unknown option exits with 1 here, where the PowerPoint tool uses -1.
        assertTrue(run(() -> ConvertXLS.main2(new String[] {"-q", xlsx.getPath()})).startsWith("1|Unrecognized option -q."));
        String help = run(() -> ConvertXLS.main2(new String[] {"-h"}));
        assertTrue(help.startsWith("1|Usage: ConvertXLS"), help);
        Path text = Files.writeString(dir.resolve("a.txt"), "Hello");
        // A file of an unsupported type counts as no input, with code 1.
        assertTrue(run(() -> ConvertXLS.main2(new String[] {text.toString()})).startsWith("1|No input files found."));
    }
}
