package org.brarimex.openxml3.presentation;

/**
 * Visits the parts of a presentation in document order (see {@link Presentation#accept}). Every
 * method returns 0 to go on into the part, or 1 to skip what lies inside it.
 */
public class PresentationVisitor {
    /**
     * accept only tests for 0, so any other value skips the inside, just as 1 does.
     */
    public int visitMasterSlideStart(MasterSlide masterSlide) throws Exception {
        return 0;
    }

    public int visitNotesMasterSlideStart(NotesMasterSlide notesMasterSlide) {
        return 0;
    }

    public int visitSlideStart(Slide slide) throws Exception {
        return 0;
    }

    public int visitNotesSlideStart(NotesSlide notesSlide) throws Exception {
        return 0;
    }

    public int visitParagraphStart(Paragraph paragraph) throws Exception {
        return 0;
    }

    /**
     * accept ignores the values returned by this method, visitParagraphEnd and
     * visitPresentaionEnd.
     */
    public int visitPortion(Portion portion) throws Exception {
        return 0;
    }

    public int visitParagraphEnd(Paragraph paragraph) throws Exception {
        return 0;
    }

    public int visitPresentaionEnd(Presentation presentation) throws Exception {
        return 0;
    }
}
