package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IParagraph;
import com.aspose.slides.IShape;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;

/**
 * Factory which creates PresentationObjectAligner instances.
 */
public class PresentationObjectAlignerFactory {
    /**
     * Create Aligner instance for PowerPointObject.
     * 
     * @param ppObject PowerPointObject instance.
     * @param sourceLocale Source Locale.
     * @param targetLocale Target Locale.
     * @param config PowerPoint Configuration instance.
     * @return Presentation Aligner instance, or null for unsupported object types.
     */
    public static PresentationObjectAligner createPresentationObjectAligner(PowerPointObject ppObject, Locale sourceLocale, Locale targetLocale,
            Configuration config) {
        // A null object type makes the switch throw NullPointerException.
        switch (ppObject.getPowerPointObjectType()) {
        case PARAGRAPH:
            // The cast assumes a PARAGRAPH object wraps an IParagraph, or a ClassCastException
            // follows; only this aligner receives the locales and configuration.
            return new PortionAligner(((IParagraph) ppObject.getObject()), sourceLocale, targetLocale, config);

        case ALTERNATIVE_TEXT:
            return new ShapeAltTextAligner((IShape) ppObject.getObject());

        // Any other type falls through to null, so callers must check the result.
        default:
            break;
        }

        return null;
    }
}
