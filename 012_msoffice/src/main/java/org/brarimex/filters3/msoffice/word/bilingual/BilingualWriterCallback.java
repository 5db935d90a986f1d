/*
 * Extends the Word writer callback with one method that receives a collection of bilingual
 * segments.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import org.brarimex.filters3.msoffice.word.WordWriterCallback;

public interface BilingualWriterCallback extends WordWriterCallback {

    void handleSegments(BilingualSegmentsTranslatableObjects segments) throws Exception;
}
