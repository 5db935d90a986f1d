/*
 * Mutable SegmentInfo that the aligner fills through its setters for one segment and hands to the
 * URL provider callback, which reads the getters.
 */
package org.brarimex.filters3.htmlpreview;

import org.brarimex.foundation3.xliff.model.XliffSegment;

public class SegmentInfoImpl implements SegmentInfo {
    private XliffSegment _segment;
    /**
     * Counter value from the aligner; hidden segments don't advance it unless their URLs are
     * exported.
     */
    private int _segmentOrdinalNumber;
    /**
     * The aligner sets this true before each URL request.
     */
    private boolean _existsInPreviewFile;

    public SegmentInfoImpl() {
    }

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

    public void setExistsInPreviewFile(boolean existsInPreviewFile) {
        _existsInPreviewFile = existsInPreviewFile;
    }

    public void setSegment(XliffSegment segment) {
        _segment = segment;
    }

    public void setSegmentOrdinalNumber(int segmentOrdinalNumber) {
        _segmentOrdinalNumber = segmentOrdinalNumber;
    }
}
