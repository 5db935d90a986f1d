/*
 * Read-only view of one segment: its XLIFF segment, its ordinal number, and whether it exists in
 * the preview file.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation3.xliff.model.XliffSegment;

public interface SegmentInfo {

    public boolean existsInPreviewFile();

    public XliffSegment getSegment();

    public int getSegmentOrdinalNumber();
}
