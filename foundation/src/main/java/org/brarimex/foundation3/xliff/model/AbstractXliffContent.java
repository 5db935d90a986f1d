package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.brarimex.foundation3.placeables.Placeable;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.dom4j.Element;

/**
 * Content backed by its TXLF element (source, target or whitespace). The text holders are read
 * from the element when first asked for; {@link #update(TranslatableContent)} replaces them and the
 * element is rewritten when the segment is updated or the document saved.
 */
public abstract class AbstractXliffContent implements XliffContent {
  /**
   * May be null. readContent then gets an empty list of placeable type handlers.
   */
  private final XliffSegment _segment;
  private final Element _element;
  private final TranslatableContentType _type;
  private TranslatableContent _content;
  /**
   * Set by update and cleared by flush. While it is set, the element still holds the old content.
   */
  private boolean _dirty;

  AbstractXliffContent(XliffSegment segment, Element element, TranslatableContentType type) {
    _segment = segment;
    _element = element;
    _type = type;
  }

  Element getElement() {
    return _element;
  }

  TranslatableContent getContent() {
    // Read once. Later direct changes to the element are not seen after that.
    if (_content == null) {
      _content = TxlfXml.readContent(_element, _type,
          _segment == null ? null : _segment.getDocument());
    }
    return _content;
  }

  /** The text holders in order: plain text, placeables. */
  public List<TextHolder> getTextHolders() {
    return getContent().getTextHolders();
  }

  @Override
  public TextHolderIterator getTextHolderIterator() {
    return new TextHolderIterator(getTextHolders());
  }

  public boolean isEmpty() {
    return getContent().isEmpty();
  }

  /** Replaces the content; the element follows at the next update of the segment or save. */
  public void update(TranslatableContent content) {
    // Null becomes empty content of the same type, so getContent never returns null after an
    // update.
    _content = content != null ? content
        : new XliffTranslatableContentBuilder(_type).getTranslatableContent();
    _dirty = true;
  }

  /** Replaces the content with the holders (isolated placeables stay isolated). */
  public void updateHolders(List<TextHolder> holders) {
    update(XliffParagraph.rebuild(holders, _type));
  }

  /** Writes a changed content into the element. */
  void flush() {
    // An unchanged content leaves the element untouched.
    if (_dirty) {
      TxlfXml.writeContent(_element, _content);
      _dirty = false;
    }
  }

  /** The XLIFF of the content: text with the inline elements of its placeables. */
  public String getXliffContent() {
    // Flushing first makes pending updates appear in the returned XML.
    flush();
    return TxlfXml.innerXml(_element);
  }

  /** The author recorded in the segment information, or null. */
  public String getUserName() {
    return new XliffSegInfoAttributeHelper(_element).getSegInfoAttribute(
        XliffSegInfoEnum.USERNAME.getName());
  }

  /** The time recorded in the segment information (UTC "yyyyMMddTHHmmssZ"), or null. */
  public java.util.Date getTimestamp() {
    String v = new XliffSegInfoAttributeHelper(_element).getSegInfoAttribute(
        XliffSegInfoEnum.TIMESTAMP.getName());
    // The form without separators is tried first, then the form without a timezone.
    java.util.Date d = org.brarimex.foundation3.core.utils.UTC.parseNoSeparators(v);
    return d != null ? d : org.brarimex.foundation3.core.utils.UTC.parseNoTimezone(v);
  }

  /** The plain text, placeables left out. */
  public String extractTextOnly() {
    StringBuilder sb = new StringBuilder();
    for (TextHolder holder : getTextHolders()) {
      // With holders "Hello ", a placeable and "world", the result is "Hello world".
      if (!(holder instanceof Placeable)) {
        sb.append(holder.getText());
      }
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    // Flushes, so calling toString can rewrite the element.
    return getXliffContent();
  }

  /** Walks text holders; usable in a for-each loop as well. */
  public static class TextHolderIterator implements Iterator<TextHolder>, Iterable<TextHolder> {
    private final List<TextHolder> _holders;
    private int _next;

    public TextHolderIterator(List<TextHolder> holders) {
      // Copies the list, so later changes to it do not affect iteration. Null iterates as empty.
      _holders = holders == null ? Collections.<TextHolder>emptyList() : new ArrayList<>(holders);
    }

    @Override
    public boolean hasNext() {
      return _next < _holders.size();
    }

    @Override
    public TextHolder next() {
      if (!hasNext()) {
        throw new java.util.NoSuchElementException();
      }
      return _holders.get(_next++);
    }

    @Override
    public Iterator<TextHolder> iterator() {
      // Returns itself, so it can be walked once only. A second for-each sees nothing.
      return this;
    }
  }
}
