/*
 * Keeps a review on a dom4j element: reviewer, time, phase and tool are attributes, and grades and
 * the single comment are child elements. Every getter reads the element afresh, so a change made
 * through a setter shows at once. The public constructor builds an element with no parent, and
 * getElement hands it to the code that attaches it. Times are stored as epoch milliseconds in text
 * and read back through date, which XliffReviewNote also uses.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A review of a segment or revision: reviewer, time, phase and tool, grades per category and an
 * optional comment. Stored as a txlf:review element (times as milliseconds).
 */
public class XliffReview {
  /**
   * Local name of the review element, visible in the package so that others can find the review
   * among a parent's children.
   */
  static final String ELEMENT = "review";
  private final Element _element;

  /** A new review, not yet attached to a segment. */
  public XliffReview(String from, Date timestamp) {
    // Makes the element in the txlf namespace with no parent; it stays detached until a caller
    // adds getElement() somewhere.
    this(DocumentHelper.createElement(TxlfXml.txlf(ELEMENT)));
    set("from", from);
    set("timestamp", timestamp == null ? null : String.valueOf(timestamp.getTime()));
  }

  /**
   * Wraps an existing element without copying it, so each setter writes straight into that
   * document tree.
   */
  XliffReview(Element element) {
    _element = element;
  }

  Element getElement() {
    return _element;
  }

  /**
   * Turns stored milliseconds into a Date: "1500" gives 1.5 seconds after the epoch, while null or
   * text that is not a number, such as "abc", gives null instead of throwing.
   */
  static Date date(String millis) {
    try {
      return millis == null ? null : new Date(Long.parseLong(millis));
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  private void set(String name, String value) {
    TxlfXml.setAttribute(_element, org.dom4j.QName.get(name), value);
  }

  public String getFrom() {
    return _element.attributeValue("from");
  }

  public Date getTimestamp() {
    return date(_element.attributeValue("timestamp"));
  }

  public String getPhaseName() {
    return _element.attributeValue("phase-name");
  }

  public void setPhaseName(String phaseName) {
    set("phase-name", phaseName);
  }

  public String getToolName() {
    return _element.attributeValue("tool-name");
  }

  public void setToolName(String toolName) {
    set("tool-name", toolName);
  }

  public String getToolVersion() {
    return _element.attributeValue("tool-version");
  }

  public void setToolVersion(String toolVersion) {
    set("tool-version", toolVersion);
  }

  /** Adds a grade per entry: category -> score. */
  public void addGrades(Map<String, String> grades) {
    // A null map adds nothing.
    if (grades == null) {
      return;
    }
    // Each entry appends a new grade element, so adding the same category twice leaves two grades
    // rather than replacing the first.
    for (Map.Entry<String, String> e : grades.entrySet()) {
      Element grade = _element.addElement(TxlfXml.txlf("grade"));
      TxlfXml.setAttribute(grade, org.dom4j.QName.get("grade"), e.getKey());
      TxlfXml.setAttribute(grade, org.dom4j.QName.get("score"), e.getValue());
    }
  }

  public List<XliffReviewGrade> getGrades() {
    List<XliffReviewGrade> result = new ArrayList<>();
    // Builds new wrappers on each call; changing the returned list does not change the XML.
    for (Element e : TxlfXml.children(_element, "grade")) {
      result.add(new XliffReviewGrade(e));
    }
    return result;
  }

  /** Sets the comment of the review, replacing an earlier one. */
  public void addNote(String from, Date timestamp, XliffSegmentNoteType type, String note) {
    // Removing the old comment first keeps at most one comment per review.
    Element old = TxlfXml.child(_element, "comment");
    if (old != null) {
      _element.remove(old);
    }
    Element comment = _element.addElement(TxlfXml.txlf("comment"));
    TxlfXml.setAttribute(comment, org.dom4j.QName.get("from"), from);
    TxlfXml.setAttribute(comment, org.dom4j.QName.get("timestamp"),
        timestamp == null ? null : String.valueOf(timestamp.getTime()));
    // A null type is stored as TRANSLATION's priority, 3.
    comment.addAttribute("priority",
        String.valueOf((type == null ? XliffSegmentNoteType.TRANSLATION : type).getPriority()));
    comment.setText(note == null ? "" : note);
  }

  /** The comment, or null. */
  public XliffReviewNote getNote() {
    Element comment = TxlfXml.child(_element, "comment");
    return comment == null ? null : new XliffReviewNote(comment);
  }
}
