/*
 * Converts an HTML page to TXLF with Convert, fills German targets with ToolFiles.translate, and
 * has RegexHtmlPreviewer write a preview of the translated page. The callback gets the segments in
 * order and returns the link to put around each one, or null for none. Each XliffDocument is
 * disposed of in a finally block once the test is done with it.
 */
package org.brarimex.filters3.htmlpreview;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brarimex.filters3.tools.Convert;
import org.brarimex.filters3.tools.ToolFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegexHtmlPreviewerTest
{
    @TempDir
    Path dir;

    @Test
    void writesThePageWithALinkAroundEachSegment() throws Exception
    {
        File page = ToolFiles.write(dir, "a.html", "<h1>Shop</h1>\n<p>Press <b>Save</b>.</p>\n<p>Bye</p>\n");
        assertEquals(0, Convert.main2(new String[] { "-f", "-x", "html", page.getPath() }));
        File txlf = new File(page.getPath() + ".txlf");
        ToolFiles.translate(txlf, Map.of("Shop", "Laden", "Save", "Speichern"));
        XliffDocument doc = new XliffDocument(txlf);
        List<String> seen = new ArrayList<>();
        try
        {
            RegexHtmlPreviewer previewer = new RegexHtmlPreviewer(doc, info -> {
                seen.add(info.getSegment().getId() + "@" + info.getSegmentOrdinalNumber());
                // Segment 2, "Bye", gets null, so the expected page has no anchor around it, while
                // segments 0 and 1 each get an empty anchor before and after their text.
                return info.getSegmentOrdinalNumber() == 2 ? null : "seg.html#" + info.getSegmentOrdinalNumber();
            });
            File preview = dir.resolve("preview.html").toFile();
            previewer.createHtmlPreview(preview, null);
            assertEquals("<h1><a href=\"seg.html#0\"></a>Laden<a href=\"seg.html#0\"></a></h1>\n"
                + "<p><a href=\"seg.html#1\"></a>Press <b>Speichern</b>.<a href=\"seg.html#1\"></a></p>\n<p>Bye</p>\n",
                ToolFiles.read(preview));
        }
        finally
        {
            doc.dispose();
        }
        // The callback is called once for every segment, ids 1_1 to 3_1 with ordinals 0 to 2, the
        // unlinked one included.
        assertEquals(List.of("1_1@0", "2_1@1", "3_1@2"), seen);
    }

    @Test
    void refusesADocumentThatIsNoHtml()
    {
        XliffDocument doc = new XliffDocument(Locale.US, "a.xml", "xml");
        try
        {
            RegexHtmlPreviewer previewer = new RegexHtmlPreviewer(doc, info -> "x");
            HtmlPreviewAbortException ex = assertThrows(HtmlPreviewAbortException.class,
                () -> previewer.createHtmlPreview(dir.resolve("p.html").toFile(), null));
            assertEquals("An HTML preview can only be made of an HTML document.", ex.getMessage());
        }
        finally
        {
            doc.dispose();
        }
    }
}
