package org.brarimex.filters3.msoffice.powerpoint.properties;

import com.aspose.slides.IPresentation;

import java.util.List;

/**
 * Reads translatable document properties from a presentation, split into a built-in list and a
 * custom list.
 */
public interface DocumentPropertiesProvider {
    List<DocumentProperty> provideBuiltInProperties(IPresentation presentation);

    List<DocumentProperty> provideCustomProperties(IPresentation presentation);
}
