package org.brarimex.foundation3.xliff.model;

/** The alttranstype of an alt-trans: what kind of alternative it holds. */
public enum XliffAltTransTypeEnum {
  PREVIOUS_VERSION("previous-version"),
  PREVIOUS_SOURCE_VERSION("x-previous-source-version");

  /**
   * The value written into the alttranstype attribute, not the constant's name.
   */
  private final String type;

  XliffAltTransTypeEnum(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }
}
