/*
 * Mutable holder implementing SegmentInfo: a segment, its ordinal number and whether it appears in
 * the preview file. Values come from the three-argument constructor, or from the no-argument
 * constructor followed by the setters. The interface getters return whatever was stored last.
 * Nothing is validated, so an unset instance reports a null segment, ordinal 0 and false.
 */
package org.brarimex.filters3.idml;

import org.brarimex.foundation3.xliff.model.XliffSegment;

public class SegmentInfoImpl implements SegmentInfo
{
    private XliffSegment segment;
    private int          segmentOrdinalNumber;
    private boolean      existsInPreviewFile;

    public SegmentInfoImpl(XliffSegment segment, int segmentOrdinalNumber, boolean existsInPreviewFile)
    {
        this.segment = segment;
        this.segmentOrdinalNumber = segmentOrdinalNumber;
        this.existsInPreviewFile = existsInPreviewFile;
    }

    public SegmentInfoImpl()
    {
    }

    public void setSegment(XliffSegment segment)
    {
        this.segment = segment;
    }

    public void setSegmentOrdinalNumber(int segmentOrdinalNumber)
    {
        this.segmentOrdinalNumber = segmentOrdinalNumber;
    }

    public void setExistsInPreviewFile(boolean existsInPreviewFile)
    {
        this.existsInPreviewFile = existsInPreviewFile;
    }

    @Override
    public boolean existsInPreviewFile()
    {
        return existsInPreviewFile;
    }

    @Override
    public XliffSegment getSegment()
    {
        return segment;
    }

    @Override
    public int getSegmentOrdinalNumber()
    {
        return segmentOrdinalNumber;
    }
}
