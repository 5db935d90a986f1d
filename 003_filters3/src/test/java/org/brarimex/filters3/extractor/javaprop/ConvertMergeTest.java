/*
 * Runs the command-line Convert and Merge tools over a properties file in a temporary folder.
 * Convert writes a .txlf next to the source, ToolFiles.translate fills in targets from a word map,
 * and Merge writes the translated file. The Java properties and HTML properties kinds are
 * compared, and a nonexistent input is expected to produce nothing.
 */
package org.brarimex.filters3.extractor.javaprop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.brarimex.filters3.tools.Convert;
import org.brarimex.filters3.tools.Merge;
import org.brarimex.filters3.tools.ToolFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertMergeTest
{
    /**
     * Covers both comment markers, spaces around the separator, a MessageFormat argument, an
     * escaped key, a unicode escape, HTML in a value, and a value without letters.
     */
    static final String PROPS = "# Shop texts\n! second comment\napp.title = My Shop\nwelcome=Welcome, {0}!\n"
        + "key\\ with\\:colon = Caf\\u00e9 is open\nhtml.value=<b>Bold</b> &amp; plain\ncount=---\n";

    @TempDir
    Path dir;

    private File convertAndMerge(String name, String ext, Map<String, String> words) throws Exception
    {
        File file = ToolFiles.write(dir, name, PROPS);
        // Both tools are expected to return exit code 0.
        assertEquals(0, Convert.main2(new String[] { "-f", "-x", ext, file.getPath() }));
        File txlf = new File(file.getPath() + ".txlf");
        ToolFiles.translate(txlf, words);
        // Merge gets only the .txlf path; the merged file is read below from the same folder, with
        // -de_DE before the extension.
        assertEquals(0, Merge.main2(new String[] { txlf.getPath() }));
        return txlf;
    }

    @Test
    void convertsAndMergesJavaProperties() throws Exception
    {
        File txlf = convertAndMerge("shop.properties", "properties", Map.of("My Shop", "Mein Laden",
            "Welcome, {0}!", "Willkommen, {0}!", "Café is open", "Das Café ist offen"));
        String xml = ToolFiles.read(txlf);
        assertTrue(xml.contains("datatype=\"x-javaprop\""), xml);
        // As plain Java properties the HTML value is one text: its markup is escaped once in the
        // XML, and its &amp; is escaped twice.
        assertTrue(xml.contains("<source>&lt;b&gt;Bold&lt;/b&gt; &amp;amp; plain</source>"), xml);
        // Only translated values change. The translated Café is written as é, not as a unicode
        // escape, and untranslated lines keep their escapes.
        assertEquals(PROPS.replace("My Shop", "Mein Laden").replace("Welcome,", "Willkommen,")
            .replace("Caf\\u00e9 is open", "Das Café ist offen"),
            ToolFiles.read(dir.resolve("shop-de_DE.properties").toFile()));
    }

    @Test
    void convertsAndMergesHtmlProperties() throws Exception
    {
        File txlf = convertAndMerge("shop.html-properties", "html-properties", Map.of("Bold", "Fett",
            " &amp; plain", " &amp; schlicht &lt;3"));
        // As HTML properties, the bold tags become ph placeholders around the text.
        assertTrue(ToolFiles.read(txlf).matches("(?s).*<source><ph [^>]*>&lt;b&gt;</ph>Bold<ph [^>]*>&lt;/b&gt;</ph> &amp; plain</source>.*"));
        assertEquals(PROPS.replace("Caf\\u00e9", "Café").replace("<b>Bold</b> &amp; plain", "<b>Fett</b> &amp; schlicht &lt;3"),
            ToolFiles.read(dir.resolve("shop-de_DE.html-properties").toFile()));
    }

    @Test
    void aMissingFileIsSkipped() throws Exception
    {
        File missing = dir.resolve("none.properties").toFile();
        // A nonexistent input still gives exit code 0 and leaves no .txlf.
        assertEquals(0, Convert.main2(new String[] { "-f", "-x", "properties", missing.getPath() }));
        assertFalse(new File(missing.getPath() + ".txlf").exists());
    }
}
