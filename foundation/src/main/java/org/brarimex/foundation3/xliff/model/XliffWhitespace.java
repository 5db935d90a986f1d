package org.brarimex.foundation3.xliff.model;

import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.dom4j.Element;

/**
 * Whitespace kept out of a segment: before its first or after its last text. Stored in the
 * trans-unit as txlf:ws with pos="before" or "after".
 */
public class XliffWhitespace extends AbstractXliffContent {
  static final String ELEMENT = "ws";
  static final String POS_BEFORE = "before";
  static final String POS_AFTER = "after";

  XliffWhitespace(XliffSegment segment, Element element) {
    // Typed WHITESPACE, unlike source and target, which are SEGMENT content.
    super(segment, element, TranslatableContentType.WHITESPACE);
  }
}
