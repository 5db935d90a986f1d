package org.brarimex.filters3.extractor.javaprop;

import org.brarimex.filters3.common.DatatypeNames;

/**
 * Java properties whose values are plain text ("javaprop-text"), merged the way
 * java.util.Properties.store writes them.
 */
public class TextExtractor extends Extractor {

    /**
     * Only the datatype is overridden; tag matching and decoding are those of Extractor.
     */
    @Override
    protected String getDatatype() {
        return DatatypeNames.FORMAT_JAVAPROP_TEXT;
    }
}
