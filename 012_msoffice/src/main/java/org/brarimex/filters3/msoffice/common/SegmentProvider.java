/*
 * Getters only: segments and their ids by index, segment counts overall and per document number,
 * document names and count, and the source and target locales.
 */
package org.brarimex.filters3.msoffice.common;

import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffSegment;

public interface SegmentProvider {
    public String getDocumentName(int documentNumber);

    public int getDocumentsCount();

    public XliffSegment getSegment(int index);

    public String getSegmentId(int index);

    public int getSegmentCount();

    public int getSegmentsCount(int documentNumber);

    public Locale getSourceLocale();

    public Locale getTargetLocale();
}
