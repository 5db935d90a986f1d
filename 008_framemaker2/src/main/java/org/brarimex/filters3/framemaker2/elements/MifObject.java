/*
 * Common contract for parsed MIF elements: a type tag, a serialized form that defaults to the
 * class name, and an extractability check.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.brarimex.filters3.extraction.ExtractionSupport;

public interface MifObject {

    MifObjectType getObjectType();

    default String getStringRepresentation() {
        return getClass().getName();
    }

    boolean isExtractable(ExtractionSupport extractionSupport);
}
