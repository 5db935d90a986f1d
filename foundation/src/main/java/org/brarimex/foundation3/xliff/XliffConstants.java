package org.brarimex.foundation3.xliff;

import java.util.regex.Pattern;

/** Constants shared by the TXLF writer, reader and the filters' mergers. */
public final class XliffConstants {
  /** XLIFF 1.2 namespace. */
  public static final String NS_XLIFF12 = "urn:oasis:names:tc:xliff:document:1.2";
  /** TXLF extension namespace, declared on every TXLF root element. */
  public static final String NS_TXLF = "http://www.brarimex.org/schema/xliff-ext";
  /**
   * The prefix bound to NS_TXLF wherever TXLF XML is built or parsed.
   */
  public static final String NS_TXLF_PREFIX = "txlf";
  public static final String XLIFF_VERSION = "1.2";

  /** Start and end of a paragraph placeholder in a skeleton: "\uFFFC{id}\uFFFC". */
  public static final String SKELETON_PID_START = "\ufffc{";
  /**
   * The reluctant group in re_skeletonPids stops at the first end marker. Two placeholders on one
   * line therefore give two ids.
   */
  public static final String SKELETON_PID_END = "}\ufffc";

  /** Finds the paragraph placeholders of a skeleton; group 1 is the paragraph id. */
  public static final Pattern re_skeletonPids = Pattern.compile(
      Pattern.quote(SKELETON_PID_START) + "(.*?)" + Pattern.quote(SKELETON_PID_END));

  private XliffConstants() {
  }
}
