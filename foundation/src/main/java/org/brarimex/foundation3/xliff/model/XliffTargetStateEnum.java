package org.brarimex.foundation3.xliff.model;

/** The XLIFF 1.2 state of a target; values outside the standard list carry the "x-" prefix. */
public enum XliffTargetStateEnum {
  NEW("new"),
  NEEDS_TRANSLATION("needs-translation"),
  TRANSLATED("translated"),
  /**
   * The only state outside the XLIFF 1.2 list, so it carries the x- prefix that the standard
   * requires for custom values.
   */
  TSRREVIEWED("x-tsr-reviewed"),
  SIGNED_OFF("signed-off"),
  FINAL("final");

  private final String state;

  XliffTargetStateEnum(String state) {
    this.state = state;
  }

  public String getState() {
    return state;
  }
}
