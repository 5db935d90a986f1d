/*
 * Holds an int unchanged; values outside 0-100 and -1 are kept as given.
 */
package org.brarimex.foundation3.xliff.model;

/** A match score, 0-100; -1 means none. */
public class XliffScore {
  private final int value;

  public XliffScore(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
