/*
 * Exercises ExcelFilterServiceImpl both through a FilterManagerImpl and directly. The service is
 * found by content for .xlsx and .xls and reports the x-ms-excel datatype, and createXliffDocument
 * stops at the licence without writing a TXLF. Argument, locale and configuration checks fail with
 * fixed FilterServiceException messages. Because no licence is available, one test follows the
 * steps its comments mark as coming after the licence call, driving AsposeFactory,
 * ExcelDocumentWriter and ExcelDocumentAligner directly, and then checks the translated workbook
 * cell by cell. Sample workbooks, configuration files and translations come from the ExcelFiles
 * helper.
 */
package org.brarimex.filters3.msoffice.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.msoffice.ExcelFiles;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.excel.ExcelDocumentAligner;
import org.brarimex.filters3.msoffice.excel.ExcelDocumentWriter;
import org.brarimex.filters3.msoffice.excel.config.ExcelConfigurationProvider;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelFilterServiceImplTest {

    @TempDir
    Path dir;

    @Test
    void foundForXlsxAndXlsThenStopsAtTheLicence() throws Exception {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new ExcelFilterServiceImpl());
        for (String name : new String[] {"shop.xlsx", "shop.xls"}) {
            File file = ExcelFiles.shop(dir, name);
            ContentDetectorInfo<FilterService> found = manager.getContentDetector(file, null);
            assertNotNull(found, name);
            // substring(5) drops "shop.", leaving "xlsx" or "xls" as the extension the detector is
            // expected to report.
            assertEquals(name.substring(5), found.getExtension());
            FilterService service = found.getContentDetector();
            assertEquals("x-ms-excel", service.getDatatype());
            File txlf = dir.resolve(name + ".txlf").toFile();
            // The service gets a real file and valid locales, so the only failure left is the
            // licence. The refusal must leave no TXLF file behind.
            RuntimeException refused = assertThrows(RuntimeException.class, () -> service.createXliffDocument(file, txlf,
                    Locale.US, Locale.makeLocale("fr_FR"), new BaseConfiguration(), 0, null));
            assertEquals("Could not set the Aspose licence.", refused.getMessage());
            assertTrue(refused.getCause().getMessage().startsWith("No licence"));
            assertFalse(txlf.exists());
        }
        // A text file matches no registered detector, so the manager returns null instead of
        // throwing.
        assertNull(manager.getContentDetector(Files.writeString(dir.resolve("a.txt"), "Hello").toFile(), null));
    }

    @Test
    void behindTheLicenceTheServiceWriterAndAlignerMakeTheTranslatedFile() throws Exception {
        File xlsx = ExcelFiles.shop(dir, "shop.xlsx");
        File txlf = dir.resolve("shop.xlsx.txlf").toFile();
        // The test relies on createWorkbookInstance working with no licence set, which the setters
        // above never manage to set.
        AsposeFactory factory = new AsposeFactory(); // its licence is never set
        // createXliffDocument's steps after its licence call
        BaseConfiguration configuration = new BaseConfiguration();
        try (InputStream in = new FileInputStream(xlsx)) {
            com.aspose.cells.Workbook workbook = factory.createWorkbookInstance(in);
            ExcelDocumentWriter writer = new ExcelDocumentWriter(workbook,
                    ExcelConfigurationProvider.loadExcelConfig(null, null), Locale.US, xlsx.getAbsolutePath());
            writer.setTargetLocale(Locale.makeLocale("fr_FR"));
            writer.addExcelConfiguration(configuration);
            writer.write(0);
            writer.save(txlf);
            workbook.dispose();
            writer.setMd5Checksum(xlsx);
            writer.getXliffDocument().dispose();
        }
        // The helper fills French targets into the saved TXLF before alignment.
        ExcelFiles.translate(txlf, "fr-FR", ExcelFiles.FRENCH);

        // align's steps after its licence call
        XliffDocument doc = new XliffDocument(txlf);
        File target = dir.resolve("shop-fr.xlsx").toFile();
        // The workbook is reopened from the original path stored in the TXLF, not from xlsx, so
        // that path must still point at the file written above.
        try (InputStream in = new FileInputStream(new File(doc.getOriginalFile()))) {
            com.aspose.cells.Workbook workbook = factory.createWorkbookInstance(in);
            ExcelDocumentAligner aligner = new ExcelDocumentAligner(workbook, doc);
            aligner.align();
            aligner.writeAlignedDocument(target);
            workbook.dispose();
        }
        doc.dispose();
        // The helper lists each cell as sheet!cell=value. The number in B1 must come through as
        // 12.5 and the texts of both sheets in French, while the "#" entry keeps its English text.
        assertEquals(List.of("Prix!A1=Bonjour", "Prix!A1#Check the price", "Prix!B1=12.5", "Prix!A2=Pain frais",
                "Remarques!A1=Fermé le dimanche"), ExcelFiles.cells(target));
    }

    @Test
    void refusesMissingArguments() throws Exception {
        ExcelFilterServiceImpl service = new ExcelFilterServiceImpl();
        File file = dir.resolve("a.xlsx").toFile();
        BaseConfiguration configuration = new BaseConfiguration();
        // With the single-locale overload, the source file, the TXLF file and the source locale
        // are checked in that order. None of these checks needs the file to exist.
        assertEquals("The source file is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, file, Locale.US, null, configuration, 0, null)).getMessage());
        assertEquals("The TXLF file is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, configuration, 0, null)).getMessage());
        assertEquals("The source locale is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, file, (Locale) null, null, configuration, 0, null)).getMessage());
        assertEquals("No TXLF document was given.", assertThrows(FilterServiceException.class,
                () -> service.align(null, (XliffDocument) null, file, null)).getMessage());
        // This TXLF document names an original that does not exist. With no source file passed,
        // align falls back to that missing original; with a source passed, the null target is
        // reported instead.
        XliffDocument gone = new XliffDocument(Locale.US, dir.resolve("gone.xlsx").toString(), "ms-excel");
        assertEquals("The source file does not exist.", assertThrows(FilterServiceException.class,
                () -> service.align(null, gone, file, null)).getMessage());
        assertEquals("The target file is missing.", assertThrows(FilterServiceException.class,
                () -> service.align(file, gone, null, null)).getMessage());
    }

    @Test
    void multilingualTargetsMustBeConfiguredColumns() throws Exception {
        ExcelFilterServiceImpl service = new ExcelFilterServiceImpl();
        File xlsx = ExcelFiles.shop(dir, "shop.xlsx");
        File txlf = dir.resolve("shop.xlsx.txlf").toFile();
        List<Locale> french = List.of(Locale.makeLocale("fr_FR"));
        // On the overload taking a list of target locales, an empty list and a null configuration
        // are each refused before anything is read.
        assertEquals("The target locales are missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(xlsx, txlf, new BaseConfiguration(), Locale.US, List.of(), 0, null)).getMessage());
        assertEquals("The configuration is missing.", assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(xlsx, txlf, null, Locale.US, french, 0, null)).getMessage());

        BaseConfiguration configuration = new BaseConfiguration();
        configuration.setDelimiterParsingDisabled(true);
        configuration.addProperty("excel.documentConfig", "<configuration><generate_multilingual_target>true"
                + "</generate_multilingual_target><sheets><sheet name=\"Prices\"><columns><column><sourceColumn>0"
                + "</sourceColumn><targetColumn target-language=\"FR-fr\">2</targetColumn></column></columns>"
                + "</sheet></sheets></configuration>");
        // The multilingual flag is read from the XML stored under the excel.documentConfig key.
        assertTrue(service.isExtractionMultilingual(configuration));
        // de_DE is declared by no target column, so the call fails before reaching the licence.
        assertEquals("A target locale is not declared by a target column of the configuration.",
                assertThrows(FilterServiceException.class, () -> service.createXliffDocument(xlsx, txlf, configuration,
                        Locale.US, List.of(Locale.makeLocale("de_DE")), 0, null)).getMessage());
        // a declared locale (any case) passes the check and goes on to the licence
        assertEquals("Could not set the Aspose licence.", assertThrows(RuntimeException.class,
                () -> service.createXliffDocument(xlsx, txlf, configuration, Locale.US, french, 0, null)).getMessage());

        // a sheet without columns declares no target
        BaseConfiguration noColumns = new BaseConfiguration();
        // This XML never sets generate_multilingual_target, yet the multi-locale overload still
        // gives the multilingual column error. The multilingual rules therefore apply on that
        // overload whatever the flag says.
        noColumns.addProperty("excel.documentConfig", "<configuration><sheets><sheet name=\"Prices\"/></sheets></configuration>");
        assertEquals("A multilingual configuration needs column elements with target languages.",
                assertThrows(RuntimeException.class, () -> service.createXliffDocument(xlsx, txlf, noColumns,
                        Locale.US, french, 0, null)).getMessage());
    }

    @Test
    void anXmlConfigurationFileOverridesTheConfigurationKeys() throws Exception {
        ExcelFilterServiceImpl service = new ExcelFilterServiceImpl();
        BaseConfiguration configuration = new BaseConfiguration();
        // The excel.generateMultilingualTarget key alone makes extraction multilingual. Once
        // excel.xmlConfigurationFile names a file whose XML does not set the flag, the file wins
        // and the key no longer counts.
        configuration.addProperty("excel.generateMultilingualTarget", "true");
        assertTrue(service.isExtractionMultilingual(configuration));
        configuration.addProperty("excel.xmlConfigurationFile", ExcelFiles.excelConfig(dir, "<number_extraction>false</number_extraction>"));
        assertFalse(service.isExtractionMultilingual(configuration));
    }
}
