/*
 * Converts a paragraph whose inline <img> has an alt text to translate into a TXML with -T, then
 * runs TopLevelSubs on that file in place, with -u and then without options. It checks how the alt
 * text moves between a block of its own and a sub inside the segment.
 */
package org.brarimex.filters3.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TopLevelSubsTest
{
    @TempDir
    Path dir;

    /**
     * Convert -T writes a TXML whose translatable attribute stands as a top-level paragraph; -u
     * moves it back into its segment and a plain run raises it again.
     */
    @Test
    void movesSubsOutOfTheirSegmentsAndBack() throws Exception
    {
        File xml = ToolFiles.write(dir, "sub.xml",
            "<doc>\n  <p>See <img src=\"a.png\" alt=\"A red house\"/> in the picture.</p>\n</doc>\n");
        File xmlrules = ToolFiles.write(dir, "sub.xmlrules", "<xmlrules><ruleset identifier=\"/doc\">"
            + "<translate path=\"//p\"/><inline-tag path=\"//img\"/><translate-attribute path=\"//img/@alt\"/>"
            + "</ruleset></xmlrules>");
        File rules = ToolFiles.write(dir, "sub.rules", "extractor.xml.xmlrules="
            + xmlrules.getAbsolutePath().replace('\\', '/'));
        assertEquals(0, Convert.main2(new String[] { "-f", "-T", "-r", rules.getPath(), xml.getPath() }));
        File txml = new File(xml.getPath() + ".txml");
        String raised = ToolFiles.read(txml);
        // In the raised form the alt value holds only <sub subId="1"/>, and the text sits in block
        // 2 with that subId and type alt.
        assertTrue(raised.contains("alt=\"<sub subId=\"1\"/>\""), raised);
        assertTrue(raised.matches("(?s).*<translatable blockId=\"2\" subId=\"1\" type=\"alt\">\\s*<segment segmentId=\"1\">\\s*<source>A red house</source>.*"), raised);

        assertEquals(0, TopLevelSubs.main2(new String[] { "-u", txml.getPath() }));
        String back = ToolFiles.read(txml);
        assertTrue(back.contains("alt=\"<sub type=\"alt\">A red house</sub>\""), back);
        assertFalse(back.contains("subId"), back);

        assertEquals(0, TopLevelSubs.main2(new String[] { txml.getPath() }));
        // Whitespace between tags is removed on both sides, so only the layout may differ.
        assertEquals(raised.replaceAll(">\\s+<", "><"), ToolFiles.read(txml).replaceAll(">\\s+<", "><"));
    }

    @Test
    void badArgumentsGiveTheUsageResult() throws Exception
    {
        // An unknown option and the file a.xml both give -1.
        assertEquals(-1, TopLevelSubs.main2(new String[] { "-q" }));
        assertEquals(-1, TopLevelSubs.main2(new String[] { ToolFiles.write(dir, "a.xml", "<a/>").getPath() }));
    }
}
