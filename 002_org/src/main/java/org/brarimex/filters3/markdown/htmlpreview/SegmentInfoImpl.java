/*
 * Mutable holder behind SegmentInfo. The aligner sets the segment, ordinal and preview flag
 * through the setters, then passes it to the URL provider, which sees only the read-only
 * interface.
 */
package org.brarimex.filters3.markdown.htmlpreview;

import org.brarimex.foundation3.xliff.model.XliffSegment;

public class SegmentInfoImpl implements SegmentInfo {

	private XliffSegment _segment;

	private int _segmentOrdinalNumber;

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
