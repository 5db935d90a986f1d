package org.brarimex.filters3.msoffice.powerpoint.htmlpreview;

/**
 * The returned URL is used for the given segment in the HTML preview.
 */
public interface PowerPointSegmentUrlProviderCallback {
  /**
   * Provides the URL for the given segment.
   *
   * @param segmentInfo
   *            The segment info.
   * @return The URL for the segment.
   */
  String provideUrl(SegmentInfo segmentInfo);
}
