package org.brarimex.filters3.extractor.xml2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.extractor.ExtractRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML extractor driven by XML rules: what is extracted, what stays skeleton, and the
 * settings of a ruleset.
 */
class ExtractorTest
{
    @TempDir
    Path dir;

    private ExtractRun run(String xml, String ruleset) throws Exception
    {
        File rules = dir.resolve("r.xmlrules").toFile();
        Files.writeString(rules.toPath(), "<xmlrules>" + ruleset + "</xmlrules>");
        return new ExtractRun("xml", xml, "extractor.xml.xmlrules=" + rules.getPath());
    }

    @Test
    void theRulesetOfTheDocumentChoosesTheTexts() throws Exception
    {
        String xml = "<a><t>One</t><skip>Two</skip><u k=\"Three\">x</u></a>";
        ExtractRun result = run(xml, "<ruleset identifier=\"/other\"><translate path=\"//u\"/></ruleset>"
            + "<ruleset identifier=\"/a\"><translate path=\"//t|//skip\"/><dont-translate path=\"//skip\"/>"
            + "<translate-attribute path=\"//u/@k\"/></ruleset>");
        assertEquals(List.of("One", "Three"), result.texts);
        assertEquals(xml, result.all.toString(), "nothing is lost");
    }

    @Test
    void entitiesAreDecodedOrKeptAsTags() throws Exception
    {
        String xml = "<!DOCTYPE a [<!ENTITY p \"Shop\">]><a><t>A &amp; &p;</t></a>";
        assertEquals(List.of("A & Shop"), run(xml, "<ruleset><translate path=\"//t\"/></ruleset>").texts);
        ExtractRun kept = run(xml, "<ruleset><output-settings entities=\"preserve\"/><translate path=\"//t\"/></ruleset>");
        assertEquals(List.of("A  "), kept.texts);
        assertTrue(kept.all.toString().contains("A &amp; &p;"), kept.all.toString());
        ExtractRun replaced = run(xml, "<ruleset><replace-entities value=\"p:Store\"/><translate path=\"//t\"/></ruleset>");
        assertEquals(List.of("A & Store"), replaced.texts);
    }

    @Test
    void inlineElementsStayInTheirParagraph() throws Exception
    {
        ExtractRun result = run("<a><t>Press <b>OK</b> now</t></a>",
            "<ruleset><translate path=\"//t\"/><inline-tag path=\"//b\"/></ruleset>");
        assertEquals(List.of("Press OK now"), result.texts);
        ExtractRun broken = run("<a><t>Press <b>OK</b> now</t></a>", "<ruleset><translate path=\"//t\"/></ruleset>");
        assertEquals(List.of("Press ", " now"), broken.texts, "without an inline rule <b> ends the paragraph");
    }

    @Test
    void newlinesBreakParagraphsWhenAsked() throws Exception
    {
        ExtractRun result = run("<a><t>one\n  two</t></a>",
            "<ruleset><translate path=\"//t\" newlinestrategy=\"break\"/></ruleset>");
        assertEquals(List.of("one", "two"), result.texts);
    }

    @Test
    void documentsWithoutRulesetOrMalformedFail()
    {
        assertThrows(ExtractorException.class, () -> run("<b/>", "<ruleset identifier=\"/a\"/>"));
        assertThrows(ExtractorException.class, () -> run("<a><t></a>", "<ruleset/>"));
        RuntimeException ex = assertThrows(RuntimeException.class, () -> new ExtractRun("xml", "<a/>"));
        assertTrue(ex.getCause() instanceof ExtractorException, "no rules file named");
    }

    @Test
    void javaUnicodeEscapesOfDollarAndBackslashAreReplaced() throws Exception
    {
        assertEquals(List.of("$5 a\\b"), run("<a><t>\\u00245 a\\u005cb</t></a>",
            "<ruleset><replace-java-unicode-escapes value=\"true\"/><translate path=\"//t\"/></ruleset>").texts);
    }
}
