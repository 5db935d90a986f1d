package org.brarimex.filters3.idml.v3;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.util.NodeComparator;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.Configurable;
import org.brarimex.foundation3.configuration.SystemConfigurable;
import org.brarimex.foundation3.io.zip.UnzipUtil;
import org.brarimex.foundation3.placeables.PlaceableClosingType;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xml.XmlUtils;

public abstract class IDMLFilter extends SystemConfigurable implements Configurable {

  private String _filename;

  // alignment data
  private XliffDocument _doc;

  private Map<String, XliffParagraph> _paragraphs;

  // conversions and inputs
  ExtractionSupport extractionSupport;

  private boolean debug = false; // dumps diagnostics to stderr

  private List<IDMLTag> translatableList = new ArrayList<IDMLTag>();

  private ArrayList<String> inlineObjectRules = new ArrayList<String>(); // inline true

  private int maxUniqueDestination = 0;

  private boolean isDeleteLeading = false; // delete all leading settings

  private boolean isDeleteTracking = true; // delete all tracking settings

  private List<String> extractableHiddenLayers;

  private void insertSegmentMarkersInTarget(List<TextHolder> holders, boolean isPreviewMode) {
    if (isPreviewMode == false) {
      return;
    }

    // A range counts as having text if any holder is not a TypedPlaceable; only then can the
    // source-side insertion find a natural spot.
    boolean hasText = false;
    for (int i = 0, max = holders.size(); i < max; i++) {
      TextHolder holder1 = holders.get(i);
      if (holder1 instanceof TypedPlaceable)
        continue;
      hasText = true;
      break;
    }

    if (hasText == true) {
      // A normal case, not an empty range like <CSR><CSR>marker here</CSR></CSR>
      insertSegmentMarkersInSource(holders, isPreviewMode);
      return;
    }

    // We must conjure up a good spot, such as between nested CSRs.

    boolean found = false;
    // First choice: between an opening and an immediately following closing x-CharacterStyleRange
    // tag, i.e. inside an empty CSR. The bound is size()-1 because pairs are read.
    for (int i = 0, max = holders.size() - 1; i < max; i++) {
      TextHolder holder1 = holders.get(i);
      TextHolder holder2 = holders.get(i + 1);
      if ((holder1 instanceof TypedPlaceable == false)
          || (holder2 instanceof TypedPlaceable == false))
        continue;
      TypedPlaceable tag1 = (TypedPlaceable) holder1;
      TypedPlaceable tag2 = (TypedPlaceable) holder2;
      if ((tag1.getClosingType().equals(PlaceableClosingType.OPEN) == false)
          || (tag2.getClosingType().equals(PlaceableClosingType.CLOSE) == false))
        continue;
      if ((tag1.getType().getType().equals("x-CharacterStyleRange") == false)
          || (tag2.getType().getType().equals("x-CharacterStyleRange") == false))
        continue;

      // Inserting at i + 1 puts the marker between the OPEN and CLOSE tags; the loop stops at
      // once, so the changed size never matters.
      holders.add(i + 1, new TextHolder("\ufff9\ufffb"));
      found = true;
      break;
    }
    if (found == false) {
      // Second choice: after the first opening CSR or before the first closing CSR, whichever
      // comes first in the list.
      for (int i = 0, max = holders.size(); i < max; i++) {
        TextHolder holder2 = holders.get(i);
        if ((holder2 instanceof TypedPlaceable) == false)
          continue;
        TypedPlaceable tag2 = (TypedPlaceable) holder2;
        if ((tag2.getClosingType().equals(PlaceableClosingType.OPEN) == true)
            && (tag2.getType().getType().equals("x-CharacterStyleRange") == true)) {
          // Put it just after the first opening CSR
          holders.add(i + 1, new TextHolder("\ufff9\ufffb"));
          found = true;
          break;
        }
        if ((tag2.getClosingType().equals(PlaceableClosingType.CLOSE) == true)
            && (tag2.getType().getType().equals("x-CharacterStyleRange") == true)) {
          // Before the closing tag, so the marker stays inside that CSR.
          holders.add(i, new TextHolder("\ufff9\ufffb"));
          found = true;
          break;
        }
      }
    }
    if (found == false) {
      // Third choice: just before the first standalone "lb" placeable.
      for (int i = 0, max = holders.size(); i < max; i++) {
        TextHolder holder2 = holders.get(i);
        if ((holder2 instanceof TypedPlaceable) == false)
          continue;
        TypedPlaceable tag2 = (TypedPlaceable) holder2;
        if ((tag2.getClosingType().equals(PlaceableClosingType.STANDALONE) == true)
            && (tag2.getType().getType().equals("lb") == true)) {
          holders.add(i, new TextHolder("\ufff9\ufffb"));
          found = true;
          break;
        }
      }
    }
    if (found == false) {
      if (this.debug) {
        System.err.println("--------------");
        System.err.println("Dumping segment markers in hopeless spot!!");
        System.err.println(holders);
        for (int i = 0, max = holders.size(); i < max; i++)
          System.err.println(holders.get(i).getText());
        System.err.println("--------------");
      }
      // Last resort: put the marker at the very front, so every call in preview mode adds exactly
      // one marker.
      holders.add(0, new TextHolder("\ufff9\ufffb"));
    }
  }

  /**
   * Collects inline-object descendants in document order. Once an element counts as inline, its
   * own subtree is not searched, so nested inline objects are left out.
   */
  private List<Element> findInlineObjects(Element para) {
    ArrayList<Element> result = new ArrayList<Element>();
    findInlineObjects2(para, result);
    return result;
  }

  private void findInlineObjects2(Element element, List<Element> result) {
    List<Element> children = element.elements();
    for (int i = 0, max = children.size(); i < max; i++) {
      Element child = children.get(i);
      if (isInlineObject(child))
        result.add(child);
      else
        findInlineObjects2(child, result);
    }
  }

  /**
   * Returns one more than the largest numeric DestinationUniqueKey in the .xml files, or 1 if
   * there is none. Values that do not parse as ints are ignored. Example: keys 3, 17 and "x" give
   * 18.
   */
  private int getMaxUniqueDestination(List<String> filenames) {
    int result = 0;
    for (String filename : filenames) {
      if (!filename.endsWith(".xml"))
        continue;
      Document doc = readDocument(filename);
      List<Node> nodes = doc.getRootElement().selectNodes(".//@DestinationUniqueKey");
      for (int i = 0, max = nodes.size(); i < max; i++) {
        try {
          int val = Integer.parseInt(nodes.get(i).getText());
          if (val > result)
            result = val;
        } catch (NumberFormatException e) {
        }
      }
    }
    // Adding 1 makes the result a free key that the generated hyperlink destinations can start
    // from.
    result++;
    return result;
  }

  // now write out all the global hyperlinks
  private void generateHyperlinks(Document designmapDocument,
                                  LinkedHashMap<String, String> globalHyperlinks) {
    // Every existing hyperlink-related entry at the top level is removed first, so the map passed
    // in must hold all hyperlinks to keep. Their preceding whitespace goes with them.
    Element root = designmapDocument.getRootElement();

    // Remove old ones
    List<Element> oldHyperlinks = root.elements("Hyperlink");
    for (int i = 0, max = oldHyperlinks.size(); i < max; i++) {
      Element elem = oldHyperlinks.get(i);
      removeElementWithWhitespace(elem);
    }
    List<Element> oldHyperlinkDestinations = root.elements("HyperlinkURLDestination");
    for (int i = 0, max = oldHyperlinkDestinations.size(); i < max; i++) {
      Element elem = oldHyperlinkDestinations.get(i);
      removeElementWithWhitespace(elem);
    }
    List<Element> oldHyperlinkPageDestinations = root.elements("HyperlinkPageDestination");
    for (int i = 0, max = oldHyperlinkPageDestinations.size(); i < max; i++) {
      Element elem = oldHyperlinkPageDestinations.get(i);
      removeElementWithWhitespace(elem);
    }
    List<Element> oldHyperlinkExternalPageDestinations = root
        .elements("HyperlinkExternalPageDestination");
    for (int i = 0, max = oldHyperlinkExternalPageDestinations.size(); i < max; i++) {
      Element elem = oldHyperlinkExternalPageDestinations.get(i);
      removeElementWithWhitespace(elem);
    }
    List<Element> oldHyperlinkPageItemSources = root.elements("HyperlinkPageItemSource");
    for (int i = 0, max = oldHyperlinkPageItemSources.size(); i < max; i++) {
      Element elem = oldHyperlinkPageItemSources.get(i);
      removeElementWithWhitespace(elem);
    }

    // Find out the "count" value that is higher than all existing entries.
    int count = maxUniqueDestination;

    // Insert <HyperlinkURLDestination> (list of URLs)
    ArrayList<Node> newNodes = new ArrayList<Node>();

    // The URL destinations and the Hyperlinks walk the same key order and both restart count at
    // maxUniqueDestination. Each Hyperlink therefore points at the destination with the same
    // number: with a start of 18, the second key gets APHYPERLINK19 -> APDESTINATION19.
    Set<String> selfs = globalHyperlinks.keySet();
    for (String self : selfs) {
      String name = globalHyperlinks.get(self);
      Element destination = DocumentHelper.createElement("HyperlinkURLDestination");
      destination.addAttribute("Self", "HyperlinkURLDestination/APDESTINATION" + count);
      destination.addAttribute("DestinationUniqueKey", String.valueOf(count));
      destination.addAttribute("Name", "APURL" + count);
      destination.addAttribute("DestinationURL", name);
      destination.addAttribute("Hidden", "true");
      newNodes.add(DocumentHelper.createText("\n\t"));
      newNodes.add(destination);
      count++;
    }

    // The position is taken only after the removals above, so the index matches the current
    // content list.
    int insertPosition = getHyperlinkURLDestinationInsertPosition(root);
    root.content().addAll(insertPosition, newNodes);
    newNodes.clear();

    // Next insert <Hyperlink> (list of hyperlinks that use URLs)
    count = this.maxUniqueDestination;
    for (String self : selfs) {
      String name = globalHyperlinks.get(self);
      Element hyperlink = DocumentHelper.createElement("Hyperlink");
      hyperlink.addAttribute("Self", "APHYPERLINK" + count);
      hyperlink.addAttribute("Name", name);
      hyperlink.addAttribute("Source", self);
      hyperlink.addAttribute("Visible", "false");
      hyperlink.addAttribute("Highlight", "None");
      hyperlink.addAttribute("Width", "Thin");
      hyperlink.addAttribute("BorderStyle", "Solid");
      hyperlink.addAttribute("Hidden", "false");
      hyperlink.addAttribute("DestinationUniqueKey", String.valueOf(count));
      hyperlink.addText("\n\t\t");
      Element properties = hyperlink.addElement("Properties");
      properties.addText("\n\t\t\t");
      properties.addElement("BorderColor").addAttribute("type", "enumeration").setText("Black");
      properties.addText("\n\t\t\t");
      properties.addElement("Destination").addAttribute("type", "object")
          .setText("HyperlinkURLDestination/APDESTINATION" + count);

      properties.addText("\n\t\t");
      hyperlink.addText("\n\t");
      newNodes.add(DocumentHelper.createText("\n\t"));
      newNodes.add(hyperlink);
      count++;
    }
    // Computed after the destinations are inserted, because that insertion shifts the indexes, and
    // the fallback can land on those new destinations.
    insertPosition = getHyperlinkInsertPosition(root);
    root.content().addAll(insertPosition, newNodes);
    newNodes.clear();
  }
  
  // now write out all the global bookmarks
  private void generateBookmarks(Document designmapDocument,
                                 LinkedHashMap<String, String> globalBookmarks) {
    Element root = designmapDocument.getRootElement();

    // Existing bookmarks are kept. The new ones are numbered from 1, so their Self values can
    // repeat ones already in the document.
    int insertPosition = getBookmarkInsertPosition(root);
    ArrayList<Node> newNodes = new ArrayList<Node>();

    int count = 1;
    Set<String> names = globalBookmarks.keySet();
    for (String name : names) {
      String self = globalBookmarks.get(name);
      Element bookmark = DocumentHelper.createElement("Bookmark");
      bookmark.addAttribute("Self", "APBOOKMARK" + count);
      bookmark.addAttribute("Name", name);
      bookmark.addAttribute("Destination", self);
      newNodes.add(DocumentHelper.createText("\n\t"));
      newNodes.add(bookmark);
      count++;
    }
    root.content().addAll(insertPosition, newNodes);
  }

  /**
   * Inserts after the last existing URL destination, else after the last page destination, else
   * after the last Story, else at the end of the root content.
   */
  private int getHyperlinkURLDestinationInsertPosition(Element root) {
    List<Element> temp = root.elements("HyperlinkURLDestination");
    if (temp.size() > 0)
      return root.indexOf(temp.get(temp.size() - 1)) + 1;

    // After last page destination
    temp = root.elements("HyperlinkPageDestination");
    if (temp.size() > 0)
      return root.indexOf(temp.get(temp.size() - 1)) + 1;

    // After last <Story>
    temp = root.elements("Story");
    if (temp.size() > 0)
      return root.indexOf(temp.get(temp.size() - 1)) + 1;

    // Last, just include before the DesignMap end </Document>
    return root.content().size();
  }

  /**
   * Inserts after the last Hyperlink, then after HyperlinkPageItemSource, then after
   * HyperlinkExternalPageDestination, else uses the URL-destination position.
   */
  private int getHyperlinkInsertPosition(Element root) {
    List<Element> temp = root.elements("Hyperlink");
    if (temp.size() > 0)
      return root.indexOf(temp.get(temp.size() - 1)) + 1;

    // After last HyperlinkPageItemSource
    temp = root.elements("HyperlinkPageItemSource");
    if (temp.size() > 0)
      return root.indexOf(temp.get(temp.size() - 1)) + 1;

    // After last HyperlinkExternalPageDestination
    temp = root.elements("HyperlinkExternalPageDestination");
    if (temp.size() > 0)
      return root.indexOf(temp.get(temp.size() - 1)) + 1;

    // No, fall back on the URL destination position
    return getHyperlinkURLDestinationInsertPosition(root);
  }

  /**
   * Inserts after the last Bookmark, else after the last mapping, else at the hyperlink position.
   */
  private int getBookmarkInsertPosition(Element root) {
    List<Element> temp = root.elements("Bookmark");
    if (temp.size() > 0)
      return root.indexOf(temp.get(temp.size() - 1)) + 1;

    // After last mapping
    temp = root.elements("mapping");
    if (temp.size() > 0)
      return root.indexOf(temp.get(temp.size() - 1)) + 1;

    // Fall-back on hyperlinks, which go before
    return getHyperlinkInsertPosition(root);
  }

  /**
   * Rebuilds plain text from the tag list: type 0 adds its display text and a type 3 Br tag adds a
   * newline. Only the extraction support decides; a null list is never extractable.
   */
  protected boolean isExtractableTranslatable(List<IDMLTag> translatableList) {

    if (translatableList == null)
      return false;

    StringBuffer sb = new StringBuffer();
    for (int i = 0, max = translatableList.size(); i < max; i++) {
      IDMLTag idmlTag = translatableList.get(i);
      if (idmlTag.getTagType() == 0)
        sb.append(idmlTag.getDisplayText());
      else
      if ( (idmlTag.getTagType() == 3)
          && (idmlTag.getTag().getName().equals("Br") == true))
        sb.append("\n"); // <Br/> becomes line breaks
    }

    String text = sb.toString();
    return extractionSupport.isExtractable(text);
  }

  /**
   * Builds only the opening tag with XML-escaped attribute values; child elements are not
   * included.
   */
  protected String createAttributeTag(Element element) {
    StringBuffer sb = new StringBuffer("<").append(element.getName());
    List<Attribute> attrs = element.attributes();
    for (int i = 0, max = attrs.size(); i < max; i++) {
      Attribute attr = attrs.get(i);
      sb.append(" ").append(attr.getName()).append("=\"");
      sb.append(XmlUtils.encodeXmlEntitiesFull(attr.getValue())).append("\"");
    }
    sb.append(">");

    return sb.toString();
  }

  /**
   * Each call appends to inlineObjectRules, so calling it twice adds every name twice.
   */
  private void setExtractionRules(String version) {
    if ("3".equals(version))
      setExtractionRulesV3();
    else
      setExtractionRulesV3(); // other versions also use the v3 rules
  }

  // Element names treated as inline objects
  private void setExtractionRulesV3() {
    inlineObjectRules.add("Footnote");
    inlineObjectRules.add("GaijiOwnedItem");
    inlineObjectRules.add("Note");
    inlineObjectRules.add("Table");
    inlineObjectRules.add("TextVariableInstance");
    inlineObjectRules.add("HyperlinkTextDestination");
    inlineObjectRules.add("Change");
    inlineObjectRules.add("HiddenText");
    inlineObjectRules.add("DTD");
    inlineObjectRules.add("Oval");
    inlineObjectRules.add("Rectangle");
    inlineObjectRules.add("GraphicLine");
    inlineObjectRules.add("Polygon");
    inlineObjectRules.add("Group");
    inlineObjectRules.add("TextFrame");
    inlineObjectRules.add("Button");
    inlineObjectRules.add("FormField");
    inlineObjectRules.add("MultiStateObject");
    inlineObjectRules.add("EPSText");
    inlineObjectRules.add("PageReference");
    inlineObjectRules.add("ParagraphDestination");
    inlineObjectRules.add("Movie");
    inlineObjectRules.add("Sound");
  }

  private boolean isInlineObject(Element elem) {
    return inlineObjectRules.contains(elem.getName());
  }

  private void validateInput() {

    // Also rejects a path that does not exist. A file ending in .icml skips the ZIP check below.
    if (_filename == null || !new File(_filename).exists()) {
      speak("Extraction error: no input specified.");
      throw new RuntimeException(Messages.getString("IDMLFilter.0")); //$NON-NLS-1$
    }

    if (!_filename.toLowerCase(Locale.US.getJdkLocale()).endsWith("idml") //$NON-NLS-1$
        && !_filename.toLowerCase(Locale.US.getJdkLocale()).endsWith("icml")) { //$NON-NLS-1$
      speak("Extraction error: unrecognized IDML filename specified.");
      throw new RuntimeException(Messages.getString("IDMLFilter.0")); //$NON-NLS-1$
    }

    if (_filename.toLowerCase(Locale.US.getJdkLocale()).endsWith("idml")) { //$NON-NLS-1$

      // IDML is a ZIP file
      if (!UnzipUtil.isZipFile(_filename)) {
        speak("Extraction error: IDML file is not a ZIP.");
        throw new RuntimeException(Messages.getString("IDMLFilter.1")); //$NON-NLS-1$
      }

    }

  }

  private void validateAlignerInput() {

    // Either an XliffDocument or a paragraph map is enough for merging.
    if (_doc == null && _paragraphs == null) {
      speak("Merge error: no XliffDocument or XliffPagraphs specified.");
      throw new RuntimeException("merger: no XliffDocument or XliffParagraph map specified");
    }

  }

  /** Accept tracked changes and remove elements marked as deleted. */
  private void acceptTrackedChanges(Element root) {
    // Remove all deleted elements
    List<Element> changes = root.selectNodes(".//Change[@ChangeType='DeletedText']");
    // Deletions are detached first. Inserted and moved text keep their content, which is pulled up
    // into the parent when the Change wrapper goes.
    for (int i = 0, max = changes.size(); i < max; i++)
      changes.get(i).detach();
    // Remove wrappers for inserted text
    changes = root.selectNodes(".//Change[@ChangeType='InsertedText']");
    for (int i = 0, max = changes.size(); i < max; i++) {
      XmlUtils.removeElementPullupContent(changes.get(i));
    }
    // Remove wrappers for moved text
    changes = root.selectNodes(".//Change[@ChangeType='MovedText']");
    for (int i = 0, max = changes.size(); i < max; i++) {
      XmlUtils.removeElementPullupContent(changes.get(i));
    }
  }

  /**
   * The Tracking and Leading removals depend on the flags; kerning and MiterLimit are always
   * removed. Merging runs after the removal, so ranges that differed only in those settings can
   * combine.
   */
  private void removeKerningAndSimplify(List<Element> paraRanges) {

    for (int i = 0, max = paraRanges.size(); i < max; i++) {
      Element paraRange = paraRanges.get(i);
      List<Element> charRanges = paraRange.elements("CharacterStyleRange");

      for (int j = 0, jmax = charRanges.size(); j < jmax; j++) {
        Element charRange = charRanges.get(j);

        // A null value removes the attribute
        if (this.isDeleteTracking)
          charRange.addAttribute("Tracking", null);
        charRange.addAttribute("KerningMethod", null);
        charRange.addAttribute("KerningValue", null);
        if (this.isDeleteLeading)
          charRange.addAttribute("Leading", null);
        charRange.addAttribute("MiterLimit", null);

        Element properties = charRange.element("Properties");
        if (properties != null) {
          if (this.isDeleteTracking)
            removeElementWithWhitespace(properties.element("Tracking"));
          removeElementWithWhitespace(properties.element("KerningMethod"));
          removeElementWithWhitespace(properties.element("KerningValue"));
          if (this.isDeleteLeading)
            removeElementWithWhitespace(properties.element("Leading"));
          removeElementWithWhitespace(properties.element("MiterLimit"));
          // An emptied Properties element is removed, so a range without one can still compare
          // equal to a neighbour that has none.
          if (properties.elements().size() == 0) {
            removeElementWithWhitespace(properties);
            properties = null;
          }
        }
      }
      mergeCSRs(paraRange);
    }

  }

  // Deletes element (e.g., child of <PRange>), and whitespace right before it
  private void removeElementWithWhitespace(Element elem) {
    // A null element is ignored, which lets callers pass the result of element(...) straight in.
    // The element must have a parent.
    if (elem == null)
      return;
    int index = elem.getParent().indexOf(elem);
    index--;
    if (index >= 0) {
      Node ws = (Node) elem.getParent().content().get(index);
      // Only a blank text node directly before the element is removed, so real text is never
      // dropped.
      if (ws.getNodeType() == Node.TEXT_NODE && StringUtils.isBlank(ws.getText()))
        ws.detach();
    }
    // Delete the element last
    elem.detach();
  }

  /**
   * Merges each CharacterStyleRange into the preceding one when attributes and Properties match
   * and the earlier range is not a lone PageReference. Adjacent Content elements are joined, so
   * runs of text become one.
   */
  private void mergeCSRs(Element paraRange) {
    Element prevElement = null;

    // Identify CSRs that can combine, and move their content together
    for (Element paraElement : paraRange.elements()) {
      // A merged range stays as prevElement, so a run of three equal ranges ends up as one.
      if (prevElement == null) {
        prevElement = paraElement;
        continue;
      }
      if (paraElement.getName().equals("CharacterStyleRange")
          && prevElement.getName().equals("CharacterStyleRange")) {
        if (haveEqualAttributes(prevElement, paraElement)
            && haveEqualProperties(prevElement, paraElement)
            && canCombineCSRs(prevElement, paraElement)) {
          // Drop the Properties of the second CSR, then move its children into the first
          Element property = paraElement.element("Properties");
          paraElement.remove(property);

          // Children move to the end of prevElement in order. Only the last child is checked, so
          // Content joins only when it directly follows Content.
          for (Element elem : paraElement.elements()) {
            paraElement.remove(elem);
            // If prevElement ends with a Content child, combine the Contents
            if (elem.getName().equals("Content")
                && prevElement.element("Content") != null
                && prevElement.elements().get(prevElement.elements().size() - 1).getName()
                    .equals("Content")) {
              Element lastContent = prevElement.elements().get(prevElement.elements().size() - 1);
              lastContent.appendContent(elem);
            } else
              prevElement.add(elem);
          }

          // Remove the now empty paraElement
          removeElementWithWhitespace(paraElement);

        } else
          prevElement = paraElement;
      } else
        prevElement = paraElement;
    }

  }

  // True when both elements carry the same attributes with the same values.
  private boolean haveEqualAttributes(Element first, Element second) {

    HashMap<String, String> firstMap = new HashMap<String, String>();
    HashMap<String, String> secondMap = new HashMap<String, String>();

    List<Attribute> firstAttrList = first.attributes();
    for (Attribute item : firstAttrList) {
      firstMap.put(item.getName(), item.getValue());
    }

    List<Attribute> secondAttrList = second.attributes();
    for (Attribute item : secondAttrList) {
      secondMap.put(item.getName(), item.getValue());
    }

    // Attribute order is ignored; names and values must match exactly.
    return firstMap.equals(secondMap);
  }

  private boolean haveEqualProperties(Element first, Element second) {

    // Check if "Properties" child elements exist
    Element firstProperty = first.element("Properties");
    Element secondProperty = second.element("Properties");

    if ((firstProperty == null) && (secondProperty == null)) {
      // Fine, no <Properties> child to deal with
      return true;

    } else if ((firstProperty != null) && (secondProperty != null)) {
      // We have two Properties branches to compare
      NodeComparator comparator = new NodeComparator();
      // NodeComparator compares the full subtrees, including whitespace text nodes.
      int i = comparator.compare(firstProperty, secondProperty);
      return i == 0 ? true : false;

    } else {
      // Only one has children - quick way
      return false;
    }

  }

  // A CSR holding only a PageReference is not combined
  private boolean canCombineCSRs(Element first, Element second) {
    List<Element> firstChildren = first.elements();
    // Only the first range is checked. A lone PageReference there is kept on its own, while a
    // PageReference in the second range can still be merged in.
    if (firstChildren.size() == 1 && firstChildren.get(0).getName().equals("PageReference"))
      return false;
    return true;
  }

  private void collectHiddenLayers(Document designMapDoc, List<String> layers,
                                   List<String> extractableHiddenLayers) {
    // Collect hidden layers so that text can be skipped
    List<Element> hiddenLayers = designMapDoc.selectNodes("/Document/Layer[@Visible='false']");
    for (int i = 0, max = hiddenLayers.size(); i < max; i++) {
      Element layer = hiddenLayers.get(i);
      String name = layer.attributeValue("Name");
      // Hidden layers are skipped unless listed by Name in extractableHiddenLayers. Layers are
      // collected by their Self ids.
      if (CollectionUtils.isEmpty(extractableHiddenLayers)
          || !extractableHiddenLayers.contains(name))
        layers.add(layer.attributeValue("Self"));
    }
  }

  private void collectLockedLayers(Document designMapDoc, List<String> layers) {
    // Collect locked layers so that text can be skipped
    List<Element> lockedLayers = designMapDoc.selectNodes("/Document/Layer[@Locked='true']");
    for (int i = 0, max = lockedLayers.size(); i < max; i++) {
      Element layer = lockedLayers.get(i);
      layers.add(layer.attributeValue("Self"));
    }
  }

}
