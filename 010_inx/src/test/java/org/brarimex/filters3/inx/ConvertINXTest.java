/*
 * Runs the ConvertINX command line through main2 on INX samples written into a temporary
 * directory, then checks its exit code, the TXLF written beside the input, and any .errors file.
 * Each test compares the list of source texts that InxFiles.sources pulls out of the TXLF, so the
 * order of extraction matters as much as the texts. Bad arguments give -1, while a file that fails
 * to convert still gives 0 and leaves its errors beside it.
 */
package org.brarimex.filters3.inx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConvertINXTest {

    /**
     * JUnit gives every test its own empty directory, so outputs such as a.inx.txlf never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    /** The texts of the story on the visible layer, cut at paragraph ends and tabs. */
    static final List<String> VISIBLE = Arrays.asList(
            "Welcome to the &lt;new&gt; catalogue. <ph id=\"1\" ctype=\"x-unknown\">&lt;/pcnt&gt;&lt;/txsr&gt;\n"
                    + "    &lt;txsr prst=\"o_u5\" crst=\"o_u6\" font=\"c_Arial\"&gt;&lt;pcnt&gt;</ph>Read it now!",
            "Line one<ph id=\"1\" ctype=\"x-unknown\">&lt;?ACE 7?&gt;</ph>goes on", "After tab", "Cell text");

    @Test
    void writesTheTextsOfTheVisibleStoriesToTxlf() throws Exception {
        File inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE);
        assertEquals(0, ConvertINX.main2(new String[] { "-l", "en-US", inx.getPath() }));
        // The TXLF name is the input path plus ".txlf", so a.inx gives a.inx.txlf.
        File txlf = new File(inx.getPath() + ".txlf");
        // the hidden layer's story is left out, the group on "Notes" inherits its visible layer
        assertEquals(listOf(VISIBLE, "Note text"), InxFiles.sources(txlf));
        String xml = InxFiles.read(txlf);
        assertTrue(xml.contains("datatype=\"x-inx\""), xml);
        assertTrue(xml.contains("source-language=\"en-US\""), xml);
        assertFalse(new File(inx.getPath() + ".errors").exists());
    }

    /** Hidden layers in, the "Notes" layer out, and the texts of styles, contents, index and variables. */
    static final String OPTIONS = "converter.inx.skiplayers=Notes|Other\nconverter.inx.translateHiddenLayers=true\n"
            + "converter.inx.translateTOC=true\nconverter.inx.translateindextitletext=true\n"
            + "converter.inx.translateVariables=true\n";

    @Test
    void optionsOfTheConfigurationChooseTheTexts() throws Exception {
        File inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE_OPTIONS);
        File txlf = new File(inx.getPath() + ".txlf");
        // With the default configuration, the numbering, contents title, index topic and variable
        // of SAMPLE_OPTIONS stay out, so the five texts equal those of SAMPLE.
        assertEquals(0, ConvertINX.main2(new String[] { inx.getPath() }));
        assertEquals(listOf(VISIBLE, "Note text"), InxFiles.sources(txlf));

        File config = InxFiles.write(dir, "inx.properties", OPTIONS);
        assertEquals(0, ConvertINX.main2(new String[] { "-c", config.getPath(), inx.getPath() }));
        List<String> expected = new java.util.ArrayList<String>(
                Arrays.asList("Chapter ^#", "Contents", "Apples", "Variable text"));
        expected.addAll(listOf(VISIBLE, "Hidden text"));
        // The four option texts come first, then the four visible texts and the hidden layer's
        // text, nine in all; "Note text" is gone with the skipped Notes layer.
        assertEquals(expected, InxFiles.sources(txlf));
        // the options travel in the TXLF for the merge
        assertTrue(InxFiles.read(txlf).contains("translateHiddenLayers=true;skiplayers=Notes|Other;"));
    }

    @Test
    void aCovlStoryIsTakenAndTheStoryOfAHiddenLinkLeftOut() throws Exception {
        // the covl refers to the hidden layer's story; the hidden link (HLTs) lies in the group's
        // story, here u40a, whose id begins like the visible story's (u40)
        File inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE.replace("u60", "u40a").replace("  <sprd ",
                "  <covl Self=\"rc_u90\" strp=\"ro_u50\"/>\n  <HLTs Self=\"rc_u91\" hsTx=\"o_u40a\" hddn=\"b_t\"/>\n  <sprd "));
        // Expected: the covl's story "Hidden text" comes first, then the visible texts; "Note
        // text", now in story u40a behind the hidden link, is left out, and "u40a" is not matched
        // as "u40".
        assertEquals(0, ConvertINX.main2(new String[] { "-l", "en-US", inx.getPath() }));
        List<String> expected = new java.util.ArrayList<String>(Arrays.asList("Hidden text"));
        expected.addAll(VISIBLE);
        assertEquals(expected, InxFiles.sources(new File(inx.getPath() + ".txlf")));
    }

    @Test
    void targetLocaleAndSkippingConvertedFiles() throws Exception {
        File inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE);
        File txlf = new File(inx.getPath() + ".txlf");
        // -t records the target locale in the TXLF as target-language.
        assertEquals(0, ConvertINX.main2(new String[] { "-t", "fr-FR", inx.getPath() }));
        assertTrue(InxFiles.read(txlf).contains("target-language=\"fr-FR\""));
        // Marks the existing TXLF so that a rerun which rewrites it would show.
        InxFiles.write(dir, txlf.getName(), "done");
        // -i skips an input whose TXLF already exists, so "done" survives.
        assertEquals(0, ConvertINX.main2(new String[] { "-i", inx.getPath() }));
        assertEquals("done", InxFiles.read(txlf));
        InxFiles.write(dir, "a.inx.errors", "failed before");
        // An .errors file beside the input overrides -i: the file is converted again, five sources
        // result, and the .errors file is deleted.
        assertEquals(0, ConvertINX.main2(new String[] { "-i", inx.getPath() }));
        assertEquals(5, InxFiles.sources(txlf).size());
        assertFalse(new File(inx.getPath() + ".errors").exists());
    }

    @Test
    void otherExtensionsOnlyWithX() throws Exception {
        File xml = InxFiles.write(dir, "a.xml", InxFiles.SAMPLE);
        // A .xml file named directly is refused with -1 and nothing is written.
        assertEquals(-1, ConvertINX.main2(new String[] { xml.getPath() }));
        assertFalse(new File(xml.getPath() + ".txlf").exists());
        // With -x xml and the directory as argument, a.xml in it is converted to a TXLF with the
        // same five texts.
        assertEquals(0, ConvertINX.main2(new String[] { "-x", "xml", dir.toString() }));
        assertEquals(5, InxFiles.sources(new File(xml.getPath() + ".txlf")).size());
    }

    @Test
    void aBrokenFileLeavesItsErrorsBeside() throws Exception {
        File inx = InxFiles.write(dir, "b.inx", InxFiles.SAMPLE.replace("</docu>", ""));
        // A malformed file does not change the exit code: no TXLF is written and its errors go to
        // b.inx.errors.
        assertEquals(0, ConvertINX.main2(new String[] { inx.getPath() }));
        assertFalse(new File(inx.getPath() + ".txlf").exists());
        assertTrue(new File(inx.getPath() + ".errors").length() > 0);
    }

    @Test
    void badArgumentsEndWithMinusOne() throws Exception {
        String inx = InxFiles.write(dir, "a.inx", InxFiles.SAMPLE).getPath();
        // Each of these ends with -1 without writing output: unknown option -q, unknown locale
        // xx-zz, a negative -p value, a missing configuration file, and -h.
        assertEquals(-1, ConvertINX.main2(new String[] { "-q", inx }));
        assertEquals(-1, ConvertINX.main2(new String[] { "-l", "xx-zz", inx }));
        assertEquals(-1, ConvertINX.main2(new String[] { "-p", "-3", inx }));
        assertEquals(-1, ConvertINX.main2(new String[] { "-c", dir.resolve("none.properties").toString(), inx }));
        assertEquals(-1, ConvertINX.main2(new String[] { "-h" }));
        assertFalse(new File(inx + ".txlf").exists());
        // a missing file is reported and the run goes on
        assertEquals(0, ConvertINX.main2(new String[] { dir.resolve("none.inx").toString() }));
        assertFalse(dir.resolve("none.inx.txlf").toFile().exists());
    }

    /**
     * Copies first, so adding to the result never changes the shared VISIBLE list.
     */
    private static List<String> listOf(List<String> first, String last) {
        List<String> result = new java.util.ArrayList<String>(first);
        result.add(last);
        return result;
    }
}
