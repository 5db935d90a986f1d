/*
 * Wraps a POI notes master sheet as a Slide of the given presentation.
 */
package org.brarimex.openxml3.presentation;

import org.apache.poi.xslf.usermodel.XSLFSheet;

/** The notes master. */
public class NotesMasterSlide extends Slide {
    NotesMasterSlide(Presentation presentation, XSLFSheet sheet) {
        super(presentation, sheet);
    }
}
