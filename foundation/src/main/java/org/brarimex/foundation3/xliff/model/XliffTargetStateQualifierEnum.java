/*
 * Maps each state-qualifier attribute value to a constant and back: getQualifier gives the string
 * written to the target, and fromQualifier finds the constant whose string equals the given one
 * exactly, case included.
 */
package org.brarimex.foundation3.xliff.model;

/** How a target came about (XLIFF 1.2 state-qualifier; "x-" values are TXLF's own). */
public enum XliffTargetStateQualifierEnum {
  EXACT_MATCH("exact-match"),
  FUZZY_MATCH("fuzzy-match"),
  MT_SUGGESTION("mt-suggestion"),
  IN_CONTEXT_MATCH("x-in-context-match"),
  GOLDEN_MATCH("x-golden-match"),
  NO_MATCH("x-no-match"),
  CLIENT_PROVIDED("x-client-provided"),
  ALIGNED("x-aligned");

  private final String qualifier;

  XliffTargetStateQualifierEnum(String qualifier) {
    this.qualifier = qualifier;
  }

  public String getQualifier() {
    return qualifier;
  }

  public static XliffTargetStateQualifierEnum fromQualifier(String qualifier) {
    for (XliffTargetStateQualifierEnum e : values()) {
      if (e.qualifier.equals(qualifier)) {
        return e;
      }
    }
    // An unknown value such as "Exact-Match", or null from a missing attribute, matches no
    // constant and gives null.
    return null;
  }
}
