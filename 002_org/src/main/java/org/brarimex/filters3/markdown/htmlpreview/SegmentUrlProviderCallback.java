/*
 * Supplies a segment's URL; a null or empty result means no link placeholders.
 */
package org.brarimex.filters3.markdown.htmlpreview;

public interface SegmentUrlProviderCallback {

	String provideUrl(SegmentInfo segmentInfo);

}
