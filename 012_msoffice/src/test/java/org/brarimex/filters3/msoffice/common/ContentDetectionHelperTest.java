/*
 * Checks that ContentDetectionHelper tells file kinds apart by their bytes, not their names. OOXML
 * Word and Visio packages are told by their main content type, OLE2 Word and Visio files by stream
 * name and one flag byte, and RTF, Word 2003 XML, flat OPC and Visio XML by their text. All files
 * go into a JUnit temporary directory. Their names often disagree with their content (a plain Word
 * stream in "a.dot", a template in "b.doc"), so a passing check shows that the extension is
 * ignored.
 */
package org.brarimex.filters3.msoffice.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.brarimex.filters3.msoffice.WordFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aspose.cells.FileFormatInfo;

class ContentDetectionHelperTest {

    @TempDir
    Path dir;

    /** An OLE2 file holding one stream whose FIB flags byte is given. */
    private File ole2(String name, String stream, int flags) throws IOException {
        File file = dir.resolve(name).toFile();
        byte[] fib = new byte[32];
        fib[10] = (byte) flags;
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            fs.createDocument(new ByteArrayInputStream(fib), stream);
            fs.writeFilesystem(Files.newOutputStream(file.toPath()));
        }
        return file;
    }

    @Test
    void ooxmlWordKindsAreToldByTheirMainContentType() throws Exception {
        // The ".bin" name shows that OOXML detection reads the package, not the extension.
        File docx = WordFiles.docx(dir, "a.bin", WordFiles.PLAIN_BODY);
        assertTrue(ContentDetectionHelper.isOpenXMLWord(docx));
        assertFalse(ContentDetectionHelper.isDocm(docx));
        // Only the main content type differs from the docx above. A macro-enabled document counts
        // as docm and not as OOXML Word, so the two checks exclude each other.
        File docm = WordFiles.ooxml(dir, "b.docx", "application/vnd.ms-word.document.macroEnabled.main+xml", "");
        assertTrue(ContentDetectionHelper.isDocm(docm));
        assertFalse(ContentDetectionHelper.isOpenXMLWord(docm));
        assertTrue(ContentDetectionHelper.isDotx(WordFiles.ooxml(dir, "c", "application/vnd.openxmlformats-officedocument.wordprocessingml.template.main+xml", "")));
        assertTrue(ContentDetectionHelper.isDotm(WordFiles.ooxml(dir, "d", "application/vnd.ms-word.template.macroEnabledTemplate.main+xml", "")));
        assertTrue(ContentDetectionHelper.isVisioVsdx(WordFiles.ooxml(dir, "e", "application/vnd.ms-visio.drawing.main+xml", "")));
    }

    @Test
    void binaryWordAndTemplateAreToldByTheFibFlag() throws Exception {
        // Flag 0 in a file named ".dot" is still a plain binary Word file and not a template.
        File doc = ole2("a.dot", "WordDocument", 0);
        assertTrue(ContentDetectionHelper.isBinaryWord(doc));
        assertFalse(ContentDetectionHelper.isDot(doc));
        File dot = ole2("b.doc", "WordDocument", 1);
        assertTrue(ContentDetectionHelper.isDot(dot));
        assertFalse(ContentDetectionHelper.isBinaryWord(dot));
        // With the stream named VisioDocument instead of WordDocument, the file is Visio and no
        // longer Word, whatever the flag.
        File vsd = ole2("c.doc", "VisioDocument", 0);
        assertTrue(ContentDetectionHelper.isBinaryVisioVsd(vsd));
        assertFalse(ContentDetectionHelper.isBinaryWord(vsd));
    }

    @Test
    void xmlAndRtfKinds() throws Exception {
        // An RTF header in a file named ".doc" is enough for the RTF check.
        Path rtf = Files.writeString(dir.resolve("a.doc"), "{\\rtf1\\ansi Hello}");
        assertTrue(ContentDetectionHelper.isRTFfomat(rtf.toFile()));
        Path wordml = Files.writeString(dir.resolve("a.xml"), "<?xml version=\"1.0\"?><?mso-application progid=\"Word.Document\"?>"
                + "<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\"/>");
        assertTrue(ContentDetectionHelper.is2003WordMlFile(wordml.toFile()));
        assertFalse(ContentDetectionHelper.isFlatOpcXmlWordFile(wordml.toFile()));
        // Both XML files carry the same mso-application Word progid, so the root element and its
        // namespace tell them apart. The flat package also starts with a byte order mark (U+FEFF),
        // which detection must look past.
        Path flat = Files.writeString(dir.resolve("b.xml"), "\uFEFF<?xml version=\"1.0\"?><?mso-application progid=\"Word.Document\"?>"
                + "<pkg:package xmlns:pkg=\"http://schemas.microsoft.com/office/2006/xmlPackage\"/>");
        assertTrue(ContentDetectionHelper.isFlatOpcXmlWordFile(flat.toFile()));
        assertFalse(ContentDetectionHelper.is2003WordMlFile(flat.toFile()));
        Path vdx = Files.writeString(dir.resolve("c.xml"), "<?xml version=\"1.0\"?><VisioDocument xmlns=\"http://schemas.microsoft.com/visio/2003/core\"/>");
        assertTrue(ContentDetectionHelper.isVisioVdx(vdx.toFile()));
    }

    @Test
    void otherAndMissingFilesAreNoneOfThem() throws Exception {
        File text = Files.writeString(dir.resolve("a.docx"), "Hello").toFile();
        File missing = dir.resolve("none.docx").toFile();
        // A text file, a missing file and a directory must each be rejected by returning false,
        // with no exception escaping.
        for (File file : new File[] {text, missing, dir.toFile()}) {
            assertFalse(ContentDetectionHelper.isBinaryWord(file));
            assertFalse(ContentDetectionHelper.isOpenXMLWord(file));
            assertFalse(ContentDetectionHelper.isRTFfomat(file));
            assertFalse(ContentDetectionHelper.is2003WordMlFile(file));
            assertFalse(ContentDetectionHelper.isVisioVdx(file));
        }
        // For a missing file the Excel format info is null. For text, either null or a format not
        // counted as an OOXML spreadsheet is accepted.
        assertNull(ContentDetectionHelper.getExcelFileFormatInfo(missing));
        FileFormatInfo info = ContentDetectionHelper.getExcelFileFormatInfo(text);
        assertTrue(info == null || !ContentDetectionHelper.isExcelOpenXmlSpreadsheet(info));
    }
}
