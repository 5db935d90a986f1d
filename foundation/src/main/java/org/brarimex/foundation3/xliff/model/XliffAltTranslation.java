package org.brarimex.foundation3.xliff.model;

import java.util.Date;

import org.brarimex.foundation3.xliff.XliffTag;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * An alt-trans of a segment; revisions are kept this way: an earlier target (previous-version), or
 * an earlier source and target (x-previous-source-version), with author, time, phase, match score
 * and review.
 */
public class XliffAltTranslation {
  private static final QName TYPE = QName.get("alttranstype");
  private static final QName PHASE_NAME = QName.get("phase-name");
  private static final QName MATCH_QUALITY = QName.get("match-quality");

  private final XliffSegment _segment;
  private final Element _element;

  /**
   * Wraps the element as is; every setter writes straight into the segment's XML.
   */
  XliffAltTranslation(XliffSegment segment, Element element) {
    _segment = segment;
    _element = element;
  }

  Element getElement() {
    return _element;
  }

  public String getAltTransType() {
    return _element.attributeValue(TYPE);
  }

  void setAltTransType(XliffAltTransTypeEnum type) {
    _element.addAttribute(TYPE, type.getType());
  }

  public String getUserName() {
    return TxlfXml.getTxlf(_element, "username");
  }

  void setUserName(String userName) {
    TxlfXml.setTxlf(_element, "username", userName);
  }

  public Date getTimestamp() {
    return XliffReview.date(TxlfXml.getTxlf(_element, "timestamp"));
  }

  void setTimestamp(Date timestamp) {
    // Stored as milliseconds since the epoch, e.g. "1000" for one second after it; a null date
    // passes null on.
    TxlfXml.setTxlf(_element, "timestamp", timestamp == null ? null : String.valueOf(timestamp.getTime()));
  }

  public String getPhaseName() {
    return _element.attributeValue(PHASE_NAME);
  }

  void setPhaseName(String phaseName) {
    TxlfXml.setAttribute(_element, PHASE_NAME, phaseName);
  }

  /** The match score, or null when the revision has none. */
  public XliffScore getScore() {
    // A value that is no integer, such as "85%", reads as no score rather than throwing; blanks
    // around a number are trimmed first.
    String v = _element.attributeValue(MATCH_QUALITY);
    try {
      return v == null ? null : new XliffScore(Integer.parseInt(v.trim()));
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /** Sets the revision's match score, which is also its target's score. */
  public void setScore(int score) {
    // The attribute is written even without a target child; only then is the target's score
    // skipped.
    _element.addAttribute(MATCH_QUALITY, String.valueOf(score));
    XliffTarget target = getTarget();
    if (target != null) {
      target.updateScore(score);
    }
  }

  public XliffSegInfoAttributeHelper getSegInfo() {
    return new XliffSegInfoAttributeHelper(_element);
  }

  /** The earlier source, or null for a target-only revision. */
  public XliffSource getSource() {
    // A previous-version entry may hold only a target, so this returns null for it.
    Element source = TxlfXml.child(_element, XliffTag.SOURCE);
    return source == null ? null : new XliffSource(_segment, source);
  }

  public XliffTarget getTarget() {
    Element target = TxlfXml.child(_element, XliffTag.TARGET);
    return target == null ? null : new XliffTarget(_segment, target);
  }

  /** The review of this revision, or null. */
  public XliffReview getReview() {
    Element review = TxlfXml.child(_element, XliffReview.ELEMENT);
    return review == null ? null : new XliffReview(review);
  }
}
