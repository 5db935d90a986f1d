package org.brarimex.filters3.inx;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small INX document: a story on a visible layer with paragraph and character style ranges
 * (txsr prst/crst), a processing instruction and a tab inside the text, a table cell, and two
 * more stories (one on a hidden layer, one in a group on the "Notes" layer); and the
 * translator's step: targets written into the TXLF.
 */
public class InxFiles {

    /**
     * Stories are reached through each frame's strp and layers through pilr. The frame inside the
     * group has no pilr, so its story takes the group's layer. rc_u21 has pvis b_f. U+2029 ends a
     * paragraph, and the change from crst o_u1 to o_u6 inside the first paragraph becomes an
     * inline ph.
     */
    public static final String SAMPLE = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
            + "<?aid style=\"33\" type=\"document\" DOMVersion=\"5.0\" readerVersion=\"4.0\" featureSet=\"257\" product=\"5.0(640)\" ?>\n"
            + "<docu Self=\"rc_d\">\n"
            + "  <psty Self=\"rc_u5\" pnam=\"c_Body\" font=\"c_Times New Roman\"/>\n"
            + "  <csty Self=\"rc_u6\" pnam=\"c_Emphasis\" font=\"c_Arial\"/>\n"
            + "  <layr Self=\"rc_u20\" pnam=\"c_Text\" pvis=\"b_t\"/>\n"
            + "  <layr Self=\"rc_u21\" pnam=\"c_Hidden\" pvis=\"b_f\"/>\n"
            + "  <layr Self=\"rc_u22\" pnam=\"c_Notes\" pvis=\"b_t\"/>\n"
            + "  <sprd Self=\"rc_u10\">\n"
            + "    <txtf Self=\"rc_u30\" strp=\"ro_u40\" pilr=\"o_u20\"/>\n"
            + "    <txtf Self=\"rc_u31\" strp=\"ro_u50\" pilr=\"o_u21\"/>\n"
            + "    <grop Self=\"rc_u32\" pilr=\"o_u22\"><txtf Self=\"rc_u33\" strp=\"ro_u60\"/></grop>\n"
            + "  </sprd>\n"
            + "  <cflo Self=\"rc_u40\">\n"
            + "    <txsr prst=\"o_u5\" crst=\"o_u1\" font=\"c_Times New Roman\"><pcnt>c_Welcome to the &lt;new&gt; catalogue. </pcnt></txsr>\n"
            + "    <txsr prst=\"o_u5\" crst=\"o_u6\" font=\"c_Arial\"><pcnt>c_Read it now!\u2029</pcnt></txsr>\n"
            + "    <txsr prst=\"o_u7\" crst=\"o_u1\"><pcnt>c_Line one<?ACE 7?>goes on\tAfter tab\u2029</pcnt></txsr>\n"
            + "    <ctbl Self=\"rc_u70\"><ccel Self=\"rc_u71\"><txsr prst=\"o_u8\" crst=\"o_u1\"><pcnt>c_Cell text</pcnt></txsr></ccel></ctbl>\n"
            + "  </cflo>\n"
            + "  <cflo Self=\"rc_u50\"><txsr prst=\"o_u5\" crst=\"o_u1\"><pcnt>c_Hidden text</pcnt></txsr></cflo>\n"
            + "  <cflo Self=\"rc_u60\"><txsr prst=\"o_u5\" crst=\"o_u1\"><pcnt>c_Note text</pcnt></txsr></cflo>\n"
            + "</docu>\n";

    /** The words a translator changes, in the TXLF's (escaped) form. */
    private static final String[][] WORDS = { { "Welcome to the &lt;new&gt; catalogue. ", "Willkommen im &lt;neuen&gt; Katalog. " },
            { "Read it now!", "Jetzt lesen!" }, { "Line one", "Zeile eins" }, { "goes on", "geht weiter" },
            { "After tab", "Nach Tab" }, { "Cell text", "Zelltext" }, { "Note text", "Notiz" } };

    /** The words of the texts that only options bring into the TXLF. */
    private static final String[][] OPTION_WORDS = { { "Chapter", "Kapitel" }, { "Contents", "Inhalt" },
            { "Apples", "\u00c4pfel" }, { "Variable text", "Variabler Text" }, { "Hidden text", "Verborgen" } };

    /** SAMPLE with the translations in place. */
    public static final String SAMPLE_DE = translate(SAMPLE, WORDS);

    /**
     * SAMPLE with a numbering of a paragraph style (psty bnne), a table of contents title (cTOC), an
     * index topic (cTpc) and a text variable (SPtv), which their options bring in.
     */
    public static final String SAMPLE_OPTIONS = SAMPLE.replace("  <layr Self=\"rc_u20\"",
            "  <psty Self=\"rc_u7\" pnam=\"c_Numbered\" bnne=\"c_Chapter ^#\"/>\n"
                    + "  <cTOC Self=\"rc_u80\" tlnm=\"c_Contents\"/>\n"
                    + "  <cTpc Self=\"rc_u81\" pnam=\"c_Apples\"/>\n"
                    + "  <SPtv Self=\"rc_u82\"><pcnt><![CDATA[Variable text]]></pcnt></SPtv>\n"
                    + "  <layr Self=\"rc_u20\"");

    /**
     * Applies OPTION_WORDS. translate(File) runs it after WORDS.
     */
    public static String translateOptions(String text) {
        return translate(text, OPTION_WORDS);
    }

    /**
     * Each pair replaces every literal occurrence, in array order, so a later key is matched
     * against text an earlier pair may already have changed. For example, "Chapter ^#" becomes
     * "Kapitel ^#" through the key "Chapter".
     */
    private static String translate(String text, String[][] words) {
        for (String[] w : words) {
            text = text.replace(w[0], w[1]);
        }
        return text;
    }

    public static File write(Path dir, String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The inner XML of every source of the TXLF, in order. */
    public static List<String> sources(File txlf) throws Exception {
        List<String> result = new ArrayList<String>();
        // Non-greedy with DOTALL, so each source is matched on its own, across line breaks such as
        // the one inside a ph.
        Matcher m = Pattern.compile("<source>(.*?)</source>", Pattern.DOTALL).matcher(read(txlf));
        while (m.find()) {
            result.add(m.group(1));
        }
        return result;
    }

    /** Gives every source a target with the words of WORDS translated, as a translator's tool does. */
    public static void translate(File txlf) throws Exception {
        Matcher m = Pattern.compile("<source>(.*?)</source>", Pattern.DOTALL).matcher(read(txlf));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // m.group() keeps the source as it was with the target after it. quoteReplacement
            // keeps any $ and \ literal.
            m.appendReplacement(out, Matcher.quoteReplacement(
                    m.group() + "<target state=\"translated\">" + translateOptions(translate(m.group(1), WORDS)) + "</target>"));
        }
        m.appendTail(out);
        // Writes back over the same TXLF.
        write(txlf.getParentFile().toPath(), txlf.getName(), out.toString());
    }
}
