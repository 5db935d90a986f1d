package org.brarimex.foundation3.xliff.model;

/** The keys of a segment information (seginfo) map. */
public enum XliffSegInfoEnum {
  /**
   * The lower-case string from getName(), not the constant's name, is the key in a seginfo map.
   */
  USERNAME("username"),
  TIMESTAMP("timestamp"),
  PHASENAME("phasename");

  private final String name;

  XliffSegInfoEnum(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
