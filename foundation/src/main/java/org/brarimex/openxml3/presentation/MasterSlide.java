package org.brarimex.openxml3.presentation;

import org.apache.poi.xslf.usermodel.XSLFSheet;

/** A slide master with its layouts. */
public class MasterSlide extends Slide {
    /**
     * Package-private: only code in this package creates masters.
     */
    MasterSlide(Presentation presentation, XSLFSheet sheet) {
        super(presentation, sheet);
    }
}
