/*
 * Read-only view of one segment and its ordinal, given to the URL provider.
 */
package org.brarimex.filters3.markdown.htmlpreview;

import org.brarimex.foundation3.xliff.model.XliffSegment;

public interface SegmentInfo {

	boolean existsInPreviewFile();

	XliffSegment getSegment();

	int getSegmentOrdinalNumber();
}
