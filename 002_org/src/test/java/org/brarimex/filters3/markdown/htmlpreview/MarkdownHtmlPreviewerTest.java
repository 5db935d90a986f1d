/*
 * Checks that a translated Markdown document yields an HTML preview where each translated run is
 * framed by anchors from the supplied link function. The test converts a Markdown sample to a txlf
 * file and fills in its translations. It then hands the loaded document to the previewer, which
 * writes both a target Markdown file and the HTML page.
 */
package org.brarimex.filters3.markdown.htmlpreview;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.filters3.markdown.ConvertMarkdown;
import org.brarimex.filters3.markdown.ConvertMarkdownTest;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkdownHtmlPreviewerTest {

    @TempDir
    Path dir;

    @Test
    void rendersTheTranslationWithALinkPerSegment() throws Exception {
        File md = ConvertMarkdownTest.write(dir, "a.md", ConvertMarkdownTest.MD);
        assertEquals(0, ConvertMarkdown.main2(new String[] { md.getPath() }));
        File txlf = dir.resolve("a.md.txlf").toFile();
        ConvertMarkdownTest.translate(txlf);

        XliffDocument doc = new XliffDocument(txlf);
        // The lambda turns each segment's ordinal into the href, so the first segment gets
        // "seg:0"; the assertions below depend on exactly this form.
        MarkdownHtmlPreviewer previewer = new MarkdownHtmlPreviewer(doc,
                info -> "seg:" + info.getSegmentOrdinalNumber());
        File target = dir.resolve("a-de.md").toFile();
        File html = dir.resolve("a-de.html").toFile();
        previewer.createHtmlPreview(target, html);
        // The document is disposed only after createHtmlPreview has written both files from it.
        doc.dispose();

        String page = Files.readString(html.toPath());
        assertTrue(page.contains("<div class=\"markdown-body\">"), page);
        assertTrue(page.contains("<a href=\"seg:0\"></a>Erste Schritte<a href=\"seg:0\"></a></h1>"), page);
        assertTrue(page.contains("<li><a href=\"seg:3\"></a>zweiter Punkt mit <code>code</code> darin<a href=\"seg:3\"></a></li>"), page);
        assertTrue(page.contains("<em>Handbuch</em>"), page);
        assertTrue(page.contains("<ul class=\"list-group\">"), page);
        assertTrue(page.contains("<code>run --all"), page);
        // The anchors appear in the target Markdown as well, not only in the HTML rendered from
        // it.
        assertTrue(Files.readString(target.toPath()).startsWith("# <a href=\"seg:0\"></a>Erste Schritte<a href=\"seg:0\"></a>\n"));
    }
}
