/*
 * Mutable SegmentInfo backed by three fields that callers fill through setters; each getter
 * returns whatever was last set, with defaults of null, 0 and false before any setter runs.
 */
package org.brarimex.filters3.msoffice.word;

import org.brarimex.foundation3.xliff.model.XliffSegment;

public class SegmentInfoImpl implements SegmentInfo {
    private XliffSegment _segment;
    private int _segmentOrdinalNumber;

    /**
     * Reported by existsInPreviewFile; stays false until setExistsInPreviewFile is called.
     */
    private boolean _existsInPreviewFile;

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
