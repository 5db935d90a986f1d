package org.brarimex.foundation3.xliff.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

/** XML helpers of the TXLF model: names, TXLF attributes, contents and writing. */
final class TxlfXml {
  /**
   * Unprefixed namespace of all XLIFF elements.
   */
  static final Namespace NS = Namespace.get(XliffConstants.NS_XLIFF12);
  static final Namespace TXLF = Namespace.get(XliffConstants.NS_TXLF_PREFIX, XliffConstants.NS_TXLF);

  private TxlfXml() {
  }

  static QName q(XliffTag tag) {
    return QName.get(tag.tag(), NS);
  }

  static QName q(String localName) {
    return QName.get(localName, NS);
  }

  static QName txlf(String localName) {
    return QName.get(localName, TXLF);
  }

  /**
   * Compares the local name only; the namespace is ignored.
   */
  static boolean is(Element e, XliffTag tag) {
    return e != null && tag.tag().equals(e.getName());
  }

  /** The first child with the tag's local name, in any namespace. */
  static Element child(Element parent, XliffTag tag) {
    return child(parent, tag.tag());
  }

  /**
   * A null parent gives null.
   */
  static Element child(Element parent, String localName) {
    if (parent == null) {
      return null;
    }
    for (Element e : parent.elements()) {
      if (localName.equals(e.getName())) {
        return e;
      }
    }
    return null;
  }

  static List<Element> children(Element parent, String localName) {
    List<Element> result = new ArrayList<>();
    if (parent != null) {
      for (Element e : parent.elements()) {
        if (localName.equals(e.getName())) {
          result.add(e);
        }
      }
    }
    return result;
  }

  /** Adds a new element to parent right after the sibling (at the end when it is no child). */
  static Element createAfter(Element parent, QName name, Element sibling) {
    Element e = org.dom4j.DocumentHelper.createElement(name);
    List<Node> content = parent.content();
    // A sibling that is not a child, or is null, makes the new element go last.
    int index = content.indexOf(sibling);
    if (index < 0) {
      parent.add(e);
    } else {
      // index + 1 puts the new element directly after the sibling, before any following nodes.
      content.add(index + 1, e);
    }
    return e;
  }

  /** A TXLF extension attribute. */
  static String getTxlf(Element e, String name) {
    // A null element reads as a missing attribute.
    return e == null ? null : e.attributeValue(txlf(name));
  }

  /** Sets a TXLF extension attribute; null removes it. */
  static void setTxlf(Element e, String name, String value) {
    setAttribute(e, txlf(name), value);
  }

  static void setAttribute(Element e, QName name, String value) {
    // Null removes the attribute, so a null value and a missing attribute read the same.
    if (value == null) {
      org.dom4j.Attribute a = e.attribute(name);
      if (a != null) {
        e.remove(a);
      }
    } else {
      e.addAttribute(name, value);
    }
  }

  static boolean getTxlfBoolean(Element e, String name) {
    // Missing or anything but "true" (any case) reads as false.
    return Boolean.parseBoolean(getTxlf(e, name));
  }

  /** Stores true as "true" and false by removing the attribute. */
  static void setTxlfBoolean(Element e, String name, boolean value) {
    // A false flag leaves no attribute behind.
    setTxlf(e, name, value ? "true" : null);
  }

  static int getTxlfInt(Element e, String name, int defaultValue) {
    String v = getTxlf(e, name);
    try {
      // " 12 " gives 12. A missing or unparsable value gives the default.
      return v == null ? defaultValue : Integer.parseInt(v.trim());
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  /** Replaces the children of a source, target or whitespace element with the content. */
  static void writeContent(Element element, TranslatableContent content) {
    // Cleared first, so empty or null content leaves the element empty.
    element.clearContent();
    if (content == null || content.isEmpty()) {
      return;
    }
    // a parser would turn CR and CRLF in text into LF; as references they stay
    String xml = XliffTranslatableContentBuilder.toXliff(content).replace("\r", "&#13;");
    // The wrapper declares both namespaces. The fragment's unprefixed and txlf-prefixed elements
    // then parse into them.
    Element wrapper = parse("<w xmlns=\"" + XliffConstants.NS_XLIFF12 + "\" xmlns:"
        + XliffConstants.NS_TXLF_PREFIX + "=\"" + XliffConstants.NS_TXLF + "\">" + xml + "</w>")
        .getRootElement();
    // Iterates over a copy, because detach changes the wrapper's content during the loop.
    for (Node n : new ArrayList<>(wrapper.content())) {
      n.detach();
      element.add(n);
    }
  }

  static TranslatableContent readContent(Element element, TranslatableContentType type,
      XliffDocument document) {
    return XliffTranslatableContentBuilder.fromXliff(element, type,
        document == null ? new ArrayList<>() : document.getPlaceableTypeHandlers());
  }

  /**
   * The XML inside an element, without the element itself; the inline elements are written
   * without the XLIFF namespace declaration each would otherwise repeat.
   */
  static String innerXml(Element element) {
    StringWriter sw = new StringWriter();
    try {
      XMLWriter writer = newWriter(sw);
      for (Node n : element.content()) {
        writer.write(n);
      }
      writer.flush();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
    // Removes only this exact default-namespace declaration.
    return sw.toString().replace(" xmlns=\"" + XliffConstants.NS_XLIFF12 + "\"", "");
  }

  static String toXml(Element element) {
    StringWriter sw = new StringWriter();
    try {
      XMLWriter writer = newWriter(sw);
      writer.write(element);
      writer.flush();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
    return sw.toString();
  }

  static Document parse(String xml) {
    try {
      return newReader().read(new InputSource(new StringReader(xml)));
    } catch (DocumentException ex) {
      // Malformed XML surfaces as an unchecked exception.
      throw new IllegalArgumentException("Not well-formed XML: " + ex.getMessage(), ex);
    }
  }

  static SAXReader newReader() {
    SAXReader reader = SAXReader.createDefault();
    // Every external entity resolves to empty input, so reading never fetches a DTD or file.
    reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    return reader;
  }

  static void write(Document document, OutputStream out) throws IOException {
    OutputFormat format = new OutputFormat();
    // The document is written as UTF-8.
    format.setEncoding("UTF-8");
    XMLWriter writer = new EscapingWriter(out, format);
    writer.write(document);
    writer.flush();
  }

  private static XMLWriter newWriter(Writer w) {
    OutputFormat format = new OutputFormat();
    // Fragments are written without an XML declaration.
    format.setSuppressDeclaration(true);
    return new EscapingWriter(w, format);
  }

  /**
   * Writes CR, and tab/LF inside attributes, as character references, so a parser reading the
   * file back does not normalize them away.
   */
  private static final class EscapingWriter extends XMLWriter {
    EscapingWriter(OutputStream out, OutputFormat format) throws IOException {
      super(out, format);
    }

    EscapingWriter(Writer w, OutputFormat format) {
      super(w, format);
    }

    @Override
    protected String escapeElementEntities(String text) {
      // In text, only CR is lost to parser normalization; LF and tab survive.
      return super.escapeElementEntities(text).replace("\r", "&#13;");
    }

    @Override
    protected String escapeAttributeEntities(String text) {
      // Parsers turn tab, LF and CR in attribute values into spaces, so all three are written as
      // references.
      return super.escapeAttributeEntities(text).replace("\r", "&#13;").replace("\n", "&#10;")
          .replace("\t", "&#9;");
    }
  }
}
