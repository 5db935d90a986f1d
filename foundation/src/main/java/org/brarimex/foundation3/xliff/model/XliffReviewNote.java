/*
 * Reads a review's comment element: its text, its author and its millisecond timestamp.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.Date;

import org.dom4j.Element;

/** The comment of a review. */
public class XliffReviewNote {
  private final Element _element;

  XliffReviewNote(Element element) {
    _element = element;
  }

  public String getNote() {
    return _element.getText();
  }

  public String getFrom() {
    return _element.attributeValue("from");
  }

  public Date getTimestamp() {
    // Text that is not a number gives null.
    return XliffReview.date(_element.attributeValue("timestamp"));
  }
}
