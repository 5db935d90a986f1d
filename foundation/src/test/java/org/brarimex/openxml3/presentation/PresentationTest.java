/*
 * Builds a small .pptx with Apache POI, opens it as a Presentation and walks it with
 * PresentationVisitor callbacks. The tests gather what the callbacks see to check the visiting
 * order, hidden-slide skipping and that master prompts stay out. They also rebuild a title
 * paragraph, save it and read the saved file back.
 */
package org.brarimex.openxml3.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.apache.poi.sl.usermodel.Placeholder;
import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresentationTest {
    /**
     * JUnit gives each test a fresh directory here, which holds both the generated and the saved
     * file.
     */
    @TempDir
    Path dir;

    /** Two slides: the first with a bold run, a line break and notes; the second hidden. */
    private File twoSlides() throws IOException {
        // The first slide takes the TITLE_ONLY layout of the first master, so placeholder 0 is its
        // title; setText, a new bold run and a line break give the three portions "Plain ", "bold"
        // and "\n".
        File file = dir.resolve("two.pptx").toFile();
        try (XMLSlideShow show = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(file)) {
            XSLFSlide first = show.createSlide(show.getSlideMasters().get(0).getLayout(SlideLayout.TITLE_ONLY));
            XSLFTextShape title = first.getPlaceholder(0);
            title.setText("Plain ");
            XSLFTextRun bold = title.getTextParagraphs().get(0).addNewTextRun();
            bold.setText("bold");
            bold.setBold(true);
            title.getTextParagraphs().get(0).addLineBreak();
            XSLFNotes notes = show.getNotesSlide(first);
            for (XSLFTextShape shape : notes.getPlaceholders()) {
                // Only the body placeholder of the notes slide gets text, so "Notes text" appears
                // once.
                if (shape.getTextType() == Placeholder.BODY) {
                    shape.setText("Notes text");
                }
            }
            XSLFSlide second = show.createSlide();
            second.createTextBox().setText("Hidden text");
            second.setHidden(true);
            show.write(out);
        }
        return file;
    }

    private static List<String> texts(Presentation presentation, final boolean skipHidden) throws Exception {
        final List<String> texts = new ArrayList<String>();
        presentation.accept(new PresentationVisitor() {
            @Override
            public int visitSlideStart(Slide slide) {
                // Returning 1 for a hidden slide, when asked to, makes the walk leave out that
                // slide's text; every other callback returns 0 to keep going.
                return skipHidden && slide.isHidden() ? 1 : 0;
            }

            @Override
            public int visitNotesSlideStart(NotesSlide notesSlide) {
                // The marker records where the notes slide begins, so tests can check order by
                // index.
                texts.add("[notes]");
                return 0;
            }

            @Override
            public int visitPortion(Portion portion) {
                texts.add(portion.getText());
                return 0;
            }
        }, true);
        return texts;
    }

    @Test
    void visitsSlidesThenTheirNotesAndPassesOverMasterPrompts() throws Exception {
        Presentation presentation = new Presentation(twoSlides());
        List<String> texts = texts(presentation, false);
        // The title portions come first, then the notes marker at index 3, and the hidden slide's
        // text last.
        assertEquals("Plain ", texts.get(0));
        assertEquals("bold", texts.get(1));
        assertEquals("\n", texts.get(2));
        assertEquals("[notes]", texts.get(3));
        assertTrue(texts.contains("Notes text"));
        assertEquals("Hidden text", texts.get(texts.size() - 1));
        // With true as the second argument to accept, which texts always passes, no "Click to
        // edit" prompt is visited.
        assertTrue(texts.stream().noneMatch(t -> t.startsWith("Click to edit")));
        List<String> shown = texts(presentation, true);
        assertTrue(!shown.contains("Hidden text") && shown.contains("Notes text"));
    }

    @Test
    void rebuiltParagraphIsSavedWithItsFormatsAndLink() throws Exception {
        File file = twoSlides();
        Presentation presentation = new Presentation(file);
        final List<Paragraph> paragraphs = new ArrayList<Paragraph>();
        presentation.accept(new PresentationVisitor() {
            @Override
            public int visitParagraphStart(Paragraph paragraph) {
                paragraphs.add(paragraph);
                return 0;
            }
        }, false);
        Paragraph title = paragraphs.get(0);
        // With false, the first paragraph visited is the title, and its related paragraph holds
        // the prompt "Click to edit Master title style".
        assertEquals("Click to edit Master title style", title.getRelatedParagraph().getPortions().get(0).getText());
        // Clearing drops the line break as well, so only the two new portions remain.
        title.clearPortions();
        Portion plain = new Portion(title.getSlide(), Portion.PortionType.PORTION);
        plain.setText("Simple ");
        title.addPortion(plain);
        Portion linked = new Portion(title.getSlide(), Portion.PortionType.PORTION);
        linked.setText("gras");
        linked.setBold(true);
        Link link = new Link();
        link.setTarget("http://example.org/");
        link.setTargetMode("External");
        linked.setLink(link);
        title.addPortion(linked);
        title.setAlignment(ParagraphAligmentEnum.RIGHT);
        File saved = dir.resolve("saved.pptx").toFile();
        presentation.save(saved);
        // The presentation is disposed once saved, before the saved file is opened again.
        presentation.dispose();

        Presentation again = new Presentation(saved);
        final List<Portion> portions = new ArrayList<Portion>();
        again.accept(new PresentationVisitor() {
            @Override
            public int visitPortion(Portion portion) {
                portions.add(portion);
                return 0;
            }
        }, true);
        assertEquals("Simple ", portions.get(0).getText());
        // The plain portion has no link, so getLink gives null.
        assertNull(portions.get(0).getLink());
        assertEquals("gras", portions.get(1).getText());
        assertTrue(portions.get(1).isBold());
        assertEquals("http://example.org/", portions.get(1).getLink().getTarget());
        assertEquals("External", portions.get(1).getLink().getTargetMode());
        // The rebuilt title now has two portions, "Simple " and "gras", so the notes marker moves
        // from index 3 to index 2.
        assertEquals("[notes]", texts(again, false).get(2));
    }
}
