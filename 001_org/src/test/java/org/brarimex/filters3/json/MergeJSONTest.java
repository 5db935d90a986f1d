/*
 * Tests MergeJSON.main2, which rebuilds a JSON file from a translated TXLF. translatedTxlf builds
 * the TXLF with DefaultXliffBuilder: each paragraph placeholder in the skeleton marks where a
 * translation goes. It then adds target elements by plain text replacement on the saved XML. The
 * tests check four things: where the output goes ("a-xx.json", or over "a.json" with -a), how the
 * targets are escaped, that a TXLF of another datatype is skipped, and that bad arguments give -1.
 */
package org.brarimex.filters3.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MergeJSONTest {

    @TempDir
    Path dir;

    /**
     * Writes the TXLF of {"title": "Hello world", "n": 3, "s": 'It's here'} as the JSON filters lay it out,
     * then translates its targets, as a translator's tool does.
     */
    public static File translatedTxlf(Path dir, String datatype) throws Exception {
        // The JSON file itself is never written here; its path only names the TXLF and the output
        // files.
        File json = dir.resolve("a.json").toFile();
        DefaultXliffBuilder builder = new DefaultXliffBuilder(Locale.US, json.getPath(), datatype);
        builder.setTargetEncoding("UTF-8");
        String title = paragraph(builder, "Hello world", null);
        // The "SQ" extype marks the paragraph of a single-quoted string; the merger escapes the
        // target for those quotes.
        String single = paragraph(builder, "It's here", "SQ");
        // The skeleton is the JSON text with each string value replaced by a paragraph
        // placeholder, inside its own quotes.
        builder.addSkeleton("{\n  \"title\": \"" + title + "\",\n  \"n\": 3,\n  \"s\": '" + single + "'\n}\n");
        File txlf = new File(json.getPath() + ".txlf");
        builder.save(txlf);
        // Each target follows its source element; the title's target holds double quotes, which
        // must be escaped in JSON.
        String xml = Files.readString(txlf.toPath())
                .replace("<source>Hello world</source>", "<source>Hello world</source><target>Hallo \"Welt\"</target>")
                .replace("<source>It's here</source>", "<source>It's here</source><target>C'est ici</target>");
        Files.writeString(txlf.toPath(), xml);
        return txlf;
    }

    private static String paragraph(DefaultXliffBuilder builder, String text, String extype) {
        XliffTranslatableContentBuilder content = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
        content.addText(text);
        XliffParagraph para = builder.addParagraph(content.getTranslatableContent());
        para.setExtype(extype);
        // The placeholder text that the skeleton holds for this paragraph.
        return XliffConstants.SKELETON_PID_START + para.getId() + XliffConstants.SKELETON_PID_END;
    }

    @Test
    void writesTheTranslationsIntoTheRestOfTheFile() throws Exception {
        File txlf = translatedTxlf(dir, "json");
        assertEquals(0, MergeJSON.main2(new String[] { txlf.getPath() }));
        // The double quotes in the title become \" inside double quotes, and the apostrophe in the
        // SQ string becomes \' inside single quotes. The number 3 and the layout come straight
        // from the skeleton.
        assertEquals("{\n  \"title\": \"Hallo \\\"Welt\\\"\",\n  \"n\": 3,\n  \"s\": 'C\\'est ici'\n}\n",
                Files.readString(dir.resolve("a-xx.json")));
    }

    @Test
    void overwritesTheOriginalWithA() throws Exception {
        File txlf = translatedTxlf(dir, "json");
        // The existing "{}" must be overwritten by the merged text.
        Files.writeString(dir.resolve("a.json"), "{}");
        assertEquals(0, MergeJSON.main2(new String[] { "-a", txlf.getPath() }));
        assertTrue(Files.readString(dir.resolve("a.json")).contains("Hallo"));
        assertFalse(Files.exists(dir.resolve("a-xx.json")));
    }

    @Test
    void ignoresATxlfOfAnotherFilter() throws Exception {
        // The same TXLF, but with datatype "srt": main2 still returns 0 yet writes no output.
        File txlf = translatedTxlf(dir, "srt");
        assertEquals(0, MergeJSON.main2(new String[] { txlf.getPath() }));
        assertFalse(Files.exists(dir.resolve("a-xx.json")));
    }

    @Test
    void badArgumentsEndWithMinusOne() {
        // An unknown option, a -c properties file that does not exist, and an empty argument list
        // each give -1.
        assertEquals(-1, MergeJSON.main2(new String[] { "-x", "a.json.txlf" }));
        assertEquals(-1, MergeJSON.main2(new String[] { "-c", "missing.properties", "a.json.txlf" }));
        assertEquals(-1, MergeJSON.main2(new String[] {}));
    }
}
