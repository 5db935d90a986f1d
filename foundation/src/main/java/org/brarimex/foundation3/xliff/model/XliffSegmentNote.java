/*
 * Writes and reads an XLIFF note element under a segment. create appends a new note each time,
 * holding the author, the numeric priority for the type, a txlf timestamp in epoch milliseconds
 * and the text. The getters read these values back from the same element.
 */
package org.brarimex.foundation3.xliff.model;

import java.util.Date;

import org.brarimex.foundation3.xliff.XliffTag;
import org.dom4j.Element;

/** A note on a segment: an XLIFF note with its author, type (priority) and time. */
public class XliffSegmentNote {
  private static final String FROM = "from";
  private static final String PRIORITY = "priority";
  private static final String TIMESTAMP = "timestamp";

  private final Element _element;

  XliffSegmentNote(Element element) {
    _element = element;
  }

  static XliffSegmentNote create(Element parent, String from, Date timestamp,
      XliffSegmentNoteType type, String note) {
    Element e = parent.addElement(TxlfXml.q(XliffTag.NOTE));
    TxlfXml.setAttribute(e, org.dom4j.QName.get(FROM), from);
    // A null type is stored as priority 3, the value for TRANSLATION.
    e.addAttribute(PRIORITY, String.valueOf((type == null ? XliffSegmentNoteType.TRANSLATION : type)
        .getPriority()));
    TxlfXml.setTxlf(e, TIMESTAMP, timestamp == null ? null : String.valueOf(timestamp.getTime()));
    e.setText(note == null ? "" : note);
    return new XliffSegmentNote(e);
  }

  public String getNote() {
    return _element.getText();
  }

  public String getFrom() {
    return _element.attributeValue(FROM);
  }

  /** The time of the note, or null when it has none. */
  public Date getTimestamp() {
    // Here the time is a txlf-namespaced attribute, unlike the plain attribute a review uses; text
    // that is not a number gives null.
    String v = TxlfXml.getTxlf(_element, TIMESTAMP);
    try {
      return v == null ? null : new Date(Long.parseLong(v));
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  public XliffSegmentNoteType getSegmentNoteType() {
    // Any priority other than 1, 2 or 3, or none at all, reads back as TRANSLATION.
    return XliffSegmentNoteType.fromPriority(_element.attributeValue(PRIORITY));
  }
}
