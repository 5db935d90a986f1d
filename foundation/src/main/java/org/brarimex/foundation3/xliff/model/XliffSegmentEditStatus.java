/*
 * Maps each edit status to the text stored in the segment attribute.
 */
package org.brarimex.foundation3.xliff.model;

/** How the target of a segment was last changed. */
public enum XliffSegmentEditStatus {
  LEVERAGED("leveraged"),
  AUTO_PROPAGATED("auto-propagated"),
  MODIFIED("modified");

  private final String status;

  XliffSegmentEditStatus(String status) {
    this.status = status;
  }

  public String getStatus() {
    return status;
  }

  /**
   * Needs an exact, case-sensitive match, so "Modified", unknown text or null returns null without
   * throwing.
   */
  public static XliffSegmentEditStatus fromStatus(String status) {
    for (XliffSegmentEditStatus e : values()) {
      if (e.status.equals(status)) {
        return e;
      }
    }
    return null;
  }
}
