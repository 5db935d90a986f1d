package org.brarimex.filters3.msoffice.powerpoint;

import org.brarimex.foundation3.placeables.TranslatableContentBuilder;

/**
 * The {@code PresentationObjectWriter} interface is responsible for writing each one of PowerPoint objects into some, map,
 * list, XML object and etc.
 */
public interface PresentationObjectWriter {
    /**
     * This returns the content collected by write calls.
     */
    TranslatableContentBuilder.TranslatableContent getTranslatableContent();

    /**
     * Completes PowerPoint object writing and performs post-writing procedures.
     *
     */
    void reset();

    /**
     * Creates object representation.
     *
     * @param powerPointObject an instance of {@link PowerPointObject}
     */
    void write(PowerPointObject powerPointObject);
}
