/*
 * Holds sample documents of the three dialects, each with a word map, plus helpers that write and
 * read files as UTF-8 and count substrings. translate finds each one-line source element of a TXLF
 * and inserts a target right after it. The target's text is the source with every map key replaced
 * by its value, and then the file is rewritten. Tests call it between conversion and merge or
 * align, so each matched unit carries a target by then.
 */
package org.brarimex.filters3.xliff;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small files of the three dialects (plain XLIFF 1.2, SDLXLIFF, memoQ XLIFF) and the translator's
 * step: a target written after each source of the TXLF.
 */
public class XliffFiles {

    /**
     * Unit 1 has no target, unit 2 has an empty target with state="new", and unit 3 has
     * translate="no"; the tests check each case in the output.
     */
    public static final String XLF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">\n"
            + "  <file original=\"app.properties\" source-language=\"en-US\" target-language=\"de-DE\" datatype=\"plaintext\">\n"
            + "    <body>\n"
            + "      <trans-unit id=\"1\" resname=\"greeting\">\n"
            + "        <source>Hello <g id=\"b1\">world</g>!</source>\n"
            + "      </trans-unit>\n"
            + "      <trans-unit id=\"2\" resname=\"bye\">\n"
            + "        <source>Goodbye <ph id=\"p1\">{0}</ph> and thanks</source>\n"
            + "        <target state=\"new\"></target>\n"
            + "      </trans-unit>\n"
            + "      <trans-unit id=\"3\" translate=\"no\">\n"
            + "        <source>Do not touch</source>\n"
            + "      </trans-unit>\n"
            + "    </body>\n"
            + "  </file>\n"
            + "</xliff>\n";

    /**
     * Keys also match inside inline elements: "world" within the g element becomes "Welt".
     */
    public static final Map<String, String> XLF_DE = Map.of("Hello", "Hallo", "world", "Welt", "Goodbye",
            "Auf Wiedersehen", "and thanks", "und danke");

    /**
     * This is one unit whose seg-source splits the text into two mrk segments, with empty matching
     * mrks in the target. The services test expects two paragraphs from it.
     */
    public static final String SDL = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<xliff xmlns:sdl=\"http://sdl.com/FileTypes/SdlXliff/1.0\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" version=\"1.2\">\n"
            + "  <file original=\"b.txt\" datatype=\"x-sdlfilterframework2\" source-language=\"en-US\" target-language=\"fr-FR\">\n"
            + "    <body>\n"
            + "      <trans-unit id=\"u1\">\n"
            + "        <source>Open the file. Save it.</source>\n"
            + "        <seg-source><mrk mtype=\"seg\" mid=\"1\">Open the file.</mrk> <mrk mtype=\"seg\" mid=\"2\">Save it.</mrk></seg-source>\n"
            + "        <target><mrk mtype=\"seg\" mid=\"1\"/> <mrk mtype=\"seg\" mid=\"2\"/></target>\n"
            + "        <sdl:seg-defs><sdl:seg id=\"1\"/><sdl:seg id=\"2\" conf=\"Draft\"/></sdl:seg-defs>\n"
            + "      </trans-unit>\n"
            + "    </body>\n"
            + "  </file>\n"
            + "</xliff>\n";

    public static final Map<String, String> SDL_FR = Map.of("Open the file.", "Ouvrez le fichier.", "Save it.",
            "Enregistrez-le.");

    /**
     * The numbered tags are plain text in the source: {1> holds a literal >, while its closing <1}
     * is written &lt;1}.
     */
    public static final String MQ = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<xliff xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" xmlns:mq=\"MQXliff\" version=\"1.2\">\n"
            + "  <file original=\"c.docx\" datatype=\"unknown\" source-language=\"en-US\" target-language=\"it\">\n"
            + "    <body>\n"
            + "      <trans-unit id=\"1\" mq:status=\"NotStarted\">\n"
            + "        <source>Click {1>here&lt;1} to start.</source>\n"
            + "        <target></target>\n"
            + "      </trans-unit>\n"
            + "      <trans-unit id=\"2\" mq:status=\"NotStarted\">\n"
            + "        <source>Press {2} now.</source>\n"
            + "        <target></target>\n"
            + "      </trans-unit>\n"
            + "    </body>\n"
            + "  </file>\n"
            + "</xliff>\n";

    public static final Map<String, String> MQ_IT = Map.of("Click", "Fai clic", "here", "qui", "to start",
            "per iniziare", "Press", "Premi", "now.", "ora.");

    public static File write(Path dir, String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        // UTF-8 is named so the bytes do not depend on the default charset, which the Latin-1
        // merge test changes in its child JVMs.
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        return file;
    }

    public static String read(File file) throws Exception {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Gives every trans-unit of the TXLF a target: its source with the words replaced.
     */
    public static void translate(File txlf, Map<String, String> words) throws Exception {
        // The group is non-greedy and . does not match line breaks, so each match ends at the
        // first </source> on the same line. A source with attributes, or one spanning lines, gets
        // no target.
        Matcher m = Pattern.compile("<source>(.*?)</source>").matcher(read(txlf));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String target = m.group(1);
            for (Map.Entry<String, String> word : words.entrySet()) {
                // String.replace is literal, and each entry works on the previous result, in the
                // map's iteration order, which Map.of does not fix. For example, with XLF_DE,
                // "Hello <g id="b1">world</g>!" becomes "Hallo <g id="b1">Welt</g>!".
                target = target.replace(word.getKey(), word.getValue());
            }
            // m.group() is the whole source element, so the source stays and the target follows
            // it. quoteReplacement keeps any $ and \ in the text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group() + "<target>" + target + "</target>"));
        }
        // Copies the text after the last source, so the rest of the TXLF is kept.
        m.appendTail(sb);
        Files.writeString(txlf.toPath(), sb.toString(), StandardCharsets.UTF_8);
    }

    public static int count(String text, String part) {
        int count = 0;
        // Searching again from i + 1 counts overlapping occurrences: "aa" is found twice in "aaa".
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            count++;
        }
        return count;
    }
}
