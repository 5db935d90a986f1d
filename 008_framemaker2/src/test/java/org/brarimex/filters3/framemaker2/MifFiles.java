package org.brarimex.filters3.framemaker2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sample files and the steps a translator takes between Convert and Merge. */
public class MifFiles {

    /** Source texts of doc.mif and plain.mif with their German. */
    public static final String[][] WORDS = { { "see page ", "siehe Seite " }, { "Widget Maker", "Dingsbums-Macher" },
            { "Hello world.", "Hallo Welt." }, { "Hello ", "Hallo " }, { "bold", "fett" }, { " world.", " Welt." },
            { "Made by ", "Gemacht von " }, { ". See the index ", ". Siehe den Index " },
            { "entry here.", "Eintrag hier." }, { "Widgets", "Dingse" }, { "The cat sleeps.", "Die Katze schläft." } };

    /** Copies a sample of src/test/resources/mif into the folder. */
    public static File copy(Path dir, String name) throws Exception {
        File file = dir.resolve(name).toFile();
        try (InputStream in = MifFiles.class.getResourceAsStream("/mif/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Gives every source a target, translating the text outside the inline tags. */
    public static void translate(File txlf) throws Exception {
        // Inserts a target after every source and rewrites the file in place. Tags inside the
        // source are copied into the target unchanged.
        String xml = Files.readString(txlf.toPath());
        Matcher m = Pattern.compile("<source>(.*?)</source>", Pattern.DOTALL).matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            StringBuilder target = new StringBuilder();
            // The lookahead and lookbehinds are zero-width, so no characters are lost. Every ph,
            // bx or ex tag becomes a part of its own, and only the text between tags is
            // translated.
            for (String part : m.group(1).split("(?=<(?:ph|bx|ex) )|(?<=</ph>)|(?<=/>)")) {
                if (!part.startsWith("<")) {
                    // Each entry works on the text the earlier entries left, so reordering WORDS
                    // can change the German.
                    for (String[] w : WORDS) {
                        part = part.replace(w[0], w[1]);
                    }
                }
                target.append(part);
            }
            // quoteReplacement keeps a $ or \ in the text from being read as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(m.group() + "<target>" + target + "</target>"));
        }
        m.appendTail(out);
        Files.writeString(txlf.toPath(), out.toString());
    }

    /** Runs a tool and returns what it printed on standard error after its exit code. */
    public static String stderr(Callable<Integer> tool, int[] exitCode) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream autoflushes and writes UTF-8, the same charset used to decode the bytes
        // below.
        System.setErr(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            exitCode[0] = tool.call();
        } finally {
            // System.err is restored even when the tool throws, so later tests print normally
            // again.
            System.setErr(old);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
