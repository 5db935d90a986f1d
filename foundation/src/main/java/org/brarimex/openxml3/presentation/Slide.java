package org.brarimex.openxml3.presentation;

import org.apache.poi.xslf.usermodel.XSLFSheet;
import org.apache.poi.xslf.usermodel.XSLFSlide;

/** A slide; also the base of the master, notes and notes master sheets. */
public class Slide {
    final Presentation presentation;
    final XSLFSheet sheet;

    /**
     * Only this package creates sheet wrappers.
     */
    Slide(Presentation presentation, XSLFSheet sheet) {
        this.presentation = presentation;
        this.sheet = sheet;
    }

    public boolean isHidden() {
        // Only real slides can be hidden. Masters, layouts and notes sheets always answer false.
        return sheet instanceof XSLFSlide && ((XSLFSlide) sheet).isHidden();
    }
}
