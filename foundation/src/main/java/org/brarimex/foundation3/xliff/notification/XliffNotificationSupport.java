package org.brarimex.foundation3.xliff.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the listeners of one conversion or merge and sends them each event. */
public class XliffNotificationSupport implements XliffNotification {
  /**
   * Copy-on-write: a listener may register or unregister listeners while an event is sent, and
   * that loop keeps going over the list as it was when sending began.
   */
  private final List<XliffNotificationListener> listeners = new CopyOnWriteArrayList<>();

  /** A null listener is ignored, and a listener is registered once. */
  @Override
  public void registerListener(XliffNotificationListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  @Override
  public void unregisterListener(XliffNotificationListener listener) {
    listeners.remove(listener);
  }

  /**
   * Sends the event to every listener, even after one has asked to cancel.
   *
   * @return true when no listener asked to cancel.
   */
  public boolean notifyListeners(XliffNotificationInfo info) {
    // With no listeners the result stays true.
    boolean result = true;
    for (XliffNotificationListener listener : listeners) {
      // Non-short-circuit &=, so a false result does not skip the listeners after it.
      result &= listener.handleEvent(info);
    }
    return result;
  }
}
