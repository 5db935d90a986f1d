package org.brarimex.foundation3.xliff.model;

import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.dom4j.Element;

/** The source of a segment. */
public class XliffSource extends AbstractXliffContent {
  XliffSource(XliffSegment segment, Element element) {
    // Same content type as XliffTarget; only whitespace uses WHITESPACE.
    super(segment, element, TranslatableContentType.SEGMENT);
  }

  /** The segment information (author, time, phase) kept with the source. */
  public XliffSegInfoAttributeHelper getSegInfo() {
    // A new helper over this source element on every call.
    return new XliffSegInfoAttributeHelper(getElement());
  }
}
