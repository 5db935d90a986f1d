package org.brarimex.filters3.htmlpreview;

import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * Provides segment information.
 *
 */
public interface SegmentInfo {

    /**
     * True if the segment url is inserted into the current preview file.
     */
    boolean existsInPreviewFile();

    /**
     * Returns parsed xliff segment
     */
    XliffSegment getSegment();

    /**
     * Returns segment ordinal number in xliff file.
     */
    int getSegmentOrdinalNumber();
}
