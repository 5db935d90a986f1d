package org.brarimex.filters3.idml;

/**
 * Lets callers supply the link URL to use for each segment.
 */
public interface SegmentUrlCallback
{
    /**
     * Provides a URL for the segment.
     *
     * @param segmentInfo
     *            information about the segment for which an URL should be
     *            provided.
     *
     * @return generated link
     */
    public String provideUrl(SegmentInfo segmentInfo);
}
