/*
 * Tests FilterManagerImpl and FilterManagerOSGiImpl with a small stub detector, Det. Det accepts a
 * file when its text starts with a given prefix and reports a fixed score. The tests cover lookup
 * by extension and then by content, lookup by datatype, previous datatype and pretty name,
 * unregistering, and ordering by score. They also check that the OSGi manager hands out new,
 * configured instances and that the real XLIFF filter service is found.
 */
package org.brarimex.filters3.filtermanager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.xliff.osgi.services.impl.XliffFilterServiceImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilterManagerImplTest {

    /** Accepts a file whose text starts with its prefix. */
    static class Det implements ContentDetector<Det> {
        /**
         * Fixed per instance; getNewInstance copies all four but not config.
         */
        final String datatype, extension, prefix;
        final int score;
        /**
         * Set only through initializeContentDetection or directly by a test, so the tests can
         * check which configuration an instance received.
         */
        Configuration config;

        Det(String datatype, String extension, String prefix, int score) {
            this.datatype = datatype;
            this.extension = extension;
            this.prefix = prefix;
            this.score = score;
        }

        public Configuration getContentDetectionConfiguration() { return config; }
        public String getDatatype() { return datatype; }
        public List<String> getPrettyNames() { return List.of(datatype.toUpperCase() + " file"); }
        public List<String> getPreviousDatatypes() { return List.of("old-" + datatype); }
        public List<String> getSupportedExtensions() { return List.of(extension); }
        public void initializeContentDetection(Configuration config) { this.config = config; }
        public ContentDetector<Det> getNewInstance() { return new Det(datatype, extension, prefix, score); }
        public Map<String, String> getPrettyNameExtensionPairs() { return Map.of(datatype.toUpperCase() + " file", extension); }

        public ContentDetectorInfo<Det> supports(File file, List<File> rules) {
            try {
                // The extension field of the result is null, and the score is the fixed one given
                // to the constructor.
                return Files.readString(file.toPath()).startsWith(prefix) ? new ContentDetectorInfo<>(score, null, this) : null;
            } catch (IOException e) {
                // An unreadable file counts as refused, not as an error.
                return null;
            }
        }
    }

    @TempDir
    Path dir;

    /**
     * Writes the text into the per-test temporary folder and returns it as a File.
     */
    private File file(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    /**
     * txt scores 10 and needs the prefix "TXT"; xml scores 5 and accepts anything starting with
     * "<".
     */
    private final Det txt = new Det("plaintext", "txt", "TXT", 10);
    private final Det xml = new Det("xml", "xml", "<", 5);

    @Test
    void findsByExtensionThenByContent() throws Exception {
        FilterManagerImpl<Det> manager = new FilterManagerImpl<>();
        manager.registerContentDetector(txt);
        manager.registerContentDetector(xml);

        // "A.TXT" still reaches the txt detector, so the extension match ignores case here.
        assertSame(txt, manager.getContentDetector(file("A.TXT", "TXT hello"), null).getContentDetector());
        // the txt detector refuses the content, so the other detectors are asked
        assertSame(xml, manager.getContentDetector(file("b.txt", "<a/>"), null).getContentDetector());
        // A file with no extension is decided by content alone.
        assertSame(xml, manager.getContentDetector(file("noext", "<a/>"), null).getContentDetector());
        // No detector accepts "nothing", so the result is null, not an exception.
        assertNull(manager.getContentDetector(file("c.txt", "nothing"), null));
        // a callback that refuses a detector keeps it out
        assertNull(manager.getContentDetector(file("d.xml", "<a/>"), null, d -> d != xml));
    }

    @Test
    void looksUpByDatatypeAndPrettyNameAndLists() {
        FilterManagerImpl<Det> manager = new FilterManagerImpl<>();
        manager.registerContentDetector(txt);
        manager.registerContentDetector(xml);

        assertSame(xml, manager.getContentDetectorByDatatype("xml"));
        // A previous datatype ("old-" plus the name) resolves to the same detector.
        assertSame(txt, manager.getContentDetectorByDatatype("old-plaintext"));
        assertSame(txt, manager.getContentDetectorByPrettyName("PLAINTEXT file"));
        // Unlike extensions, pretty names are matched with case: the lower-case form finds
        // nothing.
        assertNull(manager.getContentDetectorByPrettyName("plaintext file"));
        // Expected in this order, which is both the registration order and the alphabetical one.
        assertEquals(List.of("txt", "xml"), manager.getSupportedExtensions());
        assertEquals(List.of("PLAINTEXT file", "XML file"), manager.getSupportedExtensionsPrettyNames());
        assertEquals("xml", manager.getPrettyNameExtensionPairs().get("XML file"));
    }

    @Test
    void unregisteringRemovesEveryLookup() throws Exception {
        FilterManagerImpl<Det> manager = new FilterManagerImpl<>();
        manager.registerContentDetector(txt);
        manager.registerContentDetector(xml);
        // After this, every lookup that found xml, by extension, datatype, pretty name or content,
        // must return nothing.
        manager.unregisterContentDetector(xml);

        assertEquals(List.of("txt"), manager.getSupportedExtensions());
        assertEquals(List.of(txt), manager.getRegisteredContentDetectors());
        assertNull(manager.getContentDetectorByDatatype("xml"));
        assertNull(manager.getContentDetectorByPrettyName("XML file"));
        assertNull(manager.getContentDetector(file("a.xml", "<a/>"), null));

        // Removes txt as well, leaving no extensions and no name pairs.
        manager.unregisterAllContentDetectorOccurences(txt);
        assertTrue(manager.getSupportedExtensions().isEmpty());
        assertTrue(manager.getPrettyNameExtensionPairs().isEmpty());
    }

    @Test
    void listsAllMatchesBestScoreFirst() throws Exception {
        FilterManagerImpl<Det> manager = new FilterManagerImpl<>();
        // Both detectors claim "xml". Their extreme scores of -1 and Integer.MAX_VALUE are
        // registered against the expected order, so only sorting by score can put certain first.
        Det low = new Det("low", "xml", "<", -1);
        Det certain = new Det("certain", "xml", "<", Integer.MAX_VALUE);
        manager.registerContentDetector(certain);
        manager.registerContentDetector(low);

        List<ContentDetectorInfo<Det>> infos = manager.getContentDetectors(file("a.xml", "<a/>"), null, null);
        assertSame(certain, infos.get(0).getContentDetector());
        assertSame(low, infos.get(1).getContentDetector());
    }

    @Test
    void osgiManagerHandsOutNewInitialisedInstances() throws Exception {
        // Registered services act as prototypes; lookups return fresh instances from
        // getNewInstance.
        FilterManagerOSGiImpl<Det> manager = new FilterManagerOSGiImpl<>();
        // A configuration on the prototype, so the test can see it passed on to the copy.
        txt.config = new BaseConfiguration();
        manager.registerContentDetectorService(txt);

        Det found = manager.getContentDetector(file("a.txt", "TXT"), null).getContentDetector();
        // The returned detector is a new object that carries the prototype's configuration object
        // itself.
        assertNotSame(txt, found);
        assertSame(txt.config, found.config);

        Configuration other = new BaseConfiguration();
        // clone gives a new instance initialised with the configuration passed in, not the
        // prototype's.
        Det cloned = manager.clone(other, txt);
        assertNotSame(txt, cloned);
        assertSame(other, cloned.config);

        manager.unregisterContentDetectorService(txt);
        assertTrue(manager.getSupportedExtensions().isEmpty());
        assertNull(manager.getContentDetector(file("b.txt", "TXT"), null));
        // Registering null is refused with a runtime exception.
        assertThrows(RuntimeException.class, () -> manager.registerContentDetectorService(null));
    }

    @Test
    void findsTheXliffFilterService() throws Exception {
        FilterManagerOSGiImpl<FilterService> manager = new FilterManagerOSGiImpl<>();
        manager.registerContentDetectorService(new XliffFilterServiceImpl());
        // The txlf namespace declaration on the root is what marks this file as TXLF for the
        // service.
        File txlf = file("a.txlf", "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\""
                + " xmlns:txlf=\"http://www.brarimex.org/schema/xliff-ext\"><file/></xliff>");

        ContentDetectorInfo<FilterService> info = manager.getContentDetector(txlf, null);
        assertNotNull(info);
        assertTrue(info.getContentDetector() instanceof XliffFilterServiceImpl);
        // Looking up by datatype and by pretty name must yield the same registered instance.
        assertSame(manager.getContentDetectorByDatatype(XliffFilterServiceImpl.WF_XLIFF_DATATYPE),
                manager.getContentDetectorByPrettyName(XliffFilterServiceImpl.WF_XLIFF_PRETTY_NAME));
    }
}
