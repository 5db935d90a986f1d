/*
 * Drives the PO-to-TXLF command line through ConvertPO.main2, checking exit codes and the TXLF
 * written beside each input as "<name>.txlf". The tests cover which entries become paragraphs and
 * how an existing msgstr becomes a target. They also cover when -i skips a file and how missing
 * files and bad arguments are reported.
 */
package org.brarimex.filters3.po;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertPOTest {

    @TempDir
    Path dir;

    @Test
    void extractsEveryMsgidWithPluralsAndContext() throws Exception {
        File po = PoFiles.write(dir, "a.po", PoFiles.SAMPLE);
        assertEquals(0, ConvertPO.main2(new String[] { "-l", "en-US", po.getPath() }));
        XliffDocument doc = new XliffDocument(new File(po.getPath() + ".txlf"));
        try {
            assertEquals("po", doc.getDatatype());
            // Four entries give five sources: the plural entry gives both "One file" and "%d
            // files". The continued msgid is joined and its escapes decoded into a real quote and
            // newline, and the header with its empty msgid gives no paragraph.
            assertEquals(List.of("Hello, world!", "One file", "%d files", "Open", "Say \"hi\"\non two lines"),
                    PoFiles.sources(doc));
            List<String> contexts = new ArrayList<String>();
            for (XliffParagraph para : doc.getParagraphIterator()) {
                contexts.add(para.getUserAttributes().get("po-context"));
            }
            // Index 3 is "Open", the only entry with msgctxt. Entries without one may carry no
            // attribute or an empty one.
            assertEquals("menu", contexts.get(3));
            assertTrue(contexts.get(0) == null || contexts.get(0).isEmpty());
            assertFalse(new File(po.getPath() + ".errors").exists());
        } finally {
            doc.dispose();
        }
    }

    @Test
    void importsAnExistingMsgstrAsTargetAndLeavesTheHeaderOut() throws Exception {
        File po = dir.resolve("b.po").toFile();
        // Bytes are written as ISO-8859-1, so é is a single byte, and the test expects it read
        // back as é.
        Files.write(po.toPath(), "msgid \"\"\nmsgstr \"Language: de\\n\"\n\nmsgid \"Caf\u00e9\"\nmsgstr \"Kaff\u00e9e\"\n"
                .getBytes("ISO-8859-1"));
        assertEquals(0, ConvertPO.main2(new String[] { "-l", "en-US", po.getPath() }));
        XliffDocument doc = new XliffDocument(new File(po.getPath() + ".txlf"));
        try {
            assertEquals(List.of("Caf\u00e9"), PoFiles.sources(doc));
            XliffParagraph para = doc.getParagraphIterator().next();
            assertEquals("Kaff\u00e9e", PoFiles.text(para.getTranslatedParagraphContent()));
            // The header entry stays whole in the skeleton instead of becoming a paragraph.
            assertTrue(doc.getSkeletonText().contains("msgstr \"Language: de\\n\"\n"));
        } finally {
            doc.dispose();
        }
    }

    @Test
    void ignoreFlagSkipsOnlyCleanEarlierConversions() throws Exception {
        File po = PoFiles.write(dir, "a.po", PoFiles.SAMPLE);
        Path txlf = Path.of(po.getPath() + ".txlf");
        // A stale TXLF with no .errors file beside it: -i leaves the TXLF untouched. Once an
        // .errors file exists, the same call converts again, overwrites the TXLF and removes the
        // .errors file.
        Files.writeString(txlf, "earlier");
        assertEquals(0, ConvertPO.main2(new String[] { "-i", "-l", "en-US", po.getPath() }));
        assertEquals("earlier", Files.readString(txlf));

        Path errors = Path.of(po.getPath() + ".errors");
        Files.writeString(errors, "failed before");
        assertEquals(0, ConvertPO.main2(new String[] { "-i", "-l", "en-US", po.getPath() }));
        assertTrue(Files.readString(txlf).contains("Hello, world!"));
        assertFalse(Files.exists(errors));
    }

    @Test
    void aMissingFileIsSkipped() {
        String missing = dir.resolve("missing.po").toString();
        // A missing input still exits with 0 and writes no TXLF.
        assertEquals(0, ConvertPO.main2(new String[] { "-l", "en-US", missing }));
        assertFalse(new File(missing + ".txlf").exists());
    }

    @Test
    void badArgumentsGiveTheirExitCodes() throws Exception {
        String po = PoFiles.write(dir, "a.po", PoFiles.SAMPLE).getPath();
        // Exit 1 for an unparsable locale, an unknown option or no arguments at all. Exit -1 for a
        // page size that is negative or not a number, and none of these cases writes a TXLF.
        assertEquals(1, ConvertPO.main2(new String[] { "-l", "not a locale", po }));
        assertEquals(1, ConvertPO.main2(new String[] { "-q", po }));
        assertEquals(-1, ConvertPO.main2(new String[] { "-p", "-2", po }));
        assertEquals(-1, ConvertPO.main2(new String[] { "-p", "many", po }));
        assertEquals(1, ConvertPO.main2(new String[] {}));
        assertFalse(new File(po + ".txlf").exists());
    }
}
