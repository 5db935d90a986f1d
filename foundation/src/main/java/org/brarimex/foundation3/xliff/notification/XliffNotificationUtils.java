package org.brarimex.foundation3.xliff.notification;

/**
 * Sends the standard events through a support. Each notify method returns true when the work may
 * go on and false when a listener cancelled it; {@link #interrupt(boolean)} turns a cancel into an
 * exception.
 */
public final class XliffNotificationUtils {

  private XliffNotificationUtils() {
  }

  public static boolean notifyStart(XliffNotificationSupport support) {
    return send(support, new XliffNotificationInfo(XliffNotificationTypeEnum.START_CREATION, now()));
  }

  public static boolean notifyEnd(XliffNotificationSupport support) {
    return send(support, new XliffNotificationInfo(XliffNotificationTypeEnum.END_CREATION, now()));
  }

  public static boolean notifyStartSave(XliffNotificationSupport support) {
    return send(support, new XliffNotificationInfo(XliffNotificationTypeEnum.START_SAVE, now()));
  }

  public static boolean notifyEndSave(XliffNotificationSupport support) {
    return send(support, new XliffNotificationInfo(XliffNotificationTypeEnum.END_SAVE, now()));
  }

  /** Reports current of max done as a percentage; a max of 0 or less counts as 0%. */
  public static boolean notifyPercentage(XliffNotificationSupport support, int current, int max) {
    // Float math: 3 of 8 gives 37.5, where integer division would give 0. current is not clamped,
    // so current above max gives more than 100.
    float percentage = max <= 0 ? 0f : current * 100f / max;
    return send(support, new XliffNotificationInfo(XliffNotificationTypeEnum.PERCENTAGE_CREATION,
        now(), percentage));
  }

  /** Reports how many translatable paragraphs were found so far. */
  public static boolean notifyTransaltable(XliffNotificationSupport support, int count) {
    XliffNotificationInfo info =
        new XliffNotificationInfo(XliffNotificationTypeEnum.TRANSLATABLE_COUNT, now());
    // The constructors take only a percentage, so the count is set afterwards.
    info.setCount(count);
    return send(support, info);
  }

  /**
   * @param interrupt true when a listener cancelled the work.
   * @throws XliffNotificationException when interrupt is true.
   */
  public static void interrupt(boolean interrupt) throws XliffNotificationException {
    // The argument means "cancelled", the opposite of what the notify methods return, so callers
    // pass the negated result, for example interrupt(!notifyStart(support)).
    if (interrupt) {
      throw new XliffNotificationException("Cancelled by a notification listener.");
    }
  }

  private static boolean send(XliffNotificationSupport support, XliffNotificationInfo info) {
    // With no support there is no listener to cancel, so the work goes on.
    return support == null || support.notifyListeners(info);
  }

  private static long now() {
    return System.currentTimeMillis();
  }
}
