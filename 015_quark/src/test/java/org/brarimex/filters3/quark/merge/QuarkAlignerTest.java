/*
 * Tests merging a translated TXLF back into an XPress Tags file. merge converts the one-paragraph
 * TAG, swaps its converted trans-unit for the given XML, reopens the TXLF and lets QuarkAligner
 * write a-de.tag, which it returns as text. The cases cover filling the skeleton in order, joining
 * a split paragraph, keeping the source when no target is given, a target without all of its tags,
 * and a document without a skeleton.
 */
package org.brarimex.filters3.quark.merge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.filters3.quark.QuarkFiles;
import org.brarimex.filters3.quark.filter.QuarkFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuarkAlignerTest {

    /**
     * The two <B> tags inside the paragraph become the placeables PH1 and PH2, so UNIT holds three
     * text runs.
     */
    private static final String TAG = "<v6.50><e8>\n@Normal:One. <B>Two<B> three.\n";
    private static final String PH1 = "<ph id=\"1\" ctype=\"x-quark-tag\">&lt;B&gt;</ph>";
    private static final String PH2 = "<ph id=\"2\" ctype=\"x-quark-tag\">&lt;B&gt;</ph>";
    private static final String UNIT = "<trans-unit id=\"1_1\"><source>One. " + PH1 + "Two" + PH2 + " three.</source>";

    @TempDir
    Path dir;

    /** Converts TAG, puts units in place of the converted trans-unit and merges. */
    private String merge(String units) throws Exception {
        File tag = QuarkFiles.write(dir, "a.tag", TAG);
        File txlf = dir.resolve("a.tag.txlf").toFile();
        new QuarkFilter().write(tag.getPath(), txlf, Locale.US, null, 0).dispose();
        String xml = QuarkFiles.read(txlf);
        // Without this check, a differently shaped unit would make the replace below do nothing,
        // and the merge would silently test the untranslated file.
        assertTrue(xml.contains(UNIT + "</trans-unit>"), xml);
        // The whole converted trans-unit, closing tag included, is replaced, so each caller passes
        // complete trans-units.
        Files.write(txlf.toPath(), xml.replace(UNIT + "</trans-unit>", units).getBytes(StandardCharsets.UTF_8));
        File target = dir.resolve("a-de.tag").toFile();
        XliffDocument doc = new XliffDocument(txlf);
        new QuarkAligner().align(doc, target);
        doc.dispose();
        return QuarkFiles.read(target);
    }

    @Test
    void theTextBetweenTagsFillsTheSkeletonInOrder() throws Exception {
        // The target's XML escapes are undone once: "&amp;lt;" comes out as "&lt;" and "&amp;" as
        // a bare "&", with no further escaping for the tag file.
        assertEquals("<v6.50><e8>\n@Normal:Eins. <B>Zwei<B> &lt; drei & vier.\n",
                merge(UNIT + "<target>Eins. " + PH1 + "Zwei" + PH2 + " &amp;lt; drei &amp; vier.</target></trans-unit>"));
    }

    @Test
    void theUnitsOfASplitParagraphAreJoined() throws Exception {
        // The paragraph is split at PH1 into units 1_1 and 1_2; their targets are concatenated
        // into a single paragraph line.
        assertEquals("<v6.50><e8>\n@Normal:Eins. <B>Zwei<B> drei.\n",
                merge("<trans-unit id=\"1_1\"><source>One. </source><target>Eins. </target></trans-unit>"
                        + "<trans-unit id=\"1_2\"><source>" + PH1 + "Two" + PH2 + " three.</source><target>"
                        + PH1 + "Zwei" + PH2 + " drei.</target></trans-unit>"));
    }

    @Test
    void anEmptyOrMissingTargetKeepsTheSource() throws Exception {
        // With no target element, an empty one, or one with only a state attribute, the output
        // equals TAG exactly.
        assertEquals(TAG, merge(UNIT + "</trans-unit>"));
        assertEquals(TAG, merge(UNIT + "<target/></trans-unit>"));
        assertEquals(TAG, merge(UNIT + "<target state=\"new\"/></trans-unit>"));
    }

    @Test
    void aTargetWithoutTagsFillsTheFirstPlaceAndALineBreakBecomesU2028() throws Exception {
        // A target without placeables puts all its text into the first slot, and the two <B> tags
        // follow with nothing between them.
        assertEquals("<v6.50><e8>\n@Normal:Eins zwei drei.<B><B>\n",
                merge(UNIT + "<target>Eins zwei drei.</target></trans-unit>"));
        // A ph of ctype lb is written as U+2028 whatever its content, here "x"; PH1 and PH2 still
        // place the <B> tags around "drei".
        assertEquals("<v6.50><e8>\n@Normal:Eins\u2028zwei<B>drei<B>.\n",
                merge(UNIT + "<target>Eins<ph ctype=\"lb\" id=\"9\">x</ph>zwei" + PH1 + "drei" + PH2 + ".</target></trans-unit>"));
    }

    @Test
    void aTargetMissingSomeOfItsTagsIsRefused() throws Exception {
        // Only PH1 of the two placeables is present, so the merge is refused, the message naming
        // segment 0.
        RuntimeException ex = assertThrows(RuntimeException.class,
                () -> merge(UNIT + "<target>Eins " + PH1 + "zwei drei.</target></trans-unit>"));
        assertTrue(ex.getMessage().contains("Place holder corrupted for segment 0"), ex.getMessage());
    }

    @Test
    void aDocumentWithoutSkeletonIsRefusedAndACancelWritesNothing() throws Exception {
        File txlf = dir.resolve("b.txlf").toFile();
        // A document saved straight from the builder, with no units and no skeleton.
        new DefaultXliffBuilder(Locale.US, "b.tag", "quark").save(txlf);
        File target = dir.resolve("b-de.tag").toFile();
        XliffDocument doc = new XliffDocument(txlf);
        RuntimeException ex = assertThrows(RuntimeException.class, () -> new QuarkAligner().align(doc, target));
        assertTrue(ex.getMessage().contains("cannot merge without skeleton"), ex.getMessage());

        QuarkAligner cancelled = new QuarkAligner();
        cancelled.setListener(info -> false);
        // The same document that made the plain aligner throw: with a listener that answers false,
        // align returns quietly and creates no target file.
        cancelled.align(doc, target);
        assertFalse(target.exists());
        doc.dispose();
    }
}
