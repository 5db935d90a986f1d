package org.brarimex.filters3.extractor.plaintext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.brarimex.filters3.extractor.ExtractRun;
import org.brarimex.filters3.tools.Convert;
import org.brarimex.filters3.tools.ToolFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractorTest
{
    @TempDir
    Path dir;

    @Test
    void convertWritesTheParagraphsOfATextFile() throws Exception
    {
        File txt = ToolFiles.write(dir, "notes.txt", "First line\nsame paragraph.\n\nSecond one.\n");
        assertEquals(0, Convert.main2(new String[] { "-f", "-x", "txt", txt.getPath() }));
        String xml = ToolFiles.read(new File(txt.getPath() + ".txlf"));
        assertTrue(xml.contains("datatype=\"plaintext\""), xml);
        assertTrue(xml.contains("<source>First line\nsame paragraph.</source>") && xml.contains("<source>Second one.</source>"), xml);
    }

    @Test
    void aBlankLineEndsAParagraphAndTheTextReassembles() throws Exception
    {
        String in = "One\ntwo\n\n\nThree\tfour\n";
        ExtractRun run = new ExtractRun("plaintext", in);
        assertEquals(List.of("One\ntwo", "Three\tfour\n"), run.texts);
        assertEquals(in, run.all.toString());
    }

    @Test
    void breakOnEolMakesEachLineAParagraph() throws Exception
    {
        ExtractRun run = new ExtractRun("plaintext", "One\ntwo\n", "filters.plaintext.breakoneol=true");
        assertEquals(List.of("One", "two"), run.texts);
    }
}
