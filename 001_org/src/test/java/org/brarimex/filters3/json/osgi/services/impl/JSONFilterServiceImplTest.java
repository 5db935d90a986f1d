/*
 * Registers JSONFilterServiceImpl with a FilterManagerImpl and uses it as a FilterService. The
 * manager picks it by file name. Its datatype is x-json. Its align writes a translated TXLF, built
 * by MergeJSONTest.translatedTxlf, back to JSON. Null arguments to createXliffDocument or align
 * raise FilterServiceException. A convert-then-align round trip without translation must reproduce
 * the input exactly, apart from the byte-order mark, including keys that hold escaped quotes and
 * backslashes.
 */
package org.brarimex.filters3.json.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.json.MergeJSONTest;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONFilterServiceImplTest {

    @TempDir
    Path dir;

    @Test
    void foundForAJsonFileAndAlignsTheTranslation() throws Exception {
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new JSONFilterServiceImpl());
        // The file is never written, yet the detector is found for the upper-case .JSON name. A
        // .txt name gets none.
        File json = dir.resolve("A.JSON").toFile();
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(json, null);
        assertNotNull(found);
        assertEquals("x-json", found.getContentDetector().getDatatype());
        assertNull(manager.getContentDetector(dir.resolve("a.txt").toFile(), null));

        File txlf = MergeJSONTest.translatedTxlf(dir, "json");
        XliffDocument doc = new XliffDocument(txlf);
        File target = dir.resolve("a-de.json").toFile();
        // Only the XLIFF document and the target file are given, so the output here comes from the
        // TXLF alone.
        found.getContentDetector().align(null, doc, target, null, null);
        doc.dispose();
        // The translated title keeps its escaped double quotes, the number stays 3, and the
        // single-quoted value keeps its escaped apostrophe.
        assertEquals("{\n  \"title\": \"Hallo \\\"Welt\\\"\",\n  \"n\": 3,\n  \"s\": 'C\\'est ici'\n}\n",
                Files.readString(target.toPath()));
    }

    @Test
    void refusesMissingArguments() {
        JSONFilterServiceImpl service = new JSONFilterServiceImpl();
        File file = dir.resolve("a.json").toFile();
        // A null source file, a null TXLF file or a null source locale each throws. So does align
        // without an XLIFF document.
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(null, file, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, null, Locale.US, null, null, 0, null));
        assertThrows(FilterServiceException.class,
                () -> service.createXliffDocument(file, file, (Locale) null, null, null, 0, null));
        assertThrows(FilterServiceException.class, () -> service.align(null, null, file, null, null));
    }

    @Test
    void keepsEscapedKeys() throws Exception {
        JSONFilterServiceImpl service = new JSONFilterServiceImpl();
        File json = dir.resolve("k.json").toFile();
        // One key holds an escaped quote and one an escaped backslash, and the file opens with a
        // byte-order mark.
        Files.writeString(json.toPath(), "\uFEFF{\"a\\\"b\": 1, \"c\\\\d\": 2}");
        File txlf = dir.resolve("k.json.txlf").toFile();
        // The TXLF is converted and aligned untranslated, so the target must equal the input
        // without its mark, byte for byte.
        service.createXliffDocument(json, txlf, Locale.US, null, null, 0, null).dispose();
        XliffDocument doc = new XliffDocument(txlf);
        File target = dir.resolve("k-de.json").toFile();
        service.align(null, doc, target, null, null);
        doc.dispose();
        assertEquals("{\"a\\\"b\": 1, \"c\\\\d\": 2}", Files.readString(target.toPath()));
    }
}
