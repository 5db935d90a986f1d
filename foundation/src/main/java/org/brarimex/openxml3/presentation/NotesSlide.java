package org.brarimex.openxml3.presentation;

import org.apache.poi.xslf.usermodel.XSLFSheet;

/** The notes page of a slide. */
public class NotesSlide extends Slide {
    /**
     * Package-private: only code in this package creates notes pages.
     */
    NotesSlide(Presentation presentation, XSLFSheet sheet) {
        super(presentation, sheet);
    }
}
