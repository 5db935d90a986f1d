/*
 * Returns a URL for one segment; WordHtmlPreviewer hands the callback to the preview aligner.
 */
package org.brarimex.filters3.msoffice.htmlpreview;

import org.brarimex.filters3.msoffice.word.SegmentInfo;

public interface SegmentUrlProviderCallback {
	String provideUrl(SegmentInfo segment);
}
