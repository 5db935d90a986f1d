/*
 * Round-trip tests for docx files: convert to TXLF, add a German target after each source, merge
 * back, then inspect the document XML and its text runs. The first test follows a HYPERLINK field,
 * a bookmark, a footnote reference and a comment range, which travel as ph placeables. The second
 * test checks that form-field help texts are extracted only when a configuration property asks for
 * it. The third test checks a field nested inside a field's code. The first two tests fill in
 * targets with the same regex loop and add a target-language attribute to the file header.
 */
package org.brarimex.filters3.msoffice.word;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.brarimex.filters3.msoffice.WordFiles;
import org.brarimex.foundation.locale.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * rich.docx holds a HYPERLINK field, a bookmark, a footnote and a comment range: they travel as
 * placeables and come back in place around the translated text.
 */
class WordPlaceablesTest {

    /**
     * A fresh directory per test, deleted afterwards, so rich.docx and its derived files never
     * collide.
     */
    @TempDir
    Path dir;

    @Test
    void fieldsBookmarksFootnotesAndCommentsSurviveTheRoundTrip() throws Exception {
        // The resource is copied to a real file in the temp directory because the helpers take a
        // File.
        File docx = dir.resolve("rich.docx").toFile();
        try (InputStream in = getClass().getResourceAsStream("/rich.docx")) {
            Files.copy(in, docx.toPath());
        }
        File txlf = WordFiles.convert(docx);
        String xml = Files.readString(txlf.toPath());
        // Each placeable becomes a ph element whose ctype names its kind and whose content is the
        // escaped original tag, so the field start keeps its type attribute.
        assertTrue(xml.contains("ctype=\"x-fieldStart\">&lt;fieldStart type=\"88\""), xml);
        assertTrue(xml.contains("ctype=\"x-bookmarkStart\">&lt;bookmark name=\"mark1\"/&gt;</ph>Marked text"), xml);
        assertTrue(xml.contains("ctype=\"x-footnote\""), xml);
        // The footnote's own text is a separate source, and a leading specialChar placeable at
        // position 0 marks where the reference sits.
        assertTrue(xml.contains("<source><ph id=\"1\" ctype=\"x-specialChar\">&lt;specialChar position=\"0\"/&gt;</ph> A footnote text.</source>"), xml);
        assertTrue(xml.contains("ctype=\"x-commentRange\""), xml);
        // The comment body is not extracted by default, so only the range markers travel.
        assertFalse(xml.contains("A comment."), "comments are not extracted by default");

        // translate every source in place
        Matcher m = Pattern.compile("<source>(.*?)</source>").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String target = m.group(1).replace("See ", "Siehe ").replace("the site", "die Seite").replace("Marked text", "Markierter Text")
                    .replace(" A footnote text.", " Ein Fussnotentext.").replace("Commented words", "Kommentierte Woerter");
            // quoteReplacement keeps any $ or backslash in the text from being read as group
            // references, and the replacement keeps the source with the target placed right after
            // it.
            m.appendReplacement(out, Matcher.quoteReplacement(m.group() + "<target xml:lang=\"de-DE\">" + target + "</target>"));
        }
        m.appendTail(out);
        // The header gets target-language de-DE to match the xml:lang of the added targets.
        Files.writeString(txlf.toPath(), out.toString().replace("source-language=\"en-US\"", "source-language=\"en-US\" target-language=\"de-DE\""));

        File target = dir.resolve("rich-de.docx").toFile();
        WordFiles.merge(txlf, docx, target);
        String document = WordFiles.documentXml(target);
        assertTrue(document.contains("HYPERLINK \"http://example.com\""));
        // (?s) lets . cross line breaks, and the pattern requires the bookmark start, the
        // translated text and the bookmark end in that order.
        assertTrue(document.matches("(?s).*<w:bookmarkStart [^>]*w:name=\"mark1\"[^>]*/>.*Markierter Text.*<w:bookmarkEnd .*"), document);
        assertTrue(document.contains("<w:footnoteReference w:id=\"1\"/>"), document);
        assertTrue(document.matches("(?s).*<w:commentRangeStart w:id=\"0\"/>.*Kommentierte Woerter.*<w:commentRangeEnd w:id=\"0\"/>.*"), document);
        // Segments that no replace call touched, such as " for more.", come back unchanged, and
        // the list gives the text of each run in document order.
        assertEquals(List.of("Siehe ", "die Seite", " for more.", "Markierter Text", " with a note", ".", "Kommentierte Woerter",
                " and &lt;tags> &amp; italics"), WordFiles.texts(target));
        try (ZipFile zip = new ZipFile(target)) {
            // Footnote text lives in its own package part, and the check accepts the text with or
            // without the space that followed the reference placeable.
            String footnotes = new String(zip.getInputStream(zip.getEntry("word/footnotes.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(footnotes.contains(">Ein Fussnotentext.<") || footnotes.contains("> Ein Fussnotentext.<"), footnotes);
        }
    }

    @Test
    void formFieldHelpTextsTravelOnlyWhenAskedAndStayOutOfTheText() throws Exception {
        File docx = WordFiles.docx(dir, "form.docx", "<w:p><w:r><w:t xml:space=\"preserve\">Name: </w:t></w:r>"
                + "<w:r><w:fldChar w:fldCharType=\"begin\"><w:ffData><w:name w:val=\"Text1\"/><w:enabled/>"
                + "<w:helpText w:type=\"text\" w:val=\"Type your name\"/><w:statusText w:type=\"text\" w:val=\"Your name\"/>"
                + "<w:textInput/></w:ffData></w:fldChar></w:r><w:r><w:instrText xml:space=\"preserve\"> FORMTEXT </w:instrText></w:r>"
                + "<w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>John</w:t></w:r><w:r><w:fldChar w:fldCharType=\"end\"/></w:r></w:p>");
        // With default settings, the status text of the form field is not in the TXLF.
        assertFalse(Files.readString(WordFiles.convert(docx).toPath()).contains("Your name"));
        // The writer is used directly so the property can be set between construction and write.
        WordDocumentWriter writer = new WordDocumentWriter(WordFiles.load(docx), Locale.US, docx.getAbsolutePath());
        // the option has no Word default that addWordConfiguration could replace, so it is set here
        writer.getWordConfiguration().setProperty("word.extractFormFieldHelpText", "true");
        writer.write(0);
        File txlf = new File(docx.getPath() + ".txlf");
        writer.save(txlf);
        writer.getXliffDocument().dispose();
        String xml = Files.readString(txlf.toPath());
        // When enabled, both the status text and the help text become sources of their own, each
        // led by a placeable.
        assertTrue(xml.contains("</ph>Your name</source>") && xml.contains("</ph>Type your name</source>"), xml);

        Matcher m = Pattern.compile("<source>(.*?)</source>").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // The replace calls cannot clash: "Type your name" has a lower-case "your", so the
            // first replace leaves it for the second.
            String target = m.group(1).replace("Your name", "Ihr Name").replace("Type your name", "Namen eingeben");
            m.appendReplacement(out, Matcher.quoteReplacement(m.group() + "<target xml:lang=\"de-DE\">" + target + "</target>"));
        }
        m.appendTail(out);
        Files.writeString(txlf.toPath(), out.toString().replace("source-language=\"en-US\"", "source-language=\"en-US\" target-language=\"de-DE\""));
        File target = dir.resolve("form-de.docx").toFile();
        WordFiles.merge(txlf, docx, target);
        // The text runs keep only "Name: " and the field result "John", so the translated help
        // texts do not appear in the document text.
        assertEquals(List.of("Name: ", "John"), WordFiles.texts(target));
    }

    @Test
    void aFieldInTheResultOfAFieldNestedInAFieldCodeKeepsItsPlace() throws Exception {
        // { IF { QUOTE { PAGE } \separate Res { PAGE } more } }: both outer fields are movable, only QUOTE has a separator
        String body = "<w:p>" + run("t", "Before ") + fieldChar("begin") + run("instrText", " IF ") + fieldChar("begin")
                + run("instrText", " QUOTE ") + fieldChar("begin") + run("instrText", " PAGE ") + fieldChar("end") + fieldChar("separate")
                + run("t", "Res ") + fieldChar("begin") + run("instrText", " PAGE ") + fieldChar("end") + run("t", " more")
                + fieldChar("end") + fieldChar("end") + "</w:p>";
        File docx = WordFiles.docx(dir, "nested.docx", body);
        File txlf = WordFiles.convert(docx);
        String xml = Files.readString(txlf.toPath());
        // Adding 8 skips the eight characters of "<source>"; the paragraph forms a single segment,
        // so the first source holds all of it.
        String source = xml.substring(xml.indexOf("<source>") + 8, xml.indexOf("</source>"));
        WordFiles.translate(txlf, java.util.Map.of(source, source.replace("Before ", "Vorher ").replace("Res ", "Erg ").replace(" more", " mehr")));
        File target = dir.resolve("nested-de.docx").toFile();
        WordFiles.merge(txlf, docx, target);
        // The three translated runs come back in order, with the nested fields still between them.
        assertEquals(List.of("Vorher ", "Erg ", " mehr"), WordFiles.texts(target));
    }

    /**
     * xml:space="preserve" keeps leading and trailing spaces such as those in "Before " and "
     * more".
     */
    private static String run(String element, String text) {
        return "<w:r><w:" + element + " xml:space=\"preserve\">" + text + "</w:" + element + "></w:r>";
    }

    /**
     * One run holding one field character: begin, separate or end.
     */
    private static String fieldChar(String type) {
        return "<w:r><w:fldChar w:fldCharType=\"" + type + "\"/></w:r>";
    }
}
