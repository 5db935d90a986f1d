/*
 * Covers two XLIFF repairs. Unmerge returns a trans-unit that was moved into another paragraph's
 * group to its own paragraph. PhantomTagConverter.unbreakIsolated joins an isolated opening tag
 * and closing tag that share a rid into a bpt/ept pair. Content is built with the XLIFF content
 * builders; for Unmerge it is also saved, edited as a string and loaded again.
 */
package org.brarimex.foundation3.xliff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.brarimex.foundation3.xliff.splitmerge.Unmerge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplitAndPairTest {
  @TempDir
  Path dir;

  /**
   * Returns the builder rather than its content, so callers can append placeables and text before
   * reading getTranslatableContent.
   */
  private static XliffTranslatableContentBuilder text(String text) {
    XliffTranslatableContentBuilder b = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
    b.addText(text);
    return b;
  }

  /**
   * rid serves as both the id and the reference id, and every tag gets type "bold", which is why
   * the </i> below is written with ctype="bold".
   */
  private static TypedPlaceable tag(PlaceableClosingType closing, String code, String rid) {
    XliffPlaceableContentBuilder b = new XliffPlaceableContentBuilder();
    b.addText(code);
    TypedPlaceable p = new TypedPlaceable(closing, b.getPlaceableContent(), PlaceableTypeHolder.createInstance("bold"), rid);
    p.setReferenceId(rid);
    return p;
  }

  @Test
  void unmergeGivesASegmentMovedIntoAnotherParagraphBack() throws Exception {
    DefaultXliffBuilder builder = new DefaultXliffBuilder(Locale.makeLocale("en-US"), "a.txt", "plaintext");
    builder.addParagraph(text("One.").getTranslatableContent());
    builder.addParagraph(text("Two.").getTranslatableContent());
    File file = dir.resolve("a.txlf").toFile();
    builder.save(file);
    // an editor moved the trans-unit of paragraph 2 into the group of paragraph 1
    String xml = Files.readString(file.toPath());
    // Cuts the last trans-unit, from the one with id 2_1 through its closing tag; 13 is the length
    // of "</trans-unit>".
    String unit2 = xml.substring(xml.indexOf("<trans-unit id=\"2_1\""), xml.lastIndexOf("</trans-unit>") + 13);
    // Reinserts the cut unit where a trans-unit closes a group, which puts it in paragraph 1's
    // group, as the count of two segments below confirms.
    xml = xml.replace(unit2, "").replace("</trans-unit></group>", "</trans-unit>" + unit2 + "</group>");
    Files.writeString(file.toPath(), xml);

    XliffDocument doc = new XliffDocument(file);
    // Before unmerging, paragraph 1 holds both segments.
    assertEquals(2, doc.getParagraphById("1").getSegmentCount());
    Unmerge unmerge = new Unmerge();
    unmerge.unmergeXliffDocument(doc);
    // Both paragraphs are marked updated, each with its own text restored. An id that has no
    // paragraph gives null.
    assertTrue(unmerge.isUpdated("1") && unmerge.isUpdated("2"));
    assertEquals("One.", unmerge.getUpdatedParagraph("1").getTranslatedParagraphContent().getXliffTextContent());
    assertEquals("Two.", unmerge.getUpdatedParagraph("2").getTranslatedParagraphContent().getXliffTextContent());
    assertNull(unmerge.getUpdatedParagraph("3"));
  }

  @Test
  void isolatedOpeningAndClosingWithTheSameRidBecomeAPair() {
    // The empty document only serves as the owner of the paragraph built below.
    XliffDocument doc = new DefaultXliffBuilder(Locale.makeLocale("en-US"), "a.txt", "plaintext").getXliffDocument();
    XliffTranslatableContentBuilder b = text("a");
    b.addIsolatedPlaceable(tag(PlaceableClosingType.OPEN, "<b>", "1"));
    b.addText("b");
    b.addIsolatedPlaceable(tag(PlaceableClosingType.CLOSE, "</b>", "1"));
    // This close with rid 2 has no opening tag to pair with.
    b.addIsolatedPlaceable(tag(PlaceableClosingType.CLOSE, "</i>", "2"));
    XliffParagraph paragraph = new XliffParagraph(b.getTranslatableContent(), doc);

    // The rid-1 tags become bpt and ept, while the unmatched rid-2 close stays an it with
    // pos="close".
    new PhantomTagConverter().unbreakIsolated(paragraph);

    XliffSegment segment = paragraph.getSegmentsIterator().next();
    assertEquals("a<bpt id=\"1\" rid=\"1\" ctype=\"bold\">&lt;b&gt;</bpt>b<ept id=\"1\" rid=\"1\" ctype=\"bold\">&lt;/b&gt;</ept>"
        + "<it id=\"2\" rid=\"2\" pos=\"close\" ctype=\"bold\">&lt;/i&gt;</it>", segment.getSource().getXliffContent());
    // Holder 1 is the <b> tag, after the leading "a", and it is no longer isolated.
    assertFalse(((TypedPlaceable) segment.getSource().getTextHolders().get(1)).isIsolated());
  }
}
