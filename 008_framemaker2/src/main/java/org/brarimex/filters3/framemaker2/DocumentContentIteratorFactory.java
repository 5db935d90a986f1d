/*
 * Chooses the MIF content traversal for either alignment or writing. When FiltersVersionUtils
 * reports an under-six filters version, the DocumentContentUnderSixIterator subclass is returned;
 * otherwise the base DocumentContentIterator is. The decision depends on static state set earlier,
 * for example by DocumentAligner.
 */
package org.brarimex.filters3.framemaker2;

import org.brarimex.filters3.framemaker2.configuration.MifConfiguration;

public class DocumentContentIteratorFactory {

    public static DocumentContentIterator getDocumentContentIterator(Document document, DocumentAlignerCallback callback, MifConfiguration config) {
        if(FiltersVersionUtils.isVersionUnderSixFileAligning()) {
            return new DocumentContentUnderSixIterator(document, callback, config);
        }
        return new DocumentContentIterator(document, callback, config);
    }

    public static DocumentContentIterator getDocumentContentIterator(Document document, DocumentWriterCallback callback, MifConfiguration config) {
        if(FiltersVersionUtils.isVersionUnderSixFileAligning()) {
            return new DocumentContentUnderSixIterator(document, callback, config);
        }
        return new DocumentContentIterator(document, callback, config);
    }

}
