/*
 * Mutable holder describing one XLIFF segment for the HTML preview: the segment itself, its
 * ordinal, the slide it belongs to, and whether it appears in the preview file.
 */
package org.brarimex.filters3.msoffice.powerpoint.htmlpreview.impl;

import org.brarimex.filters3.msoffice.powerpoint.htmlpreview.SegmentInfo;
import org.brarimex.foundation3.xliff.model.XliffSegment;

public class SegmentInfoImpl implements SegmentInfo {
    /**
     * Until the setters are called, the segment is null, both numbers are 0 and
     * existsInPreviewFile is false.
     */
    private XliffSegment _segment;
    private int _segmentOrdinalNumber;
    private boolean _existsInPreviewFile;
    private int _slideNumber;

    @Override
    public boolean existsInPreviewFile() {
        return _existsInPreviewFile;
    }

    @Override
    public XliffSegment getSegment() {
        return _segment;
    }

    @Override
    public int getSegmentOrdinalNumber() {
        return _segmentOrdinalNumber;
    }

    @Override
    public int getSlideNumber() {
        return _slideNumber;
    }

    public void setExistsInPreviewFile(boolean existsInPreviewFile) {
        _existsInPreviewFile = existsInPreviewFile;
    }

    public void setSegment(XliffSegment segment) {
        _segment = segment;
    }

    public void setSegmentOrdinalNumber(int segmentOrdinalNumber) {
        _segmentOrdinalNumber = segmentOrdinalNumber;
    }

    public void setSlideNumber(int slideNumber) {
        _slideNumber = slideNumber;
    }

}
