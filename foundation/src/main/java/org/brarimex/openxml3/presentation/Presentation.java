package org.brarimex.openxml3.presentation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFNotes;
import org.apache.poi.xslf.usermodel.XSLFNotesMaster;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFSlideLayout;
import org.apache.poi.xslf.usermodel.XSLFSlideMaster;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

/** An Office Open XML presentation (.pptx and its kinds), read and written through Apache POI. */
public class Presentation {
    /**
     * The loaded slide show. Every wrapper object made during accept reads from and writes to it.
     */
    final XMLSlideShow show;

    public Presentation(File file) {
        try {
            // The whole file is read into memory first, so no file handle stays open after the
            // constructor and save can write to the same path.
            show = new XMLSlideShow(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            // I/O failures come out unchecked, so callers need not declare IOException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the presentation: each slide master with its layouts, the notes master, then each slide
     * followed by its notes page, and last visitPresentaionEnd. Inside a sheet every text paragraph
     * of its shapes (groups and table cells included) is visited with its portions; placeholders of
     * masters, layouts and the notes master only hold prompt texts and are passed over. A start
     * visit that returns 1 skips the inside of that part.
     *
     * @param readOnly true when the visitor only reads; when false it may change the portions of a
     *        paragraph from visitPortion or visitParagraphEnd, so those are handed out from a copy
     *        of the list
     */
    public void accept(PresentationVisitor visitor, boolean readOnly) throws Exception {
        for (XSLFSlideMaster master : show.getSlideMasters()) {
            MasterSlide masterSlide = new MasterSlide(this, master);
            // Layouts get no start call of their own. They are visited only when their master's
            // start call returns 0, so skipping a master also skips its layouts.
            if (visitor.visitMasterSlideStart(masterSlide) == 0) {
                // The false flag passes over placeholder text shapes here, because on masters they
                // only hold prompt texts.
                visitShapes(visitor, masterSlide, master.getShapes(), false, readOnly);
                for (XSLFSlideLayout layout : master.getSlideLayouts()) {
                    visitShapes(visitor, new MasterSlide(this, layout), layout.getShapes(), false, readOnly);
                }
            }
        }
        XSLFNotesMaster notesMaster = show.getNotesMaster();
        // A presentation may have no notes master, and getNotesMaster then gives null.
        if (notesMaster != null) {
            NotesMasterSlide notesMasterSlide = new NotesMasterSlide(this, notesMaster);
            if (visitor.visitNotesMasterSlideStart(notesMasterSlide) == 0) {
                visitShapes(visitor, notesMasterSlide, notesMaster.getShapes(), false, readOnly);
            }
        }
        for (XSLFSlide s : show.getSlides()) {
            Slide slide = new Slide(this, s);
            if (visitor.visitSlideStart(slide) == 0) {
                // On slides and notes pages, placeholders hold the real text, so they are visited.
                visitShapes(visitor, slide, s.getShapes(), true, readOnly);
                XSLFNotes notes = s.getNotes();
                // Slides without a notes page give null here.
                if (notes != null) {
                    NotesSlide notesSlide = new NotesSlide(this, notes);
                    if (visitor.visitNotesSlideStart(notesSlide) == 0) {
                        visitShapes(visitor, notesSlide, notes.getShapes(), true, readOnly);
                    }
                }
            }
        }
        // This is called even when every part was skipped.
        visitor.visitPresentaionEnd(this);
    }

    private void visitShapes(PresentationVisitor visitor, Slide slide, List<? extends XSLFShape> shapes,
            boolean placeholders, boolean readOnly) throws Exception {
        for (XSLFShape shape : shapes) {
            if (shape instanceof XSLFGroupShape) {
                // Groups are entered with the same placeholder flag, so nesting depth does not
                // change what is visited.
                visitShapes(visitor, slide, ((XSLFGroupShape) shape).getShapes(), placeholders, readOnly);
            } else if (shape instanceof XSLFTable) {
                // Table cells are visited whatever the placeholder flag says.
                for (XSLFTableRow row : (XSLFTable) shape) {
                    for (XSLFTableCell cell : row.getCells()) {
                        visitParagraphs(visitor, slide, cell.getTextParagraphs(), readOnly);
                    }
                }
            } else if (shape instanceof XSLFTextShape
                    && (placeholders || !shape.isPlaceholder())) {
                visitParagraphs(visitor, slide, ((XSLFTextShape) shape).getTextParagraphs(), readOnly);
            }
        }
    }

    private void visitParagraphs(PresentationVisitor visitor, Slide slide, List<XSLFTextParagraph> paragraphs,
            boolean readOnly) throws Exception {
        for (XSLFTextParagraph p : paragraphs) {
            Paragraph paragraph = new Paragraph(slide, p);
            if (visitor.visitParagraphStart(paragraph) == 0) {
                List<Portion> portions = paragraph.getPortions();
                // When not read-only, the visitor walks a copy, so it can add or remove portions
                // in the live list without breaking this loop.
                for (Portion portion : readOnly ? portions : new ArrayList<Portion>(portions)) {
                    visitor.visitPortion(portion);
                }
            }
            // This is called even when visitParagraphStart skipped the paragraph.
            visitor.visitParagraphEnd(paragraph);
        }
    }

    public void save(File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            show.write(out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void dispose() {
        try {
            // This closes the underlying slide show.
            show.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
