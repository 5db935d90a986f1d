/*
 * Tests the older Java properties filter service, whose subtype comes from configuration. One test
 * registers it with the filter manager for the props extension using the HTML subtype. It then
 * converts and translates through the helpers of JavaPropFilterServiceImplTest and aligns both by
 * file and by stream. Another test reads paragraphs with the message-format subtype, and the last
 * one refuses an unknown subtype.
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
import org.brarimex.filters3.tools.ToolFiles;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaPropFilterServiceImplOldTest
{
    /**
     * Holds a comment, an HTML value with an entity, and a message-format value with doubled
     * quotes.
     */
    static final String PROPS = "# texts\ntitle=<p>Tom &amp; <b>Jerry</b></p>\nmsg=It''s {0} o''clock\n";

    @TempDir
    Path dir;

    /**
     * Sets the given subtype and the extension props; the extension shows up in the pretty name
     * checked below.
     */
    private static BaseConfiguration subtype(String subtype)
    {
        BaseConfiguration config = new BaseConfiguration();
        config.setProperty(JavaPropFilterServiceImplOld.CONFIG_JAVAPROP_SUBTYPE, subtype);
        config.setProperty("converter.extractor.extension", "props");
        return config;
    }

    @Test
    void extractsAndAlignsHtmlValuesWithTheirEscapes() throws Exception
    {
        File source = ToolFiles.write(dir, "a.props", PROPS);
        FilterManagerImpl<FilterService> manager = new FilterManagerImpl<FilterService>();
        JavaPropFilterServiceImplOld registered = new JavaPropFilterServiceImplOld();
        BaseConfiguration config = subtype(JavaPropFilterServiceImplOld.SUBTYPE_JAVAPROP_HTML);
        // Content detection is initialised with the configuration before registration, so that the
        // manager finds the service for a.props.
        registered.initializeContentDetection(config);
        manager.registerContentDetector(registered);
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(source, null);
        assertEquals("Java Properties (*.props)", found.getPrettyName());
        FilterService service = found.getContentDetector();
        assertEquals("x-javaprop-html", service.getDatatype());

        // "Tom &amp; " maps to itself, so only Jerry gains the entity &lt;3.
        XliffDocument doc = JavaPropFilterServiceImplTest.translated(service, source, config,
            Map.of("Tom &amp; ", "Tom &amp; ", "Jerry", "Jerry &lt;3"));
        // The new entity is written as it stands, and the existing &amp; is kept.
        String expected = PROPS.replace("Jerry", "Jerry &lt;3");
        File target = dir.resolve("b.props").toFile();
        service.align(null, doc, target, config, null);
        assertEquals(expected, ToolFiles.read(target));
        // Whole-file alignment and streamed alignment must give identical output.
        assertEquals(expected, JavaPropFilterServiceImplTest.streamAlign(service, doc, config, dir.resolve("c.props").toFile()));
        doc.dispose();
    }

    @Test
    void theReaderReadsTheConfiguredMessageFormat() throws Exception
    {
        File source = ToolFiles.write(dir, "a.properties", PROPS);
        FilterService service = new JavaPropFilterServiceImplOld();
        List<String> texts = new ArrayList<>();
        service.initializeReader(source, subtype(JavaPropFilterServiceImplOld.SUBTYPE_JAVAPROP_MSG), Locale.US);
        // The callback gets the previous, current and next paragraphs; only the current one's
        // source text is recorded.
        service.startReader((previous, current, next) -> texts.add(current.getOriginalParagraphContent().getXliffTextContent()));
        service.closeReader();
        // The comment yields no paragraph, which leaves two: title and msg.
        assertEquals(2, texts.size(), texts.toString());
        // The msg subtype reads '' as one quote, while {0} stays in the text content.
        assertEquals("It's {0} o'clock", texts.get(1));
    }

    @Test
    void anUnknownSubtypeIsRefused()
    {
        // "ini" is not a known subtype, so initialising content detection throws.
        assertThrows(RuntimeException.class, () -> new JavaPropFilterServiceImplOld().initializeContentDetection(subtype("ini")));
    }
}
