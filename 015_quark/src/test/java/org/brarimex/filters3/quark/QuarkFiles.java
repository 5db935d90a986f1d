package org.brarimex.filters3.quark;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A small XPress Tags export, its German form, and the hand edits a translator makes to a TXLF. */
public final class QuarkFiles {

    /**
     * This has a style definition line, two paragraphs with text and a "@$:" line without any, so
     * the conversion gives two paragraphs. "<\2>" and the tab fall inside the second.
     */
    public static final String TAG = "<v6.50><e8>\r\n"
            + "@Normal=<Ps100t0h100z12f\"Helvetica\">\r\n"
            + "@Heading:<B>Welcome to the <I>new<I> catalogue<B>\r\n"
            + "@Normal:Prices & terms: see page <\\2>.\tThank you.\r\n"
            + "@$:\r\n";

    /**
     * This is what merging TAG gives once the DE pairs are applied to every target.
     */
    public static final String TAG_DE = "<v6.50><e8>\r\n"
            + "@Normal=<Ps100t0h100z12f\"Helvetica\">\r\n"
            + "@Heading:<B>Willkommen zum <I>neuen<I> Katalog<B>\r\n"
            + "@Normal:Preise & Bedingungen: siehe Seite <\\2>.\tDanke schön.\r\n"
            + "@$:\r\n";

    /** English to German word pairs for {@link #translate(File, String...)}. */
    public static final String[] DE = {"Welcome to the", "Willkommen zum", ">new<", ">neuen<", " catalogue", " Katalog",
            "Prices &amp; terms: see page", "Preise &amp; Bedingungen: siehe Seite", "Thank you.", "Danke schön."};

    private QuarkFiles() {
    }

    public static File write(Path dir, String name, String text) throws IOException {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Gives every trans-unit a target: its source XML with each pair (what, by) replaced, as a
     * translator does in the TXLF.
     */
    public static void translate(File txlf, String... pairs) throws IOException {
        // The match is non-greedy, so each source is matched alone. "." stops at line breaks, so a
        // source spanning lines gets no target.
        Matcher source = Pattern.compile("<source>(.*?)</source>").matcher(read(txlf));
        StringBuffer result = new StringBuffer();
        while (source.find()) {
            String target = source.group(1);
            for (int i = 0; i < pairs.length; i += 2) {
                // Pairs apply in order, each to the result of the one before.
                target = target.replace(pairs[i], pairs[i + 1]);
            }
            // quoteReplacement keeps "$" and "\" in the XML, as in "<\2>", from being read as
            // group references or escapes.
            source.appendReplacement(result, Matcher.quoteReplacement(source.group() + "<target>" + target + "</target>"));
        }
        source.appendTail(result);
        Files.write(txlf.toPath(), result.toString().getBytes(StandardCharsets.UTF_8));
    }
}
