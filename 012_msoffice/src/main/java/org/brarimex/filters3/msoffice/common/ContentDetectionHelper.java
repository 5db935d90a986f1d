/*
 * Tells an Office, RTF or PDF file's format by reading its bytes. Binary Word and Visio files are
 * opened as OLE2 containers, Open XML files are checked through the content types entry of their
 * zip, XML formats through text near the start, and workbooks through the Cells library. Each
 * File-taking check returns false for a missing, unreadable or mismatched file. The FileFormatInfo
 * checks take the result of getExcelFileFormatInfo, so one detection can serve several questions.
 */
package org.brarimex.filters3.msoffice.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.aspose.cells.FileFormatInfo;
import com.aspose.cells.FileFormatType;
import com.aspose.cells.FileFormatUtil;

/**
 * Tells the format of an Office file from its content (not its name), for the filter services'
 * supports() and the merge tools. Every check answers false for a file that is missing or cannot
 * be read.
 */
public class ContentDetectionHelper {

    /**
     * The XML checks only see this much text, 64 KiB, so their namespace and root markers must
     * appear near the start of the file.
     */
    private static final int XML_HEAD_LENGTH = 64 * 1024;

    private ContentDetectionHelper() {
    }

    /** Word 97-2003 document (OLE2 file with a WordDocument stream), not a template. */
    public static boolean isBinaryWord(File file) {
        // The three-state flag is null for any non-Word or broken file, so a template and an
        // unreadable file both give false here.
        Boolean template = binaryWordTemplateFlag(file);
        return template != null && !template;
    }

    /** Word 97-2003 template: the fDot flag of the file information block is set. */
    public static boolean isDot(File file) {
        Boolean template = binaryWordTemplateFlag(file);
        return template != null && template;
    }

    public static boolean isOpenXMLWord(File file) {
        return hasContentType(file, "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml");
    }

    public static boolean isDocm(File file) {
        return hasContentType(file, "application/vnd.ms-word.document.macroEnabled.main+xml");
    }

    public static boolean isDotx(File file) {
        return hasContentType(file, "application/vnd.openxmlformats-officedocument.wordprocessingml.template.main+xml");
    }

    public static boolean isDotm(File file) {
        return hasContentType(file, "application/vnd.ms-word.template.macroEnabledTemplate.main+xml");
    }

    /** Word 2003 XML (WordprocessingML 2003). */
    public static boolean is2003WordMlFile(File file) {
        String head = readXmlHead(file);
        // Both markers must fall within the first XML_HEAD_LENGTH bytes. A matching file with a
        // longer prolog is rejected.
        return head != null && head.contains("http://schemas.microsoft.com/office/word/2003/wordml")
                && head.contains("wordDocument");
    }

    /** Word document saved as a single XML file (flat OPC package). */
    public static boolean isFlatOpcXmlWordFile(File file) {
        String head = readXmlHead(file);
        return head != null && head.contains("http://schemas.microsoft.com/office/2006/xmlPackage")
                && (head.contains("Word.Document") || head.contains("wordprocessingml"));
    }

    public static boolean isRTFfomat(File file) {
        byte[] start = readStart(file, 5);
        // readStart may return fewer than 5 bytes. A 3-byte file then yields a 3-character string,
        // which fails the equality.
        return start != null && new String(start, StandardCharsets.US_ASCII).equals("{\\rtf");
    }

    /** Adobe PDF: the file starts with the "%PDF-" header. */
    public static boolean pdfFilterSupports(File file) {
        byte[] start = readStart(file, 5);
        return start != null && new String(start, StandardCharsets.US_ASCII).equals("%PDF-");
    }

    /** Visio 2003-2010 drawing (OLE2 file with a VisioDocument stream). */
    public static boolean isBinaryVisioVsd(File file) {
        // openOle2 returns null for non-OLE2 files. try-with-resources skips closing a null
        // resource, and the fs != null test turns that case into false.
        try (POIFSFileSystem fs = openOle2(file)) {
            return fs != null && fs.getRoot().hasEntry("VisioDocument");
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Visio 2003-2010 XML drawing. */
    public static boolean isVisioVdx(File file) {
        String head = readXmlHead(file);
        return head != null && head.contains("http://schemas.microsoft.com/visio/2003/core")
                && head.contains("VisioDocument");
    }

    public static boolean isVisioVsdx(File file) {
        return hasContentType(file, "application/vnd.ms-visio.drawing.main+xml");
    }

    /** The workbook format as the Cells library reads it, or null when the file cannot be read. */
    public static FileFormatInfo getExcelFileFormatInfo(File file) {
        // Returns null for a missing path or a directory, as on any detection error. The is…
        // checks below dereference their argument, so callers must test for null first.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return FileFormatUtil.detectFileFormat(file.getAbsolutePath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Needs a non-null FileFormatInfo. This check and each one below compare just the detected
     * type, so an XLSM file is not reported as XLSX.
     */
    public static boolean isBinaryExcel(FileFormatInfo fileFormatInfo) {
        return fileFormatInfo.getFileFormatType() == FileFormatType.EXCEL_97_TO_2003;
    }

    public static boolean isExcelOpenXmlSpreadsheet(FileFormatInfo fileFormatInfo) {
        return fileFormatInfo.getFileFormatType() == FileFormatType.XLSX;
    }

    public static boolean isExcelBinarySpreadsheet(FileFormatInfo fileFormatInfo) {
        return fileFormatInfo.getFileFormatType() == FileFormatType.XLSB;
    }

    public static boolean isBinaryExcelTemplate(FileFormatInfo fileFormatInfo) {
        return fileFormatInfo.getFileFormatType() == FileFormatType.XLT;
    }

    public static boolean isExcelOpenXmlSpreadsheetTemplate(FileFormatInfo fileFormatInfo) {
        return fileFormatInfo.getFileFormatType() == FileFormatType.XLTX;
    }

    public static boolean isExcelOpenXmlMacroEnabledSpreadsheet(FileFormatInfo fileFormatInfo) {
        return fileFormatInfo.getFileFormatType() == FileFormatType.XLSM;
    }

    /** null when the file is no binary Word file, else whether it is a template. */
    private static Boolean binaryWordTemplateFlag(File file) {
        // Returns null for non-OLE2 files, OLE2 files without a WordDocument stream, and any read
        // error. Otherwise it returns the template bit.
        try (POIFSFileSystem fs = openOle2(file)) {
            if (fs == null) {
                return null;
            }
            DirectoryNode root = fs.getRoot();
            if (!root.hasEntry("WordDocument")) {
                return null;
            }
            try (DocumentInputStream in = root.createDocumentInputStream("WordDocument")) {
                // readFully throws when the stream holds fewer than 12 bytes. That exception is
                // caught below and gives null, never a partly read flag.
                byte[] fib = new byte[12];
                in.readFully(fib);
                // flags word at offset 0x0A of the FIB; bit 0 is fDot
                return (fib[10] & 0x01) != 0;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The header bytes are checked on a separate stream, which is closed before POIFSFileSystem
     * opens the file read-only (the true argument). A non-OLE2 file is never parsed as one.
     */
    private static POIFSFileSystem openOle2(File file) throws IOException {
        if (file == null || !file.isFile()) {
            return null;
        }
        // FileMagic.valueOf peeks at the first bytes and resets, which needs a mark-capable
        // stream, so the BufferedInputStream wrapper is required.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            if (FileMagic.valueOf(in) != FileMagic.OLE2) {
                return null;
            }
        }
        return new POIFSFileSystem(file, true);
    }

    private static boolean hasContentType(File file, String contentType) {
        if (file == null || !file.isFile()) {
            return false;
        }
        // A file that is not a zip makes ZipFile throw a ZipException, which is an IOException, so
        // the method answers false.
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("[Content_Types].xml");
            if (entry == null) {
                return false;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                String types = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The type is matched with its quotes around it, so it must equal a whole
                // attribute value. Any Default or Override entry that names it counts.
                return types.contains("\"" + contentType + "\"");
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The start of an XML file as text, or null when the file is no XML. */
    private static String readXmlHead(File file) {
        byte[] start = readStart(file, XML_HEAD_LENGTH);
        if (start == null) {
            return null;
        }
        // Decoding may cut a multi-byte character at the 64 KiB edge. The decoder replaces it
        // rather than failing, and the marker checks are unaffected.
        String head = new String(start, StandardCharsets.UTF_8);
        if (head.startsWith("\uFEFF")) {
            head = head.substring(1);
        }
        // Text that does not begin with "<" after a UTF-8 decode, with leading whitespace ignored,
        // is tried again as UTF-16. Java's UTF_16 charset picks the byte order from a BOM and
        // assumes big-endian without one.
        if (!head.trim().startsWith("<")) {
            // UTF-16 XML
            head = new String(start, StandardCharsets.UTF_16);
            if (!head.replace("\uFEFF", "").trim().startsWith("<")) {
                return null;
            }
        }
        return head;
    }

    private static byte[] readStart(File file, int length) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads until length bytes are gathered or the stream ends; read returns -1 at end.
            // With length 5 and an 8-byte file, the first read asks for min(8192, 5) and the loop
            // stops at 5 bytes. An empty file gives an empty array, not null.
            while (out.size() < length && (read = in.read(buffer, 0, Math.min(buffer.length, length - out.size()))) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
