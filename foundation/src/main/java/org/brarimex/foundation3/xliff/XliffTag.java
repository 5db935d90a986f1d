package org.brarimex.foundation3.xliff;

/**
 * The XLIFF 1.2 element names of a TXLF file. A paragraph is a group, each of its segments a
 * trans-unit with a source and a target; placeables are the inline elements.
 */
public enum XliffTag {
  ROOT("xliff"),
  FILE("file"),
  HEADER("header"),
  /**
   * The skeleton element is named "skl".
   */
  SKELETON("skl"),
  INTERNAL_FILE("internal-file"),
  BODY("body"),
  GROUP("group"),
  SEGMENT("trans-unit"),
  SOURCE("source"),
  SEGMENTED_SOURCE("seg-source"),
  TARGET("target"),
  NOTE("note"),
  ALT_TRANS("alt-trans"),
  PHASE_GROUP("phase-group"),
  PHASE("phase"),
  TOOL("tool"),
  BPT("bpt"),
  EPT("ept");

  private final String tag;

  XliffTag(String tag) {
    this.tag = tag;
  }

  /**
   * The local name only; TxlfXml.q places it in the XLIFF 1.2 namespace.
   */
  public String tag() {
    return tag;
  }
}
