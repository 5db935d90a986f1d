package org.brarimex.foundation3.xliff.model;

/** The kind of a segment note, stored in the note's priority (1 important, 2 question, 3 other). */
public enum XliffSegmentNoteType {
  IMPORTANT(1, "important"),
  QUESTION(2, "question"),
  TRANSLATION(3, "translation");

  private final int priority;
  private final String name;

  XliffSegmentNoteType(int priority, String name) {
    this.priority = priority;
    this.name = name;
  }

  /** The type's name as shown to people. */
  public String segmentNoteType() {
    return name;
  }

  public int getPriority() {
    return priority;
  }

  /** The type for a note priority; unknown or missing priorities are TRANSLATION. */
  public static XliffSegmentNoteType fromPriority(String priority) {
    for (XliffSegmentNoteType e : values()) {
      // Compares the exact decimal text, so "01" or " 1" is not priority 1 and falls through to
      // TRANSLATION.
      if (String.valueOf(e.priority).equals(priority)) {
        return e;
      }
    }
    return TRANSLATION;
  }
}
