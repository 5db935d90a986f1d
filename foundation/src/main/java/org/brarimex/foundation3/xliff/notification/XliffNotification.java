package org.brarimex.foundation3.xliff.notification;

/** Something that sends notifications to registered listeners. */
public interface XliffNotification {
  /**
   * XliffNotificationSupport ignores a null or already registered listener.
   */
  void registerListener(XliffNotificationListener listener);

  void unregisterListener(XliffNotificationListener listener);
}
