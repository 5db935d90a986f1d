/*
 * Runs the JSON converter from its command line and through JSONFilter directly, and checks exit
 * codes, skeleton text and error files in a temporary folder. An unrecognized option and an empty
 * argument list give 1, while a bad value for -p, -t, -l or -c gives -1. A missing input is
 * skipped with 0. One filter can be reused for a second conversion, and its skeleton keeps escaped
 * keys but not the byte-order mark. Malformed JSON still exits with 0 but leaves a .errors file.
 */
package org.brarimex.filters3.json;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.json.filter2.JSONFilter;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertJSONTest {

    @TempDir
    Path dir;

    @Test
    void checksItsArguments() throws Exception {
        String json = dir.resolve("a.json").toString();
        // A valid input is written first, so each following refusal can come only from its
        // options.
        Files.writeString(Path.of(json), "{\"a\": \"b\"}");
        // The two codes separate the cases: 1 here for an unknown option, -1 on the next lines for
        // options whose values are unusable.
        assertEquals(1, ConvertJSON.main2(new String[] { "-x", json }));
        assertEquals(-1, ConvertJSON.main2(new String[] { "-p", "-2", json }));
        assertEquals(-1, ConvertJSON.main2(new String[] { "-p", "many", json }));
        assertEquals(-1, ConvertJSON.main2(new String[] { "-t", "no-such-encoding", json }));
        assertEquals(-1, ConvertJSON.main2(new String[] { "-l", "not a locale", json }));
        assertEquals(-1, ConvertJSON.main2(new String[] { "-c", dir.resolve("none.properties").toString(), json }));
        assertEquals(1, ConvertJSON.main2(new String[] {}));
        // a missing file is skipped; -d is a plain flag and takes no parameter
        assertEquals(0, ConvertJSON.main2(new String[] { "-d", dir.resolve("none.json").toString() }));
        // None of the refused calls wrote a TXLF beside the input.
        assertFalse(Files.exists(Path.of(json + ".txlf")));
    }

    @Test
    void oneFilterConvertsTwoFilesAndKeepsEscapedKeys() throws Exception {
        Path json = dir.resolve("k.json");
        // The input starts with a byte-order mark and has a key with an escaped quote. The
        // expected skeleton drops the mark and keeps the backslash.
        Files.writeString(json, "\uFEFF{\"a\\\"b\": 1}");
        JSONFilter filter = new JSONFilter();
        filter.setConfiguration(new BaseConfiguration());
        // The first document is disposed before the same filter converts again. The assertions
        // then run on the second result only.
        filter.convertDocument(json.toString(), dir.resolve("1.txlf").toFile()).dispose();
        XliffDocument doc = filter.convertDocument(json.toString(), dir.resolve("2.txlf").toFile());
        assertEquals("{\"a\\\"b\": 1}", IOUtils.toString(doc.getSkeleton().getValue(), "UTF-8"));
        doc.dispose();
    }

    @Test
    void malformedJsonIsAnError() throws Exception {
        Path json = dir.resolve("bad.json");
        Files.writeString(json, "\uFEFF{\"a\": 1, \"b\" 2}");
        // The parse failure does not change the exit code. It shows only as a .errors file named
        // after the input.
        assertEquals(0, ConvertJSON.main2(new String[] { json.toString() }));
        assertTrue(Files.exists(Path.of(json + ".errors")));
    }
}
