package org.brarimex.filters3.htmlpreview;

/**
 * Segment url provider callback.
 */
public interface SegmentUrlProviderCallback {
    /**
     * Returns url of segment. This url will be inserted into preview file. Returning null/empty string means do not insert url for this segment.
     *
     * @param segmentInfo
     */
    String provideUrl(SegmentInfo segmentInfo);
}
