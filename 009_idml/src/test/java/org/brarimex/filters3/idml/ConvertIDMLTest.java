/*
 * Runs the ConvertIDML command line through main2 on sample IDML and ICML files and checks the
 * TXLF written beside each input by pulling out its source texts. The tests cover the config file
 * and locale options, hidden layers, line breaks, validation, an input that is not a ZIP, and
 * wrong arguments with their exit codes and messages. main2 returns 0 even when an input fails;
 * that failure shows up in an .errors file beside the input instead.
 */
package org.brarimex.filters3.idml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertIDMLTest {

    @TempDir
    Path dir;

    /** The sources of the trans-units, tags dropped. */
    static List<String> sources(File txlf) throws Exception {
        // The match is non-greedy so adjacent units stay apart, and DOTALL so sources spanning
        // lines match. Paired bpt or ept tags are removed with their content, the backreference
        // making each closing tag match its opening one. Self-closing x tags become a bar, so
        // Hello<x id="1"/>Next. reads Hello|Next.
        List<String> result = new ArrayList<>();
        Matcher m = Pattern.compile("<source>(.*?)</source>", Pattern.DOTALL).matcher(Files.readString(txlf.toPath()));
        while (m.find()) {
            result.add(m.group(1).replaceAll("<(bpt|ept)\\b[^>]*>.*?</\\1>", "").replaceAll("<x\\b[^>]*/>", "|"));
        }
        return result;
    }

    @Test
    void convertsIdmlAndIcmlWithLocaleAndConfig() throws Exception {
        File idml = IdmlFiles.idml(dir, "a.idml", null);
        File icml = IdmlFiles.write(dir, "b.icml", "sample.icml");
        File config = dir.resolve("c.properties").toFile();
        Files.writeString(config.toPath(), "idml.extractIndexTopics=false\n");

        // -c names the properties file and -l the source locale; both inputs are converted in one
        // call, each to its path plus .txlf.
        assertEquals(0, ConvertIDML.main2(new String[] { "-c", config.getPath(), "-l", "fr-CA", idml.getPath(),
                icml.getPath() }));

        File txlf = new File(idml.getPath() + ".txlf");
        // The IDML gives three units: two from the first story, with the bold run's tags dropped,
        // and one from the second.
        assertEquals(List.of("Hello world.", "This is bold text.", "Second story text."), sources(txlf));
        String xml = Files.readString(txlf.toPath());
        assertTrue(xml.contains("datatype=\"x-idml\""));
        assertTrue(xml.contains("source-language=\"fr-CA\""));
        // The config settings are expected to be recorded in the TXLF, here
        // extractIndexTopics=false.
        assertTrue(xml.contains("extractIndexTopics=false"));
        assertEquals(List.of("Good morning.", "See you later."), sources(new File(icml.getPath() + ".txlf")));
    }

    @Test
    void storiesOnHiddenLayersAreLeftOutUnlessAsked() throws Exception {
        // The edits add a hidden layer named Notes to the designmap and move the second story's
        // frame from ub3 onto it.
        Map<String, String[]> hidden = Map.of(
                "designmap.xml", new String[] { "<idPkg:Fonts", "<Layer Self=\"ub4\" Name=\"Notes\" Visible=\"false\"/>\n\t<idPkg:Fonts" },
                "Spreads/Spread_u5.xml", new String[] { "ParentStory=\"u20\" ItemLayer=\"ub3\"", "ParentStory=\"u20\" ItemLayer=\"ub4\"" });
        File idml = IdmlFiles.idml(dir, "a.idml", hidden);
        File txlf = new File(idml.getPath() + ".txlf");

        // Without options the hidden story is left out; -H takes it in, -n Notes takes in that
        // named layer, and -n with a name matching no layer keeps it out.
        assertEquals(0, ConvertIDML.main2(new String[] { idml.getPath() }));
        assertEquals(List.of("Hello world.", "This is bold text."), sources(txlf));
        assertEquals(0, ConvertIDML.main2(new String[] { "-H", idml.getPath() }));
        assertEquals(3, sources(txlf).size());
        assertEquals(0, ConvertIDML.main2(new String[] { "-n", "Notes", idml.getPath() }));
        assertEquals(3, sources(txlf).size());
        assertEquals(0, ConvertIDML.main2(new String[] { "-n", "Other", idml.getPath() }));
        assertEquals(2, sources(txlf).size());
    }

    @Test
    void brSplitsTheParagraphUnlessInline() throws Exception {
        // A Br element and more text are put after the first paragraph's content.
        Map<String, String[]> br = Map.of("Stories/Story_u10.xml",
                new String[] { "<Content>Hello world.</Content>", "<Content>Hello world.</Content><Br/><Content>Next.</Content>" });
        File idml = IdmlFiles.idml(dir, "a.idml", br);
        File txlf = new File(idml.getPath() + ".txlf");

        // By default the break ends a unit, so Next. becomes its own source; with -b the break
        // stays inline as an x tag, which sources shows as a bar.
        assertEquals(0, ConvertIDML.main2(new String[] { idml.getPath() }));
        assertEquals(List.of("Hello world.", "Next.", "This is bold text.", "Second story text."), sources(txlf));
        assertEquals(0, ConvertIDML.main2(new String[] { "-b", idml.getPath() }));
        assertEquals("Hello world.|Next.", sources(txlf).get(0));
    }

    @Test
    void validationReadsTheWrittenTxlf() throws Exception {
        File idml = IdmlFiles.idml(dir, "a.idml", null);
        // -V validates the written TXLF; a clean run leaves no .errors file.
        assertEquals(0, ConvertIDML.main2(new String[] { "-V", idml.getPath() }));
        assertFalse(new File(idml.getPath() + ".errors").exists());
        assertEquals(List.of("Hello world.", "This is bold text.", "Second story text."),
                sources(new File(idml.getPath() + ".txlf")));
    }

    @Test
    void aFileThatIsNoZipGetsAnErrorsFile() throws Exception {
        File bad = dir.resolve("bad.idml").toFile();
        Files.writeString(bad.toPath(), "no zip");
        // The exit code stays 0; the failure goes to bad.idml.errors and no TXLF is written.
        assertEquals(0, ConvertIDML.main2(new String[] { bad.getPath() }));
        assertFalse(new File(bad.getPath() + ".txlf").exists());
        assertTrue(Files.readString(dir.resolve("bad.idml.errors")).contains("The IDML file is not a ZIP package."));
    }

    @Test
    void wrongArgumentsGiveTheUsageAndAnExitCode() throws Exception {
        File idml = IdmlFiles.idml(dir, "a.idml", null);
        // captured returns {result, stdout, stderr}; the messages are read from stderr at index 2.
        Object[] r = IdmlFiles.captured(() -> ConvertIDML.main2(new String[] { "-q", idml.getPath() }));
        // An unknown option gives 1 with the usage text, while a missing config file, a bad locale
        // and a negative -p value each give -1.
        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).startsWith("Usage: ConvertIDML"));
        r = IdmlFiles.captured(() -> ConvertIDML.main2(new String[] { "-c", "missing.properties", idml.getPath() }));
        assertEquals(-1, r[0]);
        assertTrue(((String) r[2]).startsWith("Config file `missing.properties' does not exist."));
        r = IdmlFiles.captured(() -> ConvertIDML.main2(new String[] { "-l", "zz", idml.getPath() }));
        assertEquals(-1, r[0]);
        assertTrue(((String) r[2]).startsWith("Invalid locale -l zz"));
        assertEquals(-1, IdmlFiles.captured(() -> ConvertIDML.main2(new String[] { "-p", "-2", idml.getPath() }))[0]);
        // A .txt path that does not exist leaves no input files and gives 1.
        r = IdmlFiles.captured(() -> ConvertIDML.main2(new String[] { dir.resolve("a.txt").toString() }));
        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).startsWith("No input files found."));
        // None of these runs converts the valid IDML, since each stops at the arguments.
        assertFalse(new File(idml.getPath() + ".txlf").exists());
    }
}
