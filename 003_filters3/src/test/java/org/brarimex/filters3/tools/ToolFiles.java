/*
 * Holds the sample inputs of the tool tests with their rules, German word maps and expected merged
 * outputs, plus UTF-8 helpers to write and read files. translate gives every source of a TXLF a
 * target built from a word map, so Merge can run on it. Each expected output is made from its
 * input by the same replacements, so tests can compare whole files.
 */
package org.brarimex.filters3.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Input files of the tool tests and the "translator" that fills the targets of a TXLF.
 */
public class ToolFiles
{
    public static final String APP_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<strings>\n"
        + "  <title>Welcome to the shop</title>\n  <id>S-100</id>\n"
        + "  <text>Press <b>OK</b> to go on.</text>\n</strings>\n";
    /**
     * Two prefix and suffix pairs take <title> and <text>, and <b> and </b> are inline tags; <id>
     * matches no pair.
     */
    public static final String APP_RULES = "paragraphPrefix1=<title>\nparagraphSuffix1=</title>\n"
        + "paragraphPrefix2=<text>\nparagraphSuffix2=</text>\ninternalTag1=<b>|</b>\n";
    /**
     * translate cuts "Press <b>OK</b> to go on." into "Press ", "OK" and " to go on."; OK has no
     * entry and stays as it is.
     */
    public static final Map<String, String> APP_DE = Map.of("Welcome to the shop", "Willkommen im Laden",
        "Press ", "Drücken Sie ", " to go on.", " um fortzufahren.");
    public static final String APP_XML_DE = APP_XML.replace("Welcome to the shop", "Willkommen im Laden")
        .replace("Press ", "Drücken Sie ").replace(" to go on.", " um fortzufahren.");

    /**
     * Holds an internal entity, a comment, an attribute to translate, an inline <b>, an &amp; and
     * a <code> element the rules leave out.
     */
    public static final String DOC_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE doc [ <!ENTITY prod \"Shop\"> ]>\n<doc version=\"2\">\n  <!-- texts -->\n"
        + "  <title>Hello world</title>\n"
        + "  <p id=\"a1\" label=\"Open the file\">Press <b>Save</b> &amp; wait.</p>\n"
        + "  <code>x = 1</code>\n  <p id='a2'>Good morning</p>\n</doc>\n";
    public static final String DOC_XMLRULES = "<?xml version=\"1.0\"?>\n<xmlrules>\n"
        + "  <ruleset identifier=\"/doc\">\n    <translate path=\"//title\"/>\n    <translate path=\"//p\"/>\n"
        + "    <translate-attribute path=\"//p/@label\"/>\n    <inline-tag path=\"//b\"/>\n"
        + "    <dont-translate path=\"//code\"/>\n  </ruleset>\n</xmlrules>\n";
    /**
     * Keys keep &amp; as written in the TXLF, since translate matches the raw XML text.
     */
    public static final Map<String, String> DOC_DE = Map.of("Hello world", "Hallo Welt", "Open the file",
        "Datei öffnen", "Press ", "Drücken Sie ", "Save", "Speichern", " &amp; wait.", " &amp; warten.",
        "Good morning", "Guten Morgen");
    public static final String DOC_XML_DE = DOC_XML.replace("Hello world", "Hallo Welt")
        .replace("Open the file", "Datei öffnen").replace("Press <b>Save</b> &amp; wait.",
            "Drücken Sie <b>Speichern</b> &amp; warten.").replace("Good morning", "Guten Morgen");

    /**
     * Writes the text in UTF-8, replacing any file of that name, and returns the file.
     */
    public static File write(Path dir, String name, String text) throws IOException
    {
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        return file;
    }

    public static String read(File file) throws IOException
    {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Gives every source of the TXLF a German target: the source with each text run between its
     * tags replaced from the map, and the file element target-language="de-DE" when it has none.
     */
    public static void translate(File txlf, Map<String, String> words) throws IOException
    {
        String xml = read(txlf);
        // Non-greedy with DOTALL, so each match ends at its own </source> even across line breaks.
        Matcher matcher = Pattern.compile("<source>(.*?)</source>", Pattern.DOTALL).matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (matcher.find())
        {
            String source = matcher.group(1);
            StringBuffer target = new StringBuffer();
            // A run is an inline element with its content, a self-closing element, or plain text
            // in group 3; only plain text is looked up, so tags are copied unchanged.
            Matcher runs = Pattern.compile("(<[^>]*>[^<]*</(bpt|ept|ph|it)>|<[^>]*/>)|([^<]+)").matcher(source);
            while (runs.find())
            {
                String run = runs.group(3) == null ? runs.group() : words.getOrDefault(runs.group(3), runs.group(3));
                // quoteReplacement keeps $ and \ in the text from being read as group references.
                runs.appendReplacement(target, Matcher.quoteReplacement(run));
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement("<source>" + source + "</source><target>"
                + target + "</target>"));
        }
        matcher.appendTail(sb);
        xml = sb.toString();
        // Only the first source-language= gets a target language, and only when none is in the
        // file.
        if (!xml.contains("target-language="))
        {
            xml = xml.replaceFirst("source-language=", "target-language=\"de-DE\" source-language=");
        }
        Files.writeString(txlf.toPath(), xml, StandardCharsets.UTF_8);
    }
}
