/*
 * Tests three tools through their main2 entry points and public methods. IdmlVersion turns the DOM
 * version in a package's designmap into a release name, and InddVersion reads a release name from
 * the binary header of a document file. IDMLLayerInfo prints each layer's visible, locked and
 * printable flags. Output is captured with IdmlFiles.captured, and carriage returns are stripped
 * so the text compares the same on any platform.
 */
package org.brarimex.filters3.idml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IdmlVersion, InddVersion and IDMLLayerInfo. */
class VersionToolsTest {

    @TempDir
    Path dir;

    /**
     * Leading bytes copied unchanged to the start of each fake document file.
     */
    static final byte[] HEADER = { 0x06, 0x06, (byte) 0xED, (byte) 0xF5, (byte) 0xD8, 0x1D, 0x46, (byte) 0xE5,
            (byte) 0xBD, 0x31, (byte) 0xEF, (byte) 0xE7, (byte) 0xFE, 0x74, (byte) 0xB7, 0x1D };

    /**
     * Lays out a 64-byte file: the 16 header bytes, the 8 bytes DOCUMENT, one byte naming the byte
     * order, a zero int, then major and minor as ints, with the rest left zero. For example
     * indd(n, 1, 7, 5) puts 7 and 5 little-endian at offsets 29 and 33.
     */
    File indd(String name, int endian, int major, int minor) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(64);
        b.put(HEADER).put("DOCUMENT".getBytes()).put((byte) endian).putInt(0);
        // Only major and minor follow the chosen order, big-endian when the byte is 2 and
        // little-endian otherwise; the zero int reads the same either way.
        b.order(endian == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).putInt(major).putInt(minor);
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Test
    void idmlVersionPrintsTheReleaseAndProduct() throws Exception {
        File idml = IdmlFiles.idml(dir, "a.idml", null);
        Object[] r = IdmlFiles.captured(() -> IdmlVersion.main2(new String[] { idml.getPath(), dir.resolve("b.idml").toString() }));
        assertEquals(0, r[0]);
        // An existing file prints three lines to stdout; a missing one is reported on stderr and
        // skipped, and the exit code stays 0.
        assertEquals("File: " + idml.getPath() + "\n      InDesign Version: CC 2017 newer\n      Product: 16.0(36)\n",
                ((String) r[1]).replace("\r", ""));
        assertTrue(((String) r[2]).contains("does not exist, skipping."));
        // -h gives exit code 1.
        assertEquals(1, IdmlFiles.captured(() -> IdmlVersion.main2(new String[] { "-h" }))[0]);
    }

    @Test
    void domVersionsMapToReleases() throws Exception {
        // Each DOM version is patched into the designmap and must give the release text beside it.
        String[][] cases = { { "12.0", "CC 2017" }, { "11.5", "CC 2015.4" }, { "11.2", "CC 2015.2" },
                { "10.2", "CC 2014.2" }, { "9.0", "CC" }, { "8.0", "CS6" }, { "7.5", "CS5.5" }, { "6.0", "CS4" },
                { "5.0", "CS3 or older" } };
        for (String[] c : cases) {
            File idml = IdmlFiles.idml(dir, "v.idml", Map.of("designmap.xml", new String[] { "DOMVersion=\"16.0\"", "DOMVersion=\"" + c[0] + "\"" }));
            IdmlVersion version = new IdmlVersion();
            version.extractVersionDetail(idml.getPath());
            assertEquals(c[1], version.decodeVersionDetail(), c[0]);
        }
        // With the DOMVersion attribute removed, the tool reports an unknown version.
        File idml = IdmlFiles.idml(dir, "v.idml", Map.of("designmap.xml", new String[] { "DOMVersion=\"16.0\"", "" }));
        IdmlVersion version = new IdmlVersion();
        version.extractVersionDetail(idml.getPath());
        assertEquals("unknown - not an IDML file?", version.decodeVersionDetail());
    }

    @Test
    void inddVersionReadsTheHeaderInEitherByteOrder() throws Exception {
        // Byte order 1 is written little-endian and 2 big-endian, so both reading paths are used.
        File cs55 = indd("a.indd", 1, 7, 5);
        File cc = indd("b.indd", 2, 9, 0);
        Object[] r = IdmlFiles.captured(() -> InddVersion.main2(new String[] { cs55.getPath(), cc.getPath() }));
        assertEquals(0, r[0]);
        assertEquals(cs55.getPath() + ": CS5.5\n" + cc.getPath() + ": CC (CS7)\n", ((String) r[1]).replace("\r", ""));

        InddVersion version = new InddVersion();
        // Each major version maps to its own release text whatever the byte order, and a major of
        // 2 gives the text for older files.
        assertEquals("CS4", version.getInddVersion(indd("c.indd", 2, 6, 0).getPath()));
        assertEquals("CC 2014 (CS8)", version.getInddVersion(indd("d.indd", 1, 10, 0).getPath()));
        assertEquals("> CC 2014", version.getInddVersion(indd("e.indd", 1, 11, 0).getPath()));
        assertEquals("Older than CS3?", version.getInddVersion(indd("f.indd", 1, 2, 0).getPath()));
        File other = dir.resolve("g.indd").toFile();
        Files.writeString(other.toPath(), "not an InDesign document at all");
        // A file without the header gives null.
        assertNull(version.getInddVersion(other.getPath()));
        // A package is no document input, so the exit code is 1.
        r = IdmlFiles.captured(() -> InddVersion.main2(new String[] { IdmlFiles.idml(dir, "a.idml", null).getPath() }));
        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).startsWith("No input files found."));
    }

    @Test
    void layerInfoListsEveryLayer() throws Exception {
        // Adds a second layer, Notes, hidden, locked and printable, after the sample's own layer.
        File idml = IdmlFiles.idml(dir, "a.idml", Map.of("designmap.xml", new String[] { "<idPkg:Fonts",
                "<Layer Self=\"ub4\" Name=\"Notes\" Visible=\"false\" Locked=\"true\" Printable=\"true\"/>\n\t<idPkg:Fonts" }));
        Object[] r = IdmlFiles.captured(() -> IDMLLayerInfo.main2(new String[] { idml.getPath() }));
        assertEquals(0, r[0]);
        // One line per layer in designmap order; the sample's Layer 1 is visible, not locked and
        // not printable.
        assertEquals(idml.getPath() + " layer info: \nLayer 1: visible, not locked, not printable;\n"
                + "Notes: hidden, locked, printable;\n", ((String) r[1]).replace("\r", ""));
        r = IdmlFiles.captured(() -> IDMLLayerInfo.main2(new String[] { "-h", idml.getPath() }));
        assertEquals(1, r[0]);
        assertTrue(((String) r[2]).startsWith("Usage: IDMLLayerInfo"));
    }
}
