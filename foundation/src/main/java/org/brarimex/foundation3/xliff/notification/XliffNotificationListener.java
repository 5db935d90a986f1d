package org.brarimex.foundation3.xliff.notification;

/** Receives the events of a conversion or merge. */
public interface XliffNotificationListener {
  /**
   * @return true to let the work go on, false to cancel it.
   */
  boolean handleEvent(XliffNotificationInfo info);
}
