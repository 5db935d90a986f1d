package org.brarimex.foundation3.xliff.notification;

/** One event sent to the listeners: its type, when it happened and, for progress, a percentage. */
public class XliffNotificationInfo {
  private final XliffNotificationTypeEnum type;
  private final long timestamp;
  private final float percentage;
  private int count = -1;

  public XliffNotificationInfo(XliffNotificationTypeEnum type, long timestamp) {
    this(type, timestamp, -1f);
  }

  public XliffNotificationInfo(XliffNotificationTypeEnum type, long timestamp, float percentage) {
    this.type = type;
    this.timestamp = timestamp;
    this.percentage = percentage;
  }

  public XliffNotificationTypeEnum getType() {
    return type;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /** The percentage done, or -1 when the event carries none. */
  public float getPercentage() {
    return percentage;
  }

  /** The number of translatable paragraphs of a TRANSLATABLE_COUNT event, else -1. */
  public int getCount() {
    return count;
  }

  void setCount(int count) {
    this.count = count;
  }

  @Override
  public String toString() {
    return type + "@" + timestamp + (percentage >= 0 ? " " + percentage + "%" : "")
        + (count >= 0 ? " count=" + count : "");
  }
}
