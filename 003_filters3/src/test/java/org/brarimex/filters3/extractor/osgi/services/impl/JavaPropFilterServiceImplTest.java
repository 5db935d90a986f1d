/*
 * Tests the Java properties filter service end to end in a temporary folder, and provides two
 * helpers that the older service's test also uses. translated converts a source to .txlf, fills in
 * targets from a word map and reloads the document. streamAlign feeds the document's paragraphs
 * through a queue into the service's streaming aligner. The tests cover detection through the
 * filter manager, alignment by file and by stream, the reader under configured rules, and the
 * errors raised on bad input.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.filters3.filtermanager.impl.FilterManagerImpl;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.tools.ToolFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaPropFilterServiceImplTest
{
    /**
     * Includes an escaped key, a MessageFormat argument, a backslash continuation and an HTML
     * value.
     */
    static final String PROPS = "# texts\napp.title = My Shop\nkey\\ with\\:colon=Welcome, {0}!\n"
        + "multi=First line \\\n    second line\nhtml=<b>Bold</b> text\n";
    /**
     * Maps source texts to German; the HTML value is left untranslated.
     */
    static final Map<String, String> DE = Map.of("My Shop", "Mein Laden", "Welcome, {0}!", "Willkommen, {0}!",
        "second line", "zweite Zeile");
    /**
     * The expected merge is the same file with only the mapped words replaced, keeping its layout
     * and escapes.
     */
    static final String PROPS_DE = PROPS.replace("My Shop", "Mein Laden").replace("Welcome,", "Willkommen,")
        .replace("second line", "zweite Zeile");

    @TempDir
    Path dir;

    static XliffDocument translated(FilterService service, File source, BaseConfiguration config,
        Map<String, String> words) throws Exception
    {
        File txlf = new File(source.getPath() + ".txlf");
        // The returned document is disposed at once; only the file on disk is used after that.
        XliffDocument doc = service.createXliffDocument(source, txlf, Locale.makeLocale("en_US"),
            Locale.makeLocale("de_DE"), config, 0, null);
        doc.dispose();
        // translate edits the file, so the document is reloaded from it to pick up the targets.
        ToolFiles.translate(txlf, words);
        return new XliffDocument(txlf);
    }

    /** runs the service's own aligner over the paragraphs of the document */
    static String streamAlign(FilterService service, XliffDocument doc, BaseConfiguration config, File target)
        throws Exception
    {
        NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<XliffParagraph>();
        // The aligner is set up with the queue before any paragraph arrives.
        service.initializeAligner(new XliffAlignerInitializeInfo(doc, null, config, service.initializeWithSkeleton()), queue);
        for (XliffParagraph paragraph : doc.getParagraphIterator())
        {
            queue.add(paragraph);
        }
        // Every paragraph is queued and producerDone is called before align runs, so align sees
        // the complete input.
        queue.producerDone();
        service.align();
        // Writing comes last, after align has consumed the queue.
        service.writeAlignedDocument(target);
        return ToolFiles.read(target);
    }

    @Test
    void foundForAPropertiesFileAndAlignsTheTranslation() throws Exception
    {
        File source = ToolFiles.write(dir, "shop.properties", PROPS);
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        manager.registerContentDetector(new JavaPropFilterServiceImpl());
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(source, null);
        assertNotNull(found);
        // With no configuration, the pretty name shows the default properties extension.
        assertEquals("Java Properties (*.properties)", found.getPrettyName());
        // A .properties file without any key separator is not taken.
        assertNull(manager.getContentDetector(ToolFiles.write(dir, "a.properties", "no separator here\n"), null));

        FilterService service = found.getContentDetector();
        XliffDocument doc = translated(service, source, new BaseConfiguration(), DE);
        String xml = ToolFiles.read(new File(source.getPath() + ".txlf"));
        // The key keeps its escapes in the property-name prop.
        assertTrue(xml.contains("<prop prop-type=\"property-name\">key\\ with\\:colon</prop>"), xml);
        // With the default rules the continuation splits multi into two paragraphs, without the
        // trailing space, the backslash or the indentation.
        assertTrue(xml.contains("<source>First line</source>") && xml.contains("<source>second line</source>"), xml);
        File target = dir.resolve("shop-de.properties").toFile();
        // align gets no source file, only the document and the target.
        service.align(null, doc, target, new BaseConfiguration(), null);
        assertEquals(PROPS_DE, ToolFiles.read(target));
        // Streamed alignment with a null configuration must match the file alignment.
        assertEquals(PROPS_DE, streamAlign(service, doc, null, dir.resolve("stream.properties").toFile()));
        doc.dispose();
    }

    @Test
    void theReaderStreamsTheParagraphsAndTheRulesAreTaken() throws Exception
    {
        File source = ToolFiles.write(dir, "shop.properties", PROPS);
        FilterService service = new JavaPropFilterServiceImpl();
        BaseConfiguration config = new BaseConfiguration();
        // Turns HTML parsing on and newline breaking off, which affects both reading and
        // conversion.
        config.setProperty(JavaPropFilterServiceImpl.CONFIG_PARSE_HTML, "true");
        config.setProperty(JavaPropFilterServiceImpl.CONFIG_BREAK_ON_NEWLINE, "false");
        List<String> texts = new ArrayList<>();
        service.initializeReader(source, config, Locale.US);
        service.startReader((previous, current, next) -> texts.add(current.getOriginalParagraphContent().getXliffTextContent()));
        service.closeReader();
        // The comment gives no text and each value gives one; multi stays whole, with its
        // backslash, newline and indentation raw.
        assertEquals(4, texts.size(), texts.toString());
        assertEquals("First line \\\n    second line", texts.get(2));

        // An empty map leaves targets unfilled; only the source is checked.
        XliffDocument doc = translated(service, source, config, Map.of());
        String xml = ToolFiles.read(new File(source.getPath() + ".txlf"));
        // With HTML parsing on, the bold tags become ph placeholders.
        assertTrue(xml.matches("(?s).*<source><ph [^>]*>&lt;b&gt;</ph>Bold<ph [^>]*>&lt;/b&gt;</ph> text</source>.*"), xml);
        doc.dispose();
    }

    @Test
    void refusesWhatItCannotHandle() throws Exception
    {
        JavaPropFilterServiceImpl service = new JavaPropFilterServiceImpl();
        File missing = dir.resolve("none.properties").toFile();
        File txlf = dir.resolve("none.properties.txlf").toFile();
        // A nonexistent file is not supported, and converting it throws without leaving a .txlf
        // behind.
        assertNull(service.supports(missing, null));
        assertThrows(FilterServiceException.class, () -> service.createXliffDocument(missing, txlf, Locale.US, null,
            new BaseConfiguration(), 0, null));
        assertFalse(txlf.exists());
        // A null document is refused with FilterServiceException, and a document built in memory
        // without a skeleton with IllegalArgumentException.
        assertThrows(FilterServiceException.class, () -> service.align(null, null, missing, null, null));
        XliffDocument noSkeleton = new XliffDocument(Locale.US, "a.properties", "generic-prop");
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
            () -> service.align(null, noSkeleton, missing, null, null));
        // The refusal's message must not begin with "!".
        assertFalse(ex.getMessage().startsWith("!"), ex.getMessage());

        BaseConfiguration config = new BaseConfiguration();
        // Listing the same extension twice is refused while extensions are registered, with the
        // exact message checked below.
        config.setProperty("converter.extractor.extension", "ini,ini");
        RuntimeException dup = assertThrows(RuntimeException.class, () -> service.initializeContentDetection(config));
        assertEquals("File extension ini is already registered.", dup.getMessage());
    }
}
