package org.brarimex.filters3.idml;

import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * <p>
 * Represents information about the segment.
 * </p>
 */
public interface SegmentInfo
{
    /**
     *
     * @return the segment
     */
    public XliffSegment getSegment();

    /**
     * Whether the segment exists in the preview file.
     *
     * @return true if the segment exists in the preview file, otherwise false
     */
    public boolean existsInPreviewFile();

    /**
     * Returns the ordinal number of this segment.
     *
     * @return segment ordinal number
     */
    public int getSegmentOrdinalNumber();
}
