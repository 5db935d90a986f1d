package org.brarimex.foundation3.xliff.notification;

/** One event sent to the listeners: its type, when it happened and, for progress, a percentage. */
public class XliffNotificationInfo {
  private final XliffNotificationTypeEnum type;
  private final long timestamp;
  private final float percentage;
  /**
   * -1 means no count; toString leaves out a negative count or percentage.
   */
  private int count = -1;

  public XliffNotificationInfo(XliffNotificationTypeEnum type, long timestamp) {
    // A percentage of -1 marks an event that carries none.
    this(type, timestamp, -1f);
  }

  public XliffNotificationInfo(XliffNotificationTypeEnum type, long timestamp, float percentage) {
    this.type = type;
    this.timestamp = timestamp;
    this.percentage = percentage;
  }

  /**
   * Set after construction, for TRANSLATABLE_COUNT events; package-private.
   */
  void setCount(int count) {
    this.count = count;
  }

  @Override
  public String toString() {
    return type + "@" + timestamp + (percentage >= 0 ? " " + percentage + "%" : "")
        + (count >= 0 ? " count=" + count : "");
  }
}
