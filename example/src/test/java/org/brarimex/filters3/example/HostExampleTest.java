package org.brarimex.filters3.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostExampleTest {

    @TempDir
    Path dir;

    @Test
    void convertsAnSrtFileAndAlignsItsTranslation() throws Exception {
        Path srt = dir.resolve("film.srt");
        Files.writeString(srt, "1\r\n00:00:01,000 --> 00:00:03,000\r\nHello, world!\r\n\r\n");
        assertEquals(0, HostExample.main2(new String[] {srt.toString()}));

        Path txlf = dir.resolve("film.srt.txlf");
        Path translated = dir.resolve("film.fr.txlf");
        Files.writeString(translated, Files.readString(txlf)
                .replace("<source>Hello, world!</source>", "<source>Hello, world!</source><target>Bonjour !</target>"));
        assertEquals(0, HostExample.main2(new String[] {srt.toString(), translated.toString()}));
        assertEquals("1\r\n00:00:01,000 --> 00:00:03,000\r\nBonjour !\r\n\r\n",
                Files.readString(dir.resolve("film-de_DE.srt")));
    }

    @Test
    void aFileNoFilterSupportsFails() throws Exception {
        Path other = Files.writeString(dir.resolve("notes.xyz"), "hello");
        assertEquals(3, HostExample.main2(new String[] {other.toString()}));
    }
}
