package org.brarimex.filters3.extractor.vbscript;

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
    static final String VBS = "Dim msg\nmsg = \"Hello world\"\n' a comment\nMsgBox \"Are you sure?\", vbYesNo\n"
        + "id = \"my_id\" & \"x\"\nSet o = CreateObject(\"Scripting.FileSystemObject\")\n";

    @TempDir
    Path dir;

    @Test
    void convertWritesTheStringsOfAScript() throws Exception
    {
        File vbs = ToolFiles.write(dir, "s.vbs", VBS);
        assertEquals(0, Convert.main2(new String[] { "-f", "-x", "vbs", vbs.getPath() }));
        String xml = ToolFiles.read(new File(vbs.getPath() + ".txlf"));
        assertTrue(xml.contains("<source>Hello world</source>") && xml.contains("<source>Are you sure?</source>"), xml);
        assertTrue(xml.contains("MsgBox \"\ufffc{2}\ufffc\", vbYesNo"), xml);
    }

    @Test
    void onlyTextLikeStringsAreExtracted() throws Exception
    {
        ExtractRun run = new ExtractRun("vbscript", VBS);
        assertEquals(List.of("Hello world", "Are you sure?"), run.texts);
        assertEquals(VBS, run.all.toString());
    }

    @Test
    void commentsAndTokenRulesExcludeStrings() throws Exception
    {
        String in = "' EXCLUDE_NEXT\na = \"Not this\"\nb = \"Nor OK\"\nc = \"But this\"\n";
        ExtractRun run = new ExtractRun("vbscript", in, "vbscript.tokens=Nor OK, other");
        assertEquals(List.of("But this"), run.texts);
    }
}
