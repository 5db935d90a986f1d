package org.brarimex.foundation3.xliff;

/**
 * Attribute names used in a TXLF file. Names without a prefix are XLIFF 1.2 attributes; the others
 * live in the TXLF extension namespace (see {@link XliffConstants#NS_TXLF}).
 */
public enum XliffAttribute {
  ID_ATTRIBUTE("id"),
  SUBID("subid"),
  SOURCE_LOCALE("source-language"),
  TARGET_LOCALE("target-language"),
  ORIGINAL("original"),
  DATATYPE("datatype"),
  TRANSLATE("translate"),
  RESOURCE_NAME("resname"),
  REFERENCE_ID("rid"),
  POS("pos"),
  CTYPE("ctype"),
  STATE("state"),
  STATE_QUALIFIER("state-qualifier"),
  /**
   * The name written to the file is "maxwidth", not the constant's name.
   */
  MAXLEN("maxwidth"),
  EXTYPE("extype"),
  FORM("form"),
  /** TXLF extension attributes. */
  FILTER_CONFIGURATION("filter-configuration"),
  FILTERS_VERSION("filters-version"),
  TARGET_ENCODING("target-encoding"),
  TARGET_EOL("target-eol"),
  MD5_CHECKSUM("md5-checksum"),
  WORD_COUNT("word-count"),
  EDITOR_OPTIONS("editor-options"),
  OUT_FOR_REVIEW("out-for-review"),
  EXTRADATA("extradata"),
  CAN_MERGE("can-merge");

  private final String attribute;

  XliffAttribute(String attribute) {
    this.attribute = attribute;
  }

  /**
   * The bare name, without a namespace prefix. TXLF extension names get their namespace where they
   * are used, as in TxlfXml.txlf.
   */
  public String attribute() {
    return attribute;
  }
}
