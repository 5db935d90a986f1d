package org.brarimex.filters3.json;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertJSONTest {

    @TempDir
    Path dir;

    @Test
    void checksItsArguments() throws Exception {
        String json = dir.resolve("a.json").toString();
        Files.writeString(Path.of(json), "{\"a\": \"b\"}");
        // An unknown option ends with 1, while an invalid option value ends with -1.
        assertEquals(1, ConvertJSON.main2(new String[] { "-x", json }));
        // -p refuses both a negative number and text that is not a number.
        assertEquals(-1, ConvertJSON.main2(new String[] { "-p", "-2", json }));
        assertEquals(-1, ConvertJSON.main2(new String[] { "-p", "many", json }));
        assertEquals(-1, ConvertJSON.main2(new String[] { "-t", "no-such-encoding", json }));
        assertEquals(-1, ConvertJSON.main2(new String[] { "-l", "not a locale", json }));
        assertEquals(-1, ConvertJSON.main2(new String[] { "-c", dir.resolve("none.properties").toString(), json }));
        // No arguments at all end with 1, like an unknown option.
        assertEquals(1, ConvertJSON.main2(new String[] {}));
        // a missing file is skipped; -d is a plain flag and takes no parameter
        assertEquals(0, ConvertJSON.main2(new String[] { "-d", dir.resolve("none.json").toString() }));
        // None of the refused runs converted a.json.
        assertFalse(Files.exists(Path.of(json + ".txlf")));
    }
}
