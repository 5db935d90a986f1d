package org.brarimex.foundation3.xliff;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Checks that a file is a TXLF document as this model writes it: XLIFF 1.2 root, a file element
 * with original, datatype and source-language, a body, unique paragraph and segment ids, a source in
 * every trans-unit and, in each source and target, every bpt with its ept (same id as rid).
 */
public class XliffValidator {

  /** @return an errors element holding one error element per problem; empty when valid. */
  public Element validate(String fileName) {
    // A detached element; the caller checks whether it has children.
    Element errors = DocumentHelper.createElement("errors");
    Document document;
    try {
      // A parse failure is reported as the only error.
      document = SAXReader.createDefault().read(new File(fileName));
    } catch (DocumentException ex) {
      error(errors, "not well-formed: " + ex.getMessage());
      return errors;
    }
    Element root = document.getRootElement();
    // Both the local name and the namespace must match. An "xliff" root without a namespace is
    // rejected.
    if (!XliffTag.ROOT.tag().equals(root.getName())
        || !XliffConstants.NS_XLIFF12.equals(root.getNamespaceURI())) {
      error(errors, "root is not an XLIFF 1.2 xliff element: " + root.getQualifiedName());
      return errors;
    }
    Element file = root.element(XliffTag.FILE.tag());
    if (file == null) {
      error(errors, "no file element");
      return errors;
    }
    // Missing attributes are reported, but checking continues.
    for (XliffAttribute a : new XliffAttribute[] {XliffAttribute.ORIGINAL, XliffAttribute.DATATYPE,
        XliffAttribute.SOURCE_LOCALE}) {
      if (file.attributeValue(a.attribute()) == null) {
        error(errors, "file element without " + a.attribute());
      }
    }
    Element body = file.element(XliffTag.BODY.tag());
    if (body == null) {
      error(errors, "no body element");
      return errors;
    }
    // Keys include the element name, so a group and a trans-unit may share an id. Ids must be
    // unique across the whole body.
    Set<String> ids = new HashSet<>();
    for (Element group : body.elements()) {
      checkId(errors, ids, group);
      // A body child that is not a group is checked as a trans-unit itself.
      for (Element unit : XliffTag.GROUP.tag().equals(group.getName())
          ? group.elements(XliffTag.SEGMENT.tag()) : java.util.List.of(group)) {
        // Skips the id check here, because checkId already ran on it as the body child.
        if (unit != group) {
          checkId(errors, ids, unit);
        }
        Element source = unit.element(XliffTag.SOURCE.tag());
        if (source == null) {
          error(errors, "trans-unit " + unit.attributeValue("id") + " without source");
        } else {
          checkPairs(errors, unit, source);
        }
        Element target = unit.element(XliffTag.TARGET.tag());
        if (target != null) {
          checkPairs(errors, unit, target);
        }
      }
    }
    return errors;
  }

  private static void checkId(Element errors, Set<String> ids, Element e) {
    String id = e.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute());
    if (id == null) {
      error(errors, e.getName() + " without id");
    } else if (!ids.add(e.getName() + ":" + id)) {
      error(errors, e.getName() + " id " + id + " used twice");
    }
  }

  private static void checkPairs(Element errors, Element unit, Element content) {
    Set<String> open = new HashSet<>();
    // Only direct children are looked at. An ept that comes before its bpt counts as without its
    // bpt.
    for (Element e : content.elements()) {
      if (XliffTag.BPT.tag().equals(e.getName())) {
        open.add(pairKey(e));
      } else if (XliffTag.EPT.tag().equals(e.getName())) {
        String rid = pairKey(e);
        if (!open.remove(rid)) {
          error(errors, content.getName() + " of trans-unit " + unit.attributeValue("id")
              + ": ept rid=" + rid + " without its bpt");
        }
      }
    }
    for (String id : open) {
      error(errors, content.getName() + " of trans-unit " + unit.attributeValue("id")
          + ": bpt rid=" + id + " without its ept");
    }
  }

  /** bpt and ept pair by rid, or by id where rid is missing. */
  private static String pairKey(Element e) {
    String rid = e.attributeValue(XliffAttribute.REFERENCE_ID.attribute());
    return rid != null ? rid : e.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute());
  }

  private static void error(Element errors, String message) {
    errors.addElement("error").setText(message);
  }
}
