/*
 * Builds the sample IDML package and ICML file from classpath resources under /idml, reads single
 * entries back out of a package, fills TXLF files with word-for-word translations and captures
 * console output of command-line runs. The tests convert a file and call translate on its TXLF
 * with GERMAN or another map. They then merge and read entries back to compare with the resources.
 */
package org.brarimex.filters3.idml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Builds the small IDML/ICML files of the tests and translates their TXLF. */
public final class IdmlFiles {
    /**
     * Written after mimetype in this order, each read from /idml/sample/ plus its path.
     */
    public static final String[] ENTRIES = { "designmap.xml", "Resources/Fonts.xml", "Resources/Styles.xml",
            "Spreads/Spread_u5.xml", "Stories/Story_u10.xml", "Stories/Story_u20.xml" };

    /**
     * Keys are exact text runs between inline tags, so the bold sentence is keyed in three pieces,
     * This is , bold and  text., because translate looks up each run on its own.
     */
    public static final Map<String, String> GERMAN = Map.of("Hello world.", "Hallo Welt.", "This is ", "Das ist ",
            "bold", "fett", " text.", " Text.", "Second story text.", "Zweiter Text der Geschichte.",
            "Good morning.", "Guten Morgen.", "See you later.", "Bis später.");

    private IdmlFiles() {
    }

    public static String resource(String name) throws Exception {
        try (InputStream in = IdmlFiles.class.getResourceAsStream("/idml/" + name)) {
            // The whole resource is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The sample package (two stories on one spread) as dir/name; edits replace text in an entry. */
    public static File idml(Path dir, String name, Map<String, String[]> edits) throws Exception {
        File file = dir.resolve(name).toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            byte[] mimetype = "application/vnd.adobe.indesign-idml-package".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            // A STORED entry needs its size and CRC set before putNextEntry, which ZipOutputStream
            // checks; mimetype is written first and uncompressed.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            for (String part : ENTRIES) {
                String text = resource("sample/" + part);
                // An edit is a {from, to} pair applied with String.replace, so every occurrence in
                // that entry changes; a missing from text or an entry not in the map leaves the
                // text unchanged.
                String[] edit = edits == null ? null : edits.get(part);
                if (edit != null) {
                    text = text.replace(edit[0], edit[1]);
                }
                zip.putNextEntry(new ZipEntry(part));
                zip.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    public static File write(Path dir, String name, String resource) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), resource(resource));
        return file;
    }

    /**
     * Returns the entry's text as UTF-8, or null when the package has no entry of that name.
     */
    public static String entry(File zip, String name) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry entry = file.getEntry(name);
            return entry == null ? null
                    : new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Gives each trans-unit a target: its source with the text outside the inline tags translated. */
    public static void translate(File txlf, String targetLanguage, Map<String, String> words) throws Exception {
        // Each source match is written back as itself followed by a target. The tag pattern splits
        // the source into text runs and inline tags, and only the runs are looked up whole in
        // words; unknown runs stay as they are. For example, This is , a bpt tag, bold, an ept tag
        // and  text. become Das ist , the same bpt tag, fett, the ept tag and  Text.
        String xml = Files.readString(txlf.toPath());
        Matcher m = Pattern.compile("<source>(.*?)</source>", Pattern.DOTALL).matcher(xml);
        StringBuilder out = new StringBuilder();
        Pattern tag = Pattern.compile("<(bpt|ept|ph|it)\\b[^>]*>.*?</\\1>|<x\\b[^>]*/>", Pattern.DOTALL);
        while (m.find()) {
            String source = m.group(1);
            StringBuilder target = new StringBuilder();
            Matcher t = tag.matcher(source);
            int last = 0;
            while (t.find()) {
                String text = source.substring(last, t.start());
                target.append(words.getOrDefault(text, text)).append(t.group());
                last = t.end();
            }
            String text = source.substring(last);
            target.append(words.getOrDefault(text, text));
            // quoteReplacement keeps $ and backslashes in the text from being read as group
            // references.
            m.appendReplacement(out, Matcher.quoteReplacement(
                    "<source>" + source + "</source><target state=\"translated\">" + target + "</target>"));
        }
        m.appendTail(out);
        xml = out.toString();
        // The target language goes beside the first source-language attribute only when the file
        // has none yet.
        if (!xml.contains("target-language=")) {
            xml = xml.replaceFirst("source-language=\"([^\"]*)\"",
                    "source-language=\"$1\" target-language=\"" + targetLanguage + "\"");
        }
        Files.writeString(txlf.toPath(), xml);
    }

    /** Runs the call with System.out and System.err caught; returns {result, out, err}. */
    public static Object[] captured(Callable<Object> call) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(e, true, StandardCharsets.UTF_8));
        try {
            Object result = call.call();
            return new Object[] { result, o.toString(StandardCharsets.UTF_8), e.toString(StandardCharsets.UTF_8) };
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }
}
