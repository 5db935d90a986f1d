/*
 * Drives the command-line entry point HostExample.main2 end to end on files in a JUnit temporary
 * directory. A first call with only a source file writes "<name>.txlf" beside it. The test then
 * adds targets to that output by plain string replacement, and a second call with the source and
 * the filled file writes a translated copy whose exact content is asserted. The second call reads
 * what the first produced, so the calls must run in this order. The asserted return codes are 0
 * for success, 3 when the file is not handled, and 1 for a lone "-t".
 */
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
        // The SRT uses CRLF line ends, and the final assertion expects them back byte for byte.
        Files.writeString(srt, "1\r\n00:00:01,000 --> 00:00:03,000\r\nHello, world!\r\n\r\n");
        assertEquals(0, HostExample.main2(new String[] {srt.toString()}));

        Path txlf = dir.resolve("film.srt.txlf");
        Path translated = dir.resolve("film.fr.txlf");
        // The replace only adds a target if the extracted file holds the segment exactly as
        // "<source>Hello, world!</source>". Otherwise the file is copied unchanged and the last
        // assertion fails.
        Files.writeString(translated, Files.readString(txlf)
                .replace("<source>Hello, world!</source>", "<source>Hello, world!</source><target>Bonjour !</target>"));
        assertEquals(0, HostExample.main2(new String[] {srt.toString(), translated.toString()}));
        assertEquals("1\r\n00:00:01,000 --> 00:00:03,000\r\nBonjour !\r\n\r\n",
                Files.readString(dir.resolve("film-de_DE.srt")));
    }

    @Test
    void theHostsSettingsLetTheXmlServiceClaimAndTranslateAFile() throws Exception {
        Path xml = Files.writeString(dir.resolve("catalog.xml"),
                "<catalog><name>Chair</name><sku>GC-2</sku><desc>For the garden.</desc></catalog>");
        // The rules mark name and desc as translatable and sku as not, so the expected output
        // keeps "GC-2" and only two targets are added below.
        Path rules = Files.writeString(dir.resolve("catalog.xmlrules"), "<xmlrules><ruleset identifier=\"/catalog\">"
                + "<translate path=\"//name\"/><translate path=\"//desc\"/><dont-translate path=\"//sku\"/>"
                + "</ruleset></xmlrules>");
        Path settings = Files.writeString(dir.resolve("xml.properties"),
                "rules.file.xml=" + rules + "\nextractor.xml.xmlrules=" + rules + "\n");
        // Without settings, the XML file gets the same code 3 as the unknown extension in the last
        // test. With "-c" and both properties pointing at the rules file, it succeeds.
        assertEquals(3, HostExample.main2(new String[] {xml.toString()}));
        assertEquals(0, HostExample.main2(new String[] {"-c", settings.toString(), xml.toString()}));

        Path translated = dir.resolve("catalog.de.txlf");
        Files.writeString(translated, Files.readString(dir.resolve("catalog.xml.txlf"))
                .replace("<source>Chair</source>", "<source>Chair</source><target>Stuhl</target>")
                .replace("<source>For the garden.</source>", "<source>For the garden.</source><target>Für den Garten.</target>"));
        assertEquals(0, HostExample.main2(new String[] {"-c", settings.toString(), xml.toString(), translated.toString()}));
        assertEquals("<catalog><name>Stuhl</name><sku>GC-2</sku><desc>Für den Garten.</desc></catalog>",
                Files.readString(dir.resolve("catalog-de_DE.xml")));
        assertEquals(1, HostExample.main2(new String[] {"-t"}));
    }

    @Test
    void aFileNoFilterSupportsFails() throws Exception {
        Path other = Files.writeString(dir.resolve("notes.xyz"), "hello");
        assertEquals(3, HostExample.main2(new String[] {other.toString()}));
    }
}
