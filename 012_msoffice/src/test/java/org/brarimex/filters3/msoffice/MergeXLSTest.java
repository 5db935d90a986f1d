/*
 * Checks the Excel merge. MergeXLS.main2 with a -c properties file stops at the Aspose licence and
 * leaves only the original workbook. ExcelFiles.merge, the steps behind the licence, puts French
 * back into the cells, the comment and the sheet names in both .xlsx and .xls. A multilingual
 * configuration writes French and German into their own columns from two TXLFs. Bad arguments each
 * get their own code and message.
 */
package org.brarimex.filters3.msoffice;

import static org.brarimex.filters3.msoffice.ConvertDOCTest.run;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeXLSTest {

    @TempDir
    Path dir;

    /**
     * Converts the shop workbook with cell comments turned on and an empty extra configuration,
     * then adds fr-FR targets from ExcelFiles.FRENCH.
     */
    private File translatedTxlf(String name) throws Exception {
        File txlf = ExcelFiles.convert(ExcelFiles.shop(dir, name),
                ExcelFiles.excelConfig(dir, "<translate_cell_comments>true</translate_cell_comments>"), new BaseConfiguration());
        ExcelFiles.translate(txlf, "fr-FR", ExcelFiles.FRENCH);
        return txlf;
    }

    @Test
    void stopsAtTheLicenceAsAUserRunsIt() throws Exception {
        File txlf = translatedTxlf("shop.xlsx");
        // Writes a one-line properties file for -c; Files.writeString returns its path.
        Path config = Files.writeString(dir.resolve("my.properties"), "numberExtraction=true\n");
        String out = run(() -> MergeXLS.main2(new String[] {"-c", config.toString(), txlf.getPath()}));
        assertTrue(out.startsWith("0|Merging 1 file."), out);
        assertTrue(out.contains("Merging of " + txlf.getPath() + " failed: Could not set the Aspose licence."), out);
        assertTrue(Files.readString(dir.resolve("shop.xlsx.errors")).contains("No licence"));
        // Lists the .xlsx files: only the original is there, so nothing was merged.
        assertArrayEquals(new String[] {"shop.xlsx"}, dir.toFile().list((d, n) -> n.endsWith(".xlsx")));
    }

    @Test
    void behindTheLicenceTheTranslationsReplaceTheTextAndTheRestStays() throws Exception {
        // Both formats run in the same directory. Each has its own workbook and TXLF names, while
        // excel-config.xml is rewritten with the same content.
        for (String name : new String[] {"shop.xlsx", "shop.xls"}) {
            File txlf = translatedTxlf(name);
            File target = dir.resolve("fr-" + name).toFile();
            ExcelFiles.merge(dir.resolve(name).toFile(), target, txlf);
            // Sheet names are translated too, since Prices and Notes are in the map. The number
            // stays, and the comment is translated because the configuration enables it.
            assertEquals(List.of("Prix!A1=Bonjour", "Prix!A1#Vérifier le prix", "Prix!B1=12.5", "Prix!A2=Pain frais",
                    "Remarques!A1=Fermé le dimanche"), ExcelFiles.cells(target), name);
        }
    }

    @Test
    void multilingualMergeFillsOneTargetColumnPerLanguage() throws Exception {
        File xlsx = ExcelFiles.shop(dir, "shop.xlsx");
        // Column 0 (A) of Prices is the source; French goes to column 2 (C) and German to column 3
        // (D).
        String config = ExcelFiles.excelConfig(dir, "<generate_multilingual_target>true</generate_multilingual_target>"
                + "<sheets><sheet name=\"Prices\"><columns><column><sourceColumn>0</sourceColumn>"
                + "<targetColumn target-language=\"fr-FR\">2</targetColumn>"
                + "<targetColumn target-language=\"de-DE\">3</targetColumn></column></columns></sheet></sheets>");
        File txlf = ExcelFiles.convert(xlsx, config, new BaseConfiguration());
        assertEquals("shop.xlsx.multilingual.txlf", txlf.getName());
        // Only column A of Prices is extracted: no sheet names, comment or Notes text.
        assertEquals(List.of("Good morning", "Fresh bread"), ExcelFiles.sources(txlf));
        File fr = dir.resolve("shop.xlsx.fr.txlf").toFile();
        File de = dir.resolve("shop.xlsx.de.txlf").toFile();
        // Both copies start from the same TXLF; translate gives each copy its language unless it
        // already has one.
        Files.copy(txlf.toPath(), fr.toPath());
        Files.copy(txlf.toPath(), de.toPath());
        ExcelFiles.translate(fr, "fr-FR", ExcelFiles.FRENCH);
        ExcelFiles.translate(de, "de-DE", Map.of("Good morning", "Guten Morgen", "Fresh bread", "Frisches Brot"));
        File target = dir.resolve("shop-multilingual.xlsx").toFile();
        // Two TXLFs, so the aligner gets the list and fills both columns.
        ExcelFiles.merge(xlsx, target, fr, de);
        List<String> cells = ExcelFiles.cells(target);
        // containsAll is used because the target also keeps cells not listed here, such as B1.
        assertTrue(cells.containsAll(List.of("Prices!A1=Good morning", "Prices!C1=Bonjour", "Prices!D1=Guten Morgen",
                "Prices!A2=Fresh bread", "Prices!C2=Pain frais", "Prices!D2=Frisches Brot", "Notes!A1=Closed on Sunday")), cells.toString());
    }

    @Test
    void mistakesGetTheirMessageAndCode() throws Exception {
        File txlf = translatedTxlf("shop.xlsx");
        String missing = dir.resolve("none.properties").toString();
        // A -c file that does not exist fails the whole run with code -1.
        assertTrue(run(() -> MergeXLS.main2(new String[] {"-c", missing, txlf.getPath()}))
                .startsWith("-1|Config file `" + missing + "' does not exist."));
        assertTrue(run(() -> MergeXLS.main2(new String[] {"-q", txlf.getPath()})).startsWith("-1|Unrecognized option -q."));
        assertTrue(run(() -> MergeXLS.main2(new String[] {dir.resolve("shop.xlsx").toString()}))
                .startsWith("-1|No input files found."));
        String gone = run(() -> MergeXLS.main2(new String[] {dir.resolve("gone.txlf").toString()}));
        // A missing TXLF still counts as one file, so the run reports 0 and marks the file
        // invalid.
        assertTrue(gone.startsWith("0|Merging 1 file.") && gone.contains("Invalid TXLF file"), gone);
        Path other = Files.writeString(dir.resolve("a.txt.txlf"), Files.readString(txlf.toPath())
                .replace("datatype=\"x-ms-excel\"", "datatype=\"plaintext\""));
        String notExcel = run(() -> MergeXLS.main2(new String[] {other.toString()}));
        assertTrue(notExcel.contains("not extracted from XLS(x), ignoring"), notExcel);
        // With shop.xlsx gone, the valid Excel TXLF gets the skeleton message.
        Files.delete(dir.resolve("shop.xlsx"));
        String noSkeleton = run(() -> MergeXLS.main2(new String[] {txlf.getPath()}));
        assertTrue(noSkeleton.contains("Skeleton file for " + txlf.getPath() + " not found, ignoring"), noSkeleton);
    }
}
