package org.brarimex.filters3.xliff.filter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffTag;
import org.xml.sax.SAXException;

/**
 * Splits XLIFF "sub" elements out into their own segments and later writes them back. It holds
 * state between calls in its fields, so one instance should handle one document at a time.
 */
public class SubRelocator {

  /**
   * Scratch list that getSubsList fills. recurseExtracting empties it after each source and target
   * pass.
   */
  private List<Element> subs;

  /**
   * Extracted segments keyed by their generated id. It is filled by harvestUnits before any sub is
   * restored.
   */
  private Map<String, Element> units;

  private Set<String> keys;

  private static final String XID_SEPARATOR = "__";

  /**
   * External general and parameter entities and external DTD loading are switched off, so parsing
   * never reads files or URLs named in the document.
   */
  private static SAXReader createReader() throws DocumentException {
    SAXReader reader = new SAXReader();
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXException ex) {
      throw new DocumentException(ex);
    }
    return reader;
  }

  /*
   * Every "sub" element found within segment/source and segment/target is copied into a new segment
   * added to the parent of the original segment. The new segment id is built as:
   *
   * <segment id>__<sub parent name>__<sub parent id>__<subid attribute name>__<index of the sub in source>
   *
   * The original sub element receives the new id in its subid attribute so it can be restored later.
   */
  public Document extractSubFromContent(String content) throws DocumentException, IOException {
    subs = new ArrayList<Element>();
    Document document;
    SAXReader reader = createReader();
    // The content was read from the file as UTF-8, so its UTF-8 bytes are the file's bytes,
    // whatever the platform charset.
    try (InputStream targetStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));) {
      document = reader.read(targetStream);
    }
    Element root = document.getRootElement();
    recurseExtracting(root);
    return document;
  }

  @SuppressWarnings("unchecked")
  private void recurseExtracting(Element e) {
    // only segments containing sub elements are split
    if (XliffTag.SEGMENT.tag().equals(e.getName()) && containsSub(e)) {
      // Assumes every segment holding a sub has a source element. A sub found only in the target
      // would make getSubsList fail on a null source.
      Element source = e.element(XliffTag.SOURCE.tag());
      getSubsList(source);
      List<Element> sourceSubs = new ArrayList<>();
      // The list is copied before clear(), so the target pass cannot overwrite the source subs.
      sourceSubs.addAll(subs);
      subs.clear();
      Element target = e.element(XliffTag.TARGET.tag());
      if (target != null) {
        getSubsList(target);
      }
      List<Element> targetSubs = new ArrayList<>();
      targetSubs.addAll(subs);
      subs.clear();

      // Source and target subs are paired by position, so the i-th target sub gets the same id as
      // the i-th source sub. Extra target subs are left without a new segment.
      for (int i = 0; i < sourceSubs.size(); i++) {
        Element sourceSub = sourceSubs.get(i);
        // Example: segment "s1" with a sub inside <ph id="3"> at index 0 gives
        // "s1__ph__3__subid__0". harvestUnits finds these ids by their "__subid__" part.
        String id = e.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute()) + XID_SEPARATOR + sourceSub.getParent().getName() + XID_SEPARATOR +
            sourceSub.getParent().attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute()) + XID_SEPARATOR + XliffAttribute.SUBID.attribute() + XID_SEPARATOR + i;
        // source
        Element newUnit = e.getParent().addElement(XliffTag.SEGMENT.tag());
        // The new segment goes under the original segment's parent, and at most one level of
        // nesting is handled per pass. recurseExtracting reaches it later as a sibling, and it is
        // split again only if it also contains a sub.
        newUnit.addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(), id);
        org.dom4j.Attribute translate = e.attribute(XliffAttribute.TRANSLATE.attribute());
        if (translate != null) {
          newUnit.addAttribute(XliffAttribute.TRANSLATE.attribute(), translate.getValue());
        }
        Element newSource = newUnit.addElement(XliffTag.SOURCE.tag());
        // The id is written onto the original sub so that restoreSub can look the extracted
        // segment up again.
        sourceSub.addAttribute(XliffAttribute.SUBID.attribute(), id);
        newSource.setContent(sourceSub.content());
        // target
        if (i < targetSubs.size()) {
          Element targetSub = targetSubs.get(i);
          Element newTarget = newUnit.addElement(XliffTag.TARGET.tag());
          targetSub.addAttribute(XliffAttribute.SUBID.attribute(), id);
          newTarget.setContent(targetSubs.get(i).content());
        }
      }
    }
    // recurse further
    List<?> children = e.elements();
    // Children are read after the new segments are added. A segment split here gets walked again
    // if its copied content still holds a sub.
    for (int i = 0; i < children.size(); i++) {
      recurseExtracting((Element) children.get(i));
    }
  }

  // checks if an element has direct non-blank text content
  private boolean hasText(Element e) {
    @SuppressWarnings("unchecked")
    List<?> content = e.content();
    for (int i = 0; i < content.size(); i++) {
      Object o = content.get(i);
      if (o instanceof Text) {
        Text text = (Text) o;
        if (!text.getText().isBlank()) {
          return true;
        }
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private void getSubsList(Element e) {
    // Collects every sub in document order at any depth, nested subs included.
    if ("sub".equals(e.getName())) {
      subs.add(e);
    }
    List<?> children = e.elements();
    for (int i = 0; i < children.size(); i++) {
      getSubsList((Element) children.get(i));
    }
  }

  @SuppressWarnings("unchecked")
  private boolean containsSub(Element e) {
    if ("sub".equals(e.getName())) {
      return true;
    }
    List<?> children = e.elements();
    for (int i = 0; i < children.size(); i++) {
      if (containsSub((Element) children.get(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rewrites the given file in place. Every marked sub must have a matching extracted segment, or
   * restoreSub fails with a null unit.
   */
  public void restoreSub(String xliffFile) throws DocumentException, IOException {
    units = new HashMap<String, Element>();
    SAXReader reader = createReader();
    Document document = reader.read(new File(xliffFile));
    Element root = document.getRootElement();
    harvestUnits(root);
    // keys is a live view of the units map and is used later by removeUnits.
    keys = units.keySet();
    // copy the content of the extracted units back into their sub elements
    recurseRestoring(root);
    // now remove the extracted units
    removeUnits(root);
    // The writer is not closed if write throws.
    Writer writer = new OutputStreamWriter(new FileOutputStream(xliffFile), StandardCharsets.UTF_8);
    document.write(writer);
    writer.close();
  }

  @SuppressWarnings("unchecked")
  private void harvestUnits(Element e) {
    // Assumes every segment has an id attribute. A segment without one makes contains() fail on
    // null.
    if (XliffTag.SEGMENT.tag().equals(e.getName()) &&
        e.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute()).contains(XID_SEPARATOR + XliffAttribute.SUBID.attribute() + XID_SEPARATOR)) {
      units.put(e.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute()), e);
      // Stops the descent here, so nothing inside an extracted segment is collected on its own.
      return;
    }
    List<?> children = e.elements();
    for (int i = 0; i < children.size(); i++) {
      harvestUnits((Element) children.get(i));
    }
  }

  @SuppressWarnings("unchecked")
  private void removeUnits(Element e) {
    List<Element> delete = new ArrayList<>();
    // Only direct segment children are checked here. Deeper ones are handled by the recursion
    // below, which runs after the deletions.
    List<?> children = e.elements(XliffTag.SEGMENT.tag());
    for (int i = 0; i < children.size(); i++) {
      Element child = (Element) children.get(i);
      if (keys.contains(child.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute()))) {
        delete.add(child);
      }
    }
    for (int i = 0; i < delete.size(); i++) {
      e.remove(delete.get(i));
    }
    children = e.elements();
    for (int i = 0; i < children.size(); i++) {
      removeUnits((Element) children.get(i));
    }
  }

  // now write subs back into place
  // two cases: (1) the segment has a target and (2) there is no target and the source has no text of its own,
  // in which case a temporary target is created from the source
  @SuppressWarnings("unchecked")
  private void recurseRestoring(Element e) {
    if (XliffTag.SEGMENT.tag().equals(e.getName()) && containsSub(e)) {
      boolean addedTarget = false;
      Element source = e.element(XliffTag.SOURCE.tag());
      Element target = e.element(XliffTag.TARGET.tag());
      // With no target and a source that holds only subs, a target is built from the source
      // content so that translated subs have somewhere to go.
      if (target == null && !hasText(source)) {
        // case2: add new target element
        target = e.addElement(XliffTag.TARGET.tag());
        target.setContent(source.content());
        addedTarget = true;
      }
      restoreSub(source, XliffTag.SOURCE.tag());
      if (target != null) {
        restoreSub(target, XliffTag.TARGET.tag());
      }
      // Only a target created here is removed, and only when it ended up with no content.
      if (target != null && target.content().isEmpty() && addedTarget) {
        // remove an added target that ended up empty
        e.remove(target);
      }
    }
    List<?> children = e.elements();
    for (int i = 0; i < children.size(); i++) {
      recurseRestoring((Element) children.get(i));
    }
  }

  @SuppressWarnings("unchecked")
  private void restoreSub(Element e, String type) {
    if ("sub".equals(e.getName())) {
      String id = e.attributeValue(XliffAttribute.SUBID.attribute());
      Element unit = units.get(id);
      // type chooses whether the extracted source or target is copied in. A missing target leaves
      // the sub's content as it was.
      Element translatableContentElement = unit.element(type);
      if (translatableContentElement != null) {
        e.setContent(translatableContentElement.content());
      }
      // The marker is removed only after it has been used for the lookup.
      e.remove(e.attribute(XliffAttribute.SUBID.attribute()));
    }
    List<?> children = e.elements();
    for (int i = 0; i < children.size(); i++) {
      restoreSub((Element) children.get(i), type);
    }
  }

}
