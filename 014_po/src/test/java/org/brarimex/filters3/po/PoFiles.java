/*
 * Helpers for the PO tests: a sample catalogue with its expected French merge, a UTF-8 file
 * writer, and two ways to play the translator by editing a TXLF's XML as text. translate inserts
 * the given targets after matching sources. translateWords instead derives each target from its
 * own source by swapping words. sources and text read a document's paragraphs back as plain
 * strings.
 */
package org.brarimex.filters3.po;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffTranslatedParagraphContent;

/**
 * A small catalogue (header, a plain entry, a plural entry, an entry with msgctxt and a
 * multi-line msgid) and the translator's step: targets written into the TXLF.
 */
public class PoFiles {

    /**
     * The four entries after the header give five sources, since the plural entry adds msgid and
     * msgid_plural. The blank line closing each entry is part of the text the merge is expected to
     * reproduce.
     */
    public static final String SAMPLE = "# Sample catalogue.\n"
            + "msgid \"\"\n"
            + "msgstr \"\"\n"
            + "\"Content-Type: text/plain; charset=UTF-8\\n\"\n"
            + "\"Plural-Forms: nplurals=2; plural=(n != 1);\\n\"\n"
            + "\n"
            + "#: main.c:10\n"
            + "msgid \"Hello, world!\"\n"
            + "msgstr \"\"\n"
            + "\n"
            + "#, c-format\n"
            + "msgid \"One file\"\n"
            + "msgid_plural \"%d files\"\n"
            + "msgstr[0] \"\"\n"
            + "msgstr[1] \"\"\n"
            + "\n"
            + "msgctxt \"menu\"\n"
            + "msgid \"Open\"\n"
            + "msgstr \"\"\n"
            + "\n"
            + "msgid \"Say \\\"hi\\\"\\n\"\n"
            + "\"on two lines\"\n"
            + "msgstr \"\"\n"
            + "\n";

    /** SAMPLE in French, as a merge must write it. */
    public static final String SAMPLE_FR = SAMPLE
            .replace("\"Hello, world!\"\nmsgstr \"\"", "\"Hello, world!\"\nmsgstr \"Bonjour !\"")
            .replace("msgstr[0] \"\"\nmsgstr[1] \"\"", "msgstr[0] \"Un fichier\"\nmsgstr[1] \"%d fichiers\"")
            .replace("\"Open\"\nmsgstr \"\"", "\"Open\"\nmsgstr \"Ouvrir\"")
            .replace("\"on two lines\"\nmsgstr \"\"", "\"on two lines\"\nmsgstr \"Dis \\\"salut\\\"\\nsur deux lignes\"");

    public static File write(Path dir, String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        // Always written as UTF-8, the charset the sample's header declares.
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        return file;
    }

    /** Adds a target after each source given (source and target as XML text) and the target language. */
    public static void translate(File txlf, String targetLanguage, Map<String, String> targets) throws Exception {
        String xml = Files.readString(txlf.toPath(), StandardCharsets.UTF_8);
        // The attribute is only added where the header reads source-language="en-US" literally.
        // With null no target language is added, which MergePOTest expects to give an "-xx" file
        // name.
        if (targetLanguage != null) {
            xml = xml.replace("source-language=\"en-US\"", "source-language=\"en-US\" target-language=\"" + targetLanguage + "\"");
        }
        for (Map.Entry<String, String> e : targets.entrySet()) {
            String source = "<source>" + e.getKey() + "</source>";
            // A missing source fails the test instead of leaving an entry untranslated. Keys must
            // appear as they are written in the XML; the French key with a quote and a newline is
            // found literally.
            if (!xml.contains(source)) {
                throw new IllegalStateException("no " + source + " in " + xml);
            }
            // String.replace changes every occurrence, so two paragraphs with the same source
            // would both get this target.
            xml = xml.replace(source, source + "<target>" + e.getValue() + "</target>");
        }
        Files.writeString(txlf.toPath(), xml, StandardCharsets.UTF_8);
    }

    /** Gives every source a target: its own XML with each word pair (from, to) replaced. */
    public static void translateWords(File txlf, String... pairs) throws Exception {
        String xml = Files.readString(txlf.toPath(), StandardCharsets.UTF_8);
        // The reluctant DOTALL group stops each match at the first closing tag and lets it span
        // lines.
        Matcher m = Pattern.compile("<source>(.*?)</source>", Pattern.DOTALL).matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String target = m.group(1);
            for (int i = 0; i < pairs.length; i += 2) {
                // pairs must come in an even count, as (from, to). They are applied in order, each
                // to the result of the one before, so an earlier swap can feed a later one.
                target = target.replace(pairs[i], pairs[i + 1]);
            }
            // quoteReplacement keeps $ and backslashes in the text from being read as group
            // references, for example in "C:\new".
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group() + "<target>" + target + "</target>"));
        }
        m.appendTail(sb);
        Files.writeString(txlf.toPath(), sb.toString(), StandardCharsets.UTF_8);
    }

    /** The French targets of SAMPLE. */
    public static Map<String, String> frenchTargets() {
        return Map.of("Hello, world!", "Bonjour !", "One file", "Un fichier", "%d files", "%d fichiers",
                "Open", "Ouvrir", "Say \"hi\"\non two lines", "Dis \"salut\"\nsur deux lignes");
    }

    /** The plain text of each paragraph's source, in order. */
    public static List<String> sources(XliffDocument doc) {
        List<String> result = new ArrayList<String>();
        for (XliffParagraph para : doc.getParagraphIterator()) {
            // The original content only, never a target.
            result.add(text(para.getOriginalParagraphContent()));
        }
        return result;
    }

    /**
     * Also used on targets, since sources and targets are both read as
     * XliffTranslatedParagraphContent.
     */
    public static String text(XliffTranslatedParagraphContent content) {
        StringBuilder sb = new StringBuilder();
        for (TextHolder t : XliffUtils.getContentAsList(content)) {
            sb.append(t.getText());
        }
        return sb.toString();
    }
}
