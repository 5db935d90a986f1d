package org.brarimex.filters3.msoffice.powerpoint.htmlpreview;

import org.brarimex.foundation3.xliff.model.XliffSegment;

/**
 * Describes where a segment sits in the preview, so the URL callback can tell segments that appear
 * in the preview file from those that do not.
 */
public interface SegmentInfo {
  /**
   * Indicates if the current segment exists in the HTML preview file.
   *
   * @return {@code true} if the segment exists in the HTML preview file.
   */
  boolean existsInPreviewFile();

  /**
   * Gets the segment.
   *
   * @return The segment.
   */
  XliffSegment getSegment();

  /**
   * Gets the ordinal number of the segment.
   *
   * @return The ordinal number of the segment.
   */
  int getSegmentOrdinalNumber();

  /**
   * Gets slide number to which the segment belongs.
   *
   * @return The slide number to which the segment belongs.
   */
  int getSlideNumber();
}
