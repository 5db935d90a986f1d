package org.brarimex.foundation3.xliff.model;

import org.dom4j.Element;

/** One grade of a review: a category and its score. */
public class XliffReviewGrade {
  private final Element _element;

  /**
   * Reads attributes from the element on every call and caches nothing.
   */
  XliffReviewGrade(Element element) {
    _element = element;
  }

  public String getGrade() {
    return _element.attributeValue("grade");
  }

  public String getScore() {
    return _element.attributeValue("score");
  }
}
