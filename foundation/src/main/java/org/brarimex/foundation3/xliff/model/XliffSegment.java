package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffTag;
import org.dom4j.Element;

/**
 * One segment of a paragraph: a trans-unit with its source, its target (absent until translated)
 * and the whitespace kept before and after it.
 */
public class XliffSegment {
  private static final String EDIT_STATUS = "edit-status";
  private static final String LOCKED = "locked";
  private static final String REPETITION = "repetition";
  private static final String UNCONFIRMED = "unconfirmed";
  private static final String WORD_COUNT = "word-count";
  private static final String POS = "pos";

  private final XliffParagraph _paragraph;
  private final Element _element;
  private XliffSource _source;
  private XliffTarget _target;
  private XliffWhitespace _before;
  private XliffWhitespace _after;

  /**
   * This wraps an existing trans-unit. A missing source is created, so getSource() is never null,
   * but a target is wrapped only if present.
   */
  XliffSegment(XliffParagraph paragraph, Element element) {
    _paragraph = paragraph;
    _element = element;
    Element source = TxlfXml.child(element, XliffTag.SOURCE);
    if (source == null) {
      source = element.addElement(TxlfXml.q(XliffTag.SOURCE));
    }
    _source = new XliffSource(this, source);
    Element target = TxlfXml.child(element, XliffTag.TARGET);
    if (target != null) {
      _target = new XliffTarget(this, target);
    }
    // Whitespace elements with any other pos are ignored. If several share a pos, the last one
    // wins.
    for (Element ws : TxlfXml.children(element, XliffWhitespace.ELEMENT)) {
      if (XliffWhitespace.POS_BEFORE.equals(ws.attributeValue(POS))) {
        _before = new XliffWhitespace(this, ws);
      } else if (XliffWhitespace.POS_AFTER.equals(ws.attributeValue(POS))) {
        _after = new XliffWhitespace(this, ws);
      }
    }
  }

  Element getElement() {
    return _element;
  }

  XliffDocument getDocument() {
    // This is null for a segment that is not attached to a paragraph.
    return _paragraph == null ? null : _paragraph.getDocument();
  }

  public String getId() {
    return _element.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute());
  }

  public XliffSource getSource() {
    return _source;
  }

  /** The target, or null when the segment has none. */
  public XliffTarget getTarget() {
    return _target;
  }

  /** Sets the target content, creating the target when there is none. */
  public void updateTarget(TranslatableContent content) {
    if (_target == null) {
      // The target is inserted right after the source, keeping source-before-target order in the
      // trans-unit.
      Element target = TxlfXml.createAfter(_element, TxlfXml.q(XliffTag.TARGET),
          _source.getElement());
      _target = new XliffTarget(this, target);
    }
    _target.update(content);
  }

  /** Sets the source content. */
  public void updateSource(TranslatableContent content) {
    _source.update(content);
  }

  /** Whitespace before the segment's text, or null. */
  public XliffWhitespace getBeforeWhitespace() {
    return _before;
  }

  /** Whitespace after the segment's text, or null. */
  public XliffWhitespace getAfterWhitespace() {
    return _after;
  }

  void setWhitespace(boolean before, TranslatableContent content) {
    XliffWhitespace ws = before ? _before : _after;
    // Null or empty content removes the element and clears the field, so the getter returns null.
    if (content == null || content.isEmpty()) {
      if (ws != null) {
        _element.remove(ws.getElement());
      }
      ws = null;
    } else {
      if (ws == null) {
        Element e = _element.addElement(TxlfXml.txlf(XliffWhitespace.ELEMENT));
        e.addAttribute(POS, before ? XliffWhitespace.POS_BEFORE : XliffWhitespace.POS_AFTER);
        ws = new XliffWhitespace(this, e);
      }
      ws.update(content);
      // Whitespace is flushed at once, whereas source and target wait for update().
      ws.flush();
    }
    if (before) {
      _before = ws;
    } else {
      _after = ws;
    }
  }

  /** A hidden segment (translate="no") is not for translation. */
  public boolean isHidden() {
    // Only the exact value "no" hides; a missing attribute or any other value counts as
    // translatable.
    return "no".equals(_element.attributeValue(XliffAttribute.TRANSLATE.attribute()));
  }

  /** Writes changed contents into the trans-unit. */
  public void update() {
    // Writes pending content of every part into the XML. getXml and unsimplify call this first so
    // that they see current edits.
    _source.flush();
    if (_target != null) {
      _target.flush();
    }
    if (_before != null) {
      _before.flush();
    }
    if (_after != null) {
      _after.flush();
    }
  }

  /**
   * Brings the segment back to the form it was written in: an empty target (one an editor left
   * without content) is dropped, so the source is used for it.
   */
  public void unsimplify() {
    // Flush first: a target whose content was just cleared would otherwise still have old nodes
    // and be kept.
    update();
    // Only a target with no child nodes at all is dropped; whitespace-only text keeps it.
    if (_target != null && _target.getElement().content().isEmpty()) {
      _element.remove(_target.getElement());
      _target = null;
    }
  }

  /** The trans-unit as XML. */
  public String getXml() {
    update();
    return TxlfXml.toXml(_element);
  }

  public XliffSegmentEditStatus getEditStatus() {
    return XliffSegmentEditStatus.fromStatus(TxlfXml.getTxlf(_element, EDIT_STATUS));
  }

  public void setEditStatus(XliffSegmentEditStatus status) {
    TxlfXml.setTxlf(_element, EDIT_STATUS, status == null ? null : status.getStatus());
  }

  public boolean isLocked() {
    return TxlfXml.getTxlfBoolean(_element, LOCKED);
  }

  public void updateLocked(boolean locked) {
    TxlfXml.setTxlfBoolean(_element, LOCKED, locked);
  }

  public boolean isRepetition() {
    return TxlfXml.getTxlfBoolean(_element, REPETITION);
  }

  public void updateRepetition(boolean repetition) {
    TxlfXml.setTxlfBoolean(_element, REPETITION, repetition);
  }

  public boolean isUnconfirmed() {
    return TxlfXml.getTxlfBoolean(_element, UNCONFIRMED);
  }

  public void setUnconfirmed(boolean unconfirmed) {
    TxlfXml.setTxlfBoolean(_element, UNCONFIRMED, unconfirmed);
  }

  /** The word count of the source; 0 when unknown. */
  public int getWordCount() {
    return TxlfXml.getTxlfInt(_element, WORD_COUNT, 0);
  }

  public void setWordCount(int wordCount) {
    // Stored as a decimal string, e.g. 12 becomes "12". Negative values are not rejected.
    TxlfXml.setTxlf(_element, WORD_COUNT, String.valueOf(wordCount));
  }

  /** Adds an XLIFF note: from = author, priority = type, txlf:timestamp = date. */
  public void addSegmentNote(String from, Date timestamp, XliffSegmentNoteType type, String note) {
    // Notes accumulate; unlike the review, an earlier note is never replaced.
    XliffSegmentNote.create(_element, from, timestamp, type, note);
  }

  public List<XliffSegmentNote> getSegmentNotes() {
    List<XliffSegmentNote> result = new ArrayList<>();
    for (Element e : TxlfXml.children(_element, XliffTag.NOTE.tag())) {
      result.add(new XliffSegmentNote(e));
    }
    return result;
  }

  public Iterator<XliffSegmentNote> getSegmentNotesIterator() {
    return getSegmentNotes().iterator();
  }

  public int getSegmentNoteCount() {
    // Counts elements without wrapping each note.
    return TxlfXml.children(_element, XliffTag.NOTE.tag()).size();
  }

  /** Sets the segment's review (replacing an earlier one), with grades and an optional comment. */
  public void addSegmentReview(String reviewFrom, Date reviewTimestamp,
      java.util.Map<String, String> grades, String noteFrom, Date noteTimestamp,
      XliffSegmentNoteType noteType, String note) {
    // Removing before adding keeps a single review per segment.
    Element old = TxlfXml.child(_element, XliffReview.ELEMENT);
    if (old != null) {
      _element.remove(old);
    }
    XliffReview review = new XliffReview(reviewFrom, reviewTimestamp);
    review.addGrades(grades);
    // Without note text no comment is written, and noteFrom, noteTimestamp and noteType are
    // ignored.
    if (note != null) {
      review.addNote(noteFrom, noteTimestamp, noteType, note);
    }
    // The review is built detached and then appended as the last child.
    _element.add(review.getElement());
  }

  /** The segment's review, or null. */
  public XliffReview getSegmentReview() {
    Element review = TxlfXml.child(_element, XliffReview.ELEMENT);
    return review == null ? null : new XliffReview(review);
  }

  /**
   * Keeps an earlier version of the segment as an alt-trans: with a source it is a previous source
   * and target version, else a previous target version.
   */
  public XliffAltTranslation addSegmentRevision(String userName, Date timestamp,
      TranslatableContent source, TranslatableContent target, String phaseName) {
    // Each revision is appended, so getAllSegmentRevision lists them in the order they were added.
    Element alt = _element.addElement(TxlfXml.q(XliffTag.ALT_TRANS));
    XliffAltTranslation result = new XliffAltTranslation(this, alt);
    // The type records whether the revision holds a source as well as a target.
    result.setAltTransType(source != null ? XliffAltTransTypeEnum.PREVIOUS_SOURCE_VERSION
        : XliffAltTransTypeEnum.PREVIOUS_VERSION);
    result.setUserName(userName);
    result.setTimestamp(timestamp);
    result.setPhaseName(phaseName);
    if (source != null) {
      TxlfXml.writeContent(alt.addElement(TxlfXml.q(XliffTag.SOURCE)), source);
    }
    TxlfXml.writeContent(alt.addElement(TxlfXml.q(XliffTag.TARGET)), target);
    return result;
  }

  public XliffAltTranslation addSegmentRevision(String userName, Date timestamp,
      TranslatableContent source, TranslatableContent target, String phaseName,
      XliffReview review) {
    XliffAltTranslation result = addSegmentRevision(userName, timestamp, source, target, phaseName);
    if (review != null) {
      Element e = review.getElement();
      // dom4j refuses to add a node that already has a parent, so an attached review is copied and
      // stays where it is. A detached one is moved in, and the caller's XliffReview then wraps the
      // element inside this alt-trans.
      result.getElement().add(e.getParent() == null ? e : e.createCopy());
    }
    return result;
  }

  /** The revisions kept as alt-trans elements, in order. */
  public List<XliffAltTranslation> getAllSegmentRevision() {
    List<XliffAltTranslation> result = new ArrayList<>();
    for (Element e : TxlfXml.children(_element, XliffTag.ALT_TRANS.tag())) {
      result.add(new XliffAltTranslation(this, e));
    }
    return result;
  }

  @Override
  public String toString() {
    // This has the side effect of flushing pending edits into the XML.
    return getXml();
  }
}
