/*
 * Before each test, writes XML and regexp rule files from ToolFiles, points the configurations at
 * them, and registers the text, XML and regexp services. Each conversion test checks which service
 * the manager picks, converts with the matching configuration, translates from a word map, aligns,
 * and compares with the expected output. The last test covers refused documents and a malformed
 * XML file.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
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
 * The text, XML and regexp filter services, each found through the filter manager for its file,
 * then converting and aligning the translation.
 */
class RulesFilterServicesTest
{
    @TempDir
    Path dir;

    private FilterManagerImpl<FilterService> manager;
    /**
     * Besides setting up detection, these configurations are passed to conversion and alignment.
     */
    private Configuration xmlConfig;
    private Configuration regexpConfig;

    @BeforeEach
    void register() throws Exception
    {
        File xmlrules = ToolFiles.write(dir, "doc.xmlrules", ToolFiles.DOC_XMLRULES);
        File rules = ToolFiles.write(dir, "app.rules", ToolFiles.APP_RULES);
        xmlConfig = new BaseConfiguration();
        // The XML service gets the same rules file under two keys.
        xmlConfig.setProperty("rules.file.xml", xmlrules.getPath());
        xmlConfig.setProperty("extractor.xml.xmlrules", xmlrules.getPath());
        regexpConfig = new BaseConfiguration();
        regexpConfig.setProperty("converter.extractor.rulesfile", rules.getPath());

        manager = new FilterManagerImpl<FilterService>();
        // The text service needs no configuration. The XML and regexp services initialise content
        // detection with their rule configurations before being registered.
        manager.registerContentDetector(new TxtFilterServiceImpl());
        XmlFilterServiceImpl xml = new XmlFilterServiceImpl();
        xml.initializeContentDetection(xmlConfig);
        manager.registerContentDetector(xml);
        RegexpFilterServiceImpl regexp = new RegexpFilterServiceImpl();
        regexp.initializeContentDetection(regexpConfig);
        manager.registerContentDetector(regexp);
    }

    /**
     * Returns the aligned target text after asserting which service class was detected.
     */
    private String convertAndAlign(Class<?> expected, File source, Configuration config, Map<String, String> words)
        throws Exception
    {
        ContentDetectorInfo<FilterService> found = manager.getContentDetector(source, null);
        assertNotNull(found, source.getName());
        FilterService service = found.getContentDetector();
        assertEquals(expected, service.getClass());
        File txlf = new File(source.getPath() + ".txlf");
        XliffDocument doc = service.createXliffDocument(source, txlf, Locale.makeLocale("en_US"),
            Locale.makeLocale("de_DE"), config, 0, null);
        // The conversion's document is disposed and reloaded once translate has rewritten the
        // file.
        doc.dispose();
        ToolFiles.translate(txlf, words);
        doc = new XliffDocument(txlf);
        File target = dir.resolve("out-" + source.getName()).toFile();
        // Alignment gets the same configuration that was used for conversion.
        service.align(source, doc, target, config, null);
        doc.dispose();
        return ToolFiles.read(target);
    }

    @Test
    void aTextFileKeepsItsLineBreaks() throws Exception
    {
        File txt = ToolFiles.write(dir, "notes.txt", "Hello world.\nSecond line.\n\nGood night.\n");
        // Each line is its own piece, and the blank line survives in the output.
        assertEquals("Hallo Welt.\nZweite Zeile.\n\nGute Nacht.\n", convertAndAlign(TxtFilterServiceImpl.class,
            txt, new BaseConfiguration(), Map.of("Hello world.", "Hallo Welt.", "Second line.", "Zweite Zeile.",
                "Good night.", "Gute Nacht.")));
    }

    @Test
    void anXmlFileOfTheRulesIsTranslated() throws Exception
    {
        File xml = ToolFiles.write(dir, "doc.xml", ToolFiles.DOC_XML);
        // DOC_XML is detected by the XML service configured with its rules file.
        assertEquals(ToolFiles.DOC_XML_DE, convertAndAlign(XmlFilterServiceImpl.class, xml, xmlConfig, ToolFiles.DOC_DE));
    }

    @Test
    void anotherXmlFileGoesToTheRegexpRules() throws Exception
    {
        File xml = ToolFiles.write(dir, "app.xml", ToolFiles.APP_XML);
        // APP_XML is detected by the regexp service, although the XML service was registered
        // first.
        assertEquals(ToolFiles.APP_XML_DE, convertAndAlign(RegexpFilterServiceImpl.class, xml, regexpConfig, ToolFiles.APP_DE));
    }

    @Test
    void refusesADocumentWithoutSkeletonAndAFailedConversion() throws Exception
    {
        XliffDocument noSkeleton = new XliffDocument(Locale.US, "a.xml", "xml");
        File target = dir.resolve("a.xml").toFile();
        // All three services are checked alike.
        for (FilterService service : new FilterService[] { new TxtFilterServiceImpl(), new XmlFilterServiceImpl(),
            new RegexpFilterServiceImpl() })
        {
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> service.align(null, noSkeleton, target, new BaseConfiguration(), null));
            assertFalse(ex.getMessage().startsWith("!"), ex.getMessage());
            // A null document is refused with FilterServiceException.
            assertThrows(FilterServiceException.class, () -> service.align(null, null, target, null, null));
        }
        File txlf = dir.resolve("bad.xml.txlf").toFile();
        // The p element is never closed, so the XML cannot be parsed.
        File bad = ToolFiles.write(dir, "bad.xml", "<doc><p>open</doc>");
        assertThrows(FilterServiceException.class, () -> new XmlFilterServiceImpl().createXliffDocument(bad, txlf,
            Locale.US, null, xmlConfig, 0, null));
        // The failed conversion leaves no .txlf.
        assertFalse(txlf.exists());
    }
}
