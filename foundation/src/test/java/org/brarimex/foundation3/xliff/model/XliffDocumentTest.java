/*
 * Checks XliffDocument load and save, the hand-off of paragraphs to an aligner, rejection of
 * non-XLIFF input, when hidden segments are used, and phase numbering. convert builds a
 * two-paragraph en-US to de-DE document with a bold tag pair, a line break, surrounding whitespace
 * and a skeleton, and saves it under the temporary directory. Tests then reload that file or edit
 * it as text. SkeletonAligner fills the skeleton's paragraph markers with translated text, so the
 * aligner path can be checked against a plain string.
 */
package org.brarimex.foundation3.xliff.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.BreakPlaceable;
import org.brarimex.foundation3.placeables.BreakPlaceableType;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.PlaceableTypeHolder;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.PhaseHelper;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableContentBuilder;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XliffDocumentTest {
  private static final String SKELETON = "1\r\n\uFFFC{1}\uFFFC\r\n\r\n2\r\n\uFFFC{2}\uFFFC\r\n";

  @TempDir
  Path dir;

  /**
   * The reference id is always "1", whatever id is passed, so the OPEN with id 1 and the CLOSE
   * with id 2 share rid 1 and read back as one pair.
   */
  private static TypedPlaceable tag(PlaceableClosingType closing, String code, String type, String id) {
    XliffPlaceableContentBuilder b = new XliffPlaceableContentBuilder();
    b.addText(code);
    TypedPlaceable p = new TypedPlaceable(closing, b.getPlaceableContent(),
        PlaceableTypeHolder.createInstance(type), id);
    p.setReferenceId("1");
    return p;
  }

  /** Two paragraphs: one with a bold pair, one with a line break and whitespace around it. */
  private File convert() {
    DefaultXliffBuilder builder = new DefaultXliffBuilder(Locale.makeLocale("en-US"), "a.srt", "srt");
    builder.setTargetLocale(Locale.makeLocale("de-DE"));
    // This user attribute must survive a reload.
    builder.addUserAttribute("target-bom", "true");
    XliffTranslatableContentBuilder c = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
    c.addText("Hello ");
    c.addPlaceable(tag(PlaceableClosingType.OPEN, "<b>", "bold", "1"));
    // The ampersand, the CRLF and <small> must come back unchanged after XML escaping.
    c.addText("big &\r\n<small> world");
    c.addPlaceable(tag(PlaceableClosingType.CLOSE, "</b>", "bold", "2"));
    builder.addParagraph(c.getTranslatableContent());
    c = new XliffTranslatableContentBuilder(TranslatableContentType.SEGMENT);
    // The two leading spaces here and the trailing newline below are split off from the segment
    // text.
    c.addText("  first line");
    c.addPlaceable(BreakPlaceableType.LINE_BREAK.createPlaceable(PlaceableClosingType.STANDALONE, "1"));
    c.addText("second line\n");
    builder.addParagraph(c.getTranslatableContent());
    builder.addSkeleton(SKELETON);
    File file = dir.resolve("a.srt.txlf").toFile();
    builder.save(file);
    return file;
  }

  /**
   * Renders text holders as T[text] and placeables as P[text|closing|type|rid] for one-string
   * comparison.
   */
  private static String describe(List<TextHolder> holders) {
    StringBuilder sb = new StringBuilder();
    for (TextHolder h : holders) {
      sb.append(h instanceof TypedPlaceable ? "P[" : "T[").append(h.getText());
      if (h instanceof TypedPlaceable) {
        TypedPlaceable p = (TypedPlaceable) h;
        sb.append('|').append(p.getClosingType()).append('|').append(p.getType().getType())
            .append('|').append(p.getReferenceId());
      }
      sb.append(']');
    }
    return sb.toString();
  }

  @Test
  void savedDocumentLoadsBackEqual() throws Exception {
    File file = convert();
    XliffDocument doc = new XliffDocument(file);
    File copy = dir.resolve("copy.txlf").toFile();
    doc.save(copy);
    XliffDocument loaded = new XliffDocument(copy);

    assertEquals(List.of("1", "2"), ids(loaded));
    // The stored datatype gains an x- prefix: "srt" reads back as "x-srt".
    assertEquals("x-srt", loaded.getDatatype());
    assertEquals("de-DE", loaded.getTargetLocale().getCode());
    assertEquals("true", loaded.getUserAttributes().get("target-bom"));
    assertEquals(SKELETON, XliffUtils.getSkeleton(loaded));
    // Saving an unchanged document reproduces the file text exactly.
    assertEquals(Files.readString(file.toPath()), Files.readString(copy.toPath()));

    List<TextHolder> first = XliffUtils.getContentAsList(
        loaded.getParagraphById("1").getTranslatedParagraphContent());
    // Both tags read back with rid 1, although the close was built with id 2.
    assertEquals("T[Hello ]P[<b>|OPEN|bold|1]T[big &\r\n<small> world]P[</b>|CLOSE|bold|1]", describe(first));
    XliffParagraph second = loaded.getParagraphById("2");
    // Holders 0 and 1 are "  " and "first line", as the next check shows, so index 2 is the line
    // break.
    assertInstanceOf(BreakPlaceable.class, second.getTranslatedParagraphContent().getTextHolders().get(2));
    assertEquals("  first line", textOf(second.getTranslatedParagraphContent().getTextHolders().subList(0, 2)));
    // the whitespace around the text is kept apart from the segment, and comes back with it
    XliffSegment segment = second.getSegmentsIterator().next();
    assertEquals("first line", segment.getSource().getTextHolders().get(0).getText());
    assertEquals("\n", segment.getAfterWhitespace().getTextHolders().get(0).getText());
    // No target was written, so none is read back.
    assertNull(segment.getTarget());
  }

  @Test
  void targetTranslatedInTheFileIsWhatTheAlignerGets() throws Exception {
    File file = convert();
    String xml = Files.readString(file.toPath(), StandardCharsets.UTF_8);
    // The target goes right after the first </source>, that is, in paragraph 1's unit. Its ept
    // with rid 1 pairs with the bpt.
    int end = xml.indexOf("</source>") + "</source>".length();
    xml = xml.substring(0, end) + "<target state=\"translated\">Hallo <bpt id=\"1\" rid=\"1\" ctype=\"bold\">"
        + "&lt;b&gt;</bpt>grosse Welt<ept id=\"2\" rid=\"1\">&lt;/b&gt;</ept></target>" + xml.substring(end);
    Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);

    XliffDocument doc = new XliffDocument(file);
    NotificationBlockingQueue<XliffParagraph> queue = new NotificationBlockingQueue<>();
    doc.getParagraphIterator().forEachRemaining(queue::add);
    // The producer is marked done after the last paragraph; the aligner's loop stops at the first
    // null from get.
    queue.producerDone();
    SkeletonAligner aligner = new SkeletonAligner();
    aligner.initializeAligner(new XliffAlignerInitializeInfo(doc, null, null, true), queue);
    aligner.align();

    // translated paragraph: its target; untranslated one: its source with the kept whitespace
    assertEquals("1\r\nHallo <b>grosse Welt</b>\r\n\r\n2\r\n  first linesecond line\n\r\n", aligner.result);
  }

  /** Puts each paragraph's translated text where the skeleton names it. */
  private static class SkeletonAligner implements XliffAligner {
    private NotificationBlockingQueue<XliffParagraph> queue;
    private String result;

    @Override
    public boolean initializeWithSkeleton() {
      return true;
    }

    @Override
    public void initializeAligner(XliffAlignerInitializeInfo info,
        NotificationBlockingQueue<XliffParagraph> paragraphs) {
      // Starts from the skeleton text and replaces one marker per paragraph.
      result = info.getSkeleton();
      queue = paragraphs;
    }

    @Override
    public void align() {
      for (XliffParagraph p; (p = queue.get()) != null;) {
        // Puts the translated paragraph content in place of its marker.
        result = result.replace(XliffConstants.SKELETON_PID_START + p.getId() + XliffConstants.SKELETON_PID_END,
            p.getTranslatedParagraphContent().getXliffTextContent());
      }
      // Tells the queue that consumption has finished, once the loop has drained it.
      queue.consumerDone();
    }

    @Override
    public void writeAlignedDocument(File targetFile) {
    }
  }

  @Test
  void fileThatIsNotXliffIsRejected() throws Exception {
    File html = dir.resolve("page.html").toFile();
    Files.writeString(html.toPath(), "<html><body>hi</body></html>");
    XliffNotificationException ex = assertThrows(XliffNotificationException.class, () -> new XliffDocument(html));
    // The message says the file is not XLIFF 1.2.
    assertTrue(ex.getMessage().contains("not an XLIFF 1.2 document"));

    File broken = dir.resolve("broken.txlf").toFile();
    // Truncated XML in the right namespace is also reported as XliffNotificationException.
    Files.writeString(broken.toPath(), "<xliff xmlns=\"" + XliffConstants.NS_XLIFF12 + "\"><file>");
    assertThrows(XliffNotificationException.class, () -> new XliffDocument(broken));
  }

  @Test
  void txlfWithoutSkeletonCanBeMergedButPlainXliffCannot() throws Exception {
    File txlf = dir.resolve("a.xlf.txlf").toFile();
    new DefaultXliffBuilder(Locale.US, "a.xlf", "xliff").save(txlf);
    // A .txlf saved by the builder, even with no skeleton, uses hidden segments. A document built
    // only in memory and a plain XLIFF file do not.
    assertTrue(new XliffDocument(txlf).useHiddenSegments());
    assertFalse(new XliffDocument(Locale.US, "a.xlf", "xliff").useHiddenSegments());

    File plain = dir.resolve("b.xlf").toFile();
    Files.writeString(plain.toPath(), "<xliff version=\"1.2\" xmlns=\"" + XliffConstants.NS_XLIFF12
        + "\"><file original=\"b\" datatype=\"plaintext\" source-language=\"en-US\"><body/></file></xliff>");
    assertFalse(new XliffDocument(plain).useHiddenSegments());
  }

  @Test
  void registeredPhaseIsNumberedAfterTheHeadersPhases() {
    XliffDocument doc = new XliffDocument(Locale.US, "a.txml", "x-txml");
    // With pd-2 already in the header, the registered phase is named pd-3.
    doc.getHeader().addPhase("pd-2", "pd", null, null, null, null, null, null, null);
    PhaseHelper.registerPhase(doc, "pd", null);
    assertTrue(doc.getHeader().hasPhase("pd-3"));
    assertTrue(doc.getHeader().getPhasesAsXml().contains("phase-name=\"pd-3\" process-name=\"pd\""));
  }

  /**
   * Paragraph ids in iterator order.
   */
  private static List<String> ids(XliffDocument doc) {
    List<String> result = new ArrayList<>();
    doc.getParagraphIterator().forEachRemaining(p -> result.add(p.getId()));
    return result;
  }

  private static String textOf(List<TextHolder> holders) {
    StringBuilder sb = new StringBuilder();
    holders.forEach(h -> sb.append(h.getText()));
    return sb.toString();
  }
}
