/*
 * Tests ExtractJSONPaths.main2 by capturing what it prints to standard output. For each readable
 * file it prints "File <path>" and then the path of each string value, one per line; numbers get
 * no line. A file that cannot be read gets an error line, and the files after it are still
 * handled. An option ends the run with exit code 1.
 */
package org.brarimex.filters3.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractJSONPathsTest {

    @TempDir
    Path dir;

    /**
     * Swaps System.out for a UTF-8 buffer and puts the old stream back in finally, even when the
     * exit code is not 0.
     */
    private String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            assertEquals(0, ExtractJSONPaths.main2(args));
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void printsThePathOfEveryString() throws Exception {
        File file = dir.resolve("a.json").toFile();
        // Starts with a byte order mark and holds single-quoted strings. Only the three strings
        // "Hi", 'x' and "y" give paths; 2 gives none.
        Files.writeString(file.toPath(), "\ufeff{\"t\": \"Hi\", \"n\": 2, \"list\": ['x', {\"k\": \"y\"}]}");
        String out = run(file.getPath());
        assertEquals(String.join(System.lineSeparator(), "File " + file.getPath(), "/t", "/list/[0]", "/list/[1]/k", ""), out);
    }

    @Test
    void reportsABrokenFileAndGoesOn() throws Exception {
        File bad = dir.resolve("bad.json").toFile();
        // The ':' after the key is missing, so the file cannot be read.
        Files.writeString(bad.toPath(), "{\"t\" \"Hi\"}");
        File good = dir.resolve("good.json").toFile();
        Files.writeString(good.toPath(), "[\"x\"]");
        String out = run(bad.getPath(), good.getPath());
        // Error lines have the form "File `<path>': " followed by the message.
        assertTrue(out.startsWith("File `" + bad.getPath() + "': "), out);
        assertTrue(out.contains("File " + good.getPath() + System.lineSeparator() + "/[0]"), out);
    }

    @Test
    void anyOptionEndsWithExitCode1() {
        // An unknown option and an empty argument list both give exit code 1.
        assertEquals(1, ExtractJSONPaths.main2(new String[] { "-x", "a.json" }));
        assertEquals(1, ExtractJSONPaths.main2(new String[] {}));
    }
}
