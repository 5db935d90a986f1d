package org.brarimex.foundation3.xliff.notification;

/** What a notification reports: a phase of creating or saving a TXLF document. */
public enum XliffNotificationTypeEnum {
  START_CREATION,
  PERCENTAGE_CREATION,
  /**
   * Carries a count instead of a percentage; see notifyTransaltable.
   */
  TRANSLATABLE_COUNT,
  END_CREATION,
  START_SAVE,
  PERCENTAGE_SAVE,
  END_SAVE
}
