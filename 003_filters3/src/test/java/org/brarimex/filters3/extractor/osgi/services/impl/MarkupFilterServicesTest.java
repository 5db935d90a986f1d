/*
 * Before each test, builds a filter manager with the HTML and Visio services. Each conversion test
 * writes a source to a temporary folder and lets the manager pick the service. It then converts to
 * .txlf, translates from a word map, aligns back, and compares with the source after the same
 * replacements. The last test checks that an unrelated extension is not detected, and that both
 * services refuse a document without a skeleton and a nonexistent input.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.tools.ToolFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTML and Visio (VDX) filter services, found through the filter manager for their files,
 * converting by their built-in regexp rules and aligning the translation.
 */
class MarkupFilterServicesTest
{
    @TempDir
    Path dir;

    /**
     * Created fresh for each test by register.
     */
    private FilterManagerImpl<FilterService> manager;

    @BeforeEach
    void register()
    {
        manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new HtmlFilterServiceImpl());
        manager.registerContentDetector(new VisioFilterServiceImpl());
    }

    /**
     * Returns the aligned target text; expected is the service class the manager must pick for the
     * file.
     */
    private String convertAndAlign(Class<?> expected, String name, String text, Map<String, String> words)
        throws Exception
    {
        File source = ToolFiles.write(dir, name, text);
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(source, null);
        assertNotNull(found, name);
        FilterService service = found.getContentDetector();
        assertEquals(expected, service.getClass());
        File txlf = new File(source.getPath() + ".txlf");
        // The conversion's document is disposed at once; the translated file is reloaded below.
        service.createXliffDocument(source, txlf, Locale.US, Locale.makeLocale("de_DE"), new BaseConfiguration(), 0,
            null).dispose();
        ToolFiles.translate(txlf, words);
        XliffDocument doc = new XliffDocument(txlf);
        File target = dir.resolve("out-" + name).toFile();
        try
        {
            // Here align also receives the source file.
            service.align(source, doc, target, new BaseConfiguration(), null);
        }
        finally
        {
            // The document is disposed even when align throws.
            doc.dispose();
        }
        return ToolFiles.read(target);
    }

    @Test
    void anHtmlPageIsTranslated() throws Exception
    {
        // Holds a title, bold text inside a paragraph, and an image alt attribute.
        String page = "<html><head><title>Shop</title></head><body>\n<p>Press <b>Save</b> now.</p>\n"
            + "<img src=\"a.png\" alt=\"Logo\">\n</body></html>\n";
        // The text around the bold word, the word itself, the title and the alt text are separate
        // pieces, and markup and line breaks come back unchanged. The upper-case .HTM name is
        // still detected.
        assertEquals(page.replace("Shop", "Laden").replace("Press ", "Drücken Sie ").replace("Save", "Speichern")
            .replace(" now.", " jetzt.").replace("Logo", "Zeichen"), convertAndAlign(HtmlFilterServiceImpl.class,
                "page.HTM", page, Map.of("Shop", "Laden", "Press ", "Drücken Sie ", "Save", "Speichern", " now.",
                    " jetzt.", "Logo", "Zeichen")));
    }

    @Test
    void theTextsOfAVisioDrawingAreTranslated() throws Exception
    {
        // Two shapes: one text follows an empty cp element, and the other holds an escaped tag and
        // a line break.
        String vdx = "<?xml version=\"1.0\"?>\n<VisioDocument><Pages><Page><Shapes>"
            + "<Shape ID=\"1\"><Text><cp IX=\"0\"/>Start here</Text></Shape>"
            + "<Shape ID=\"2\"><Text>Check the &lt;input&gt;\nthen stop</Text></Shape>"
            + "</Shapes></Page></Pages></VisioDocument>\n";
        // &lt;input&gt; and the line break stay between the translated pieces, and the cp element
        // stays in place.
        assertEquals(vdx.replace("Start here", "Hier starten").replace("Check the ", "Prüfen Sie ")
            .replace("then stop", "dann anhalten"), convertAndAlign(VisioFilterServiceImpl.class, "d.vdx", vdx,
                Map.of("Start here", "Hier starten", "Check the ", "Prüfen Sie ", "then stop", "dann anhalten")));
    }

    @Test
    void otherFilesAreNotTakenAndADocumentWithoutSkeletonIsRefused() throws Exception
    {
        // A .vsd file is taken by neither service.
        assertNull(manager.getContentDetector(ToolFiles.write(dir, "a.vsd", "x"), null));
        XliffDocument noSkeleton = new XliffDocument(Locale.US, "a.html", "html");
        File target = dir.resolve("a.html").toFile();
        // Both services must behave the same on bad input.
        for (FilterService service : new FilterService[] { new HtmlFilterServiceImpl(), new VisioFilterServiceImpl() })
        {
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> service.align(null, noSkeleton, target, new BaseConfiguration(), null));
            // The refusal's message must not begin with "!".
            assertFalse(ex.getMessage().startsWith("!"), ex.getMessage());
            assertThrows(FilterServiceException.class, () -> service.createXliffDocument(
                dir.resolve("none.html").toFile(), dir.resolve("none.txlf").toFile(), Locale.US, null,
                new BaseConfiguration(), 0, null));
        }
        // None of the failed conversions leaves a .txlf.
        assertFalse(dir.resolve("none.txlf").toFile().exists());
    }
}
