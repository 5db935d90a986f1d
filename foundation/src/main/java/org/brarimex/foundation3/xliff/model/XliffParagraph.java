package org.brarimex.foundation3.xliff.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContent;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder.TranslatableContentType;
import org.brarimex.foundation3.placeables.TranslatedContent;
import org.brarimex.foundation3.placeables.TypedPlaceable;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.placeables.XliffTranslatableContentBuilder;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * A paragraph of a TXLF document: an XLIFF group holding one trans-unit per segment. Its id is the
 * one the skeleton placeholders name.
 */
public class XliffParagraph {
    private static final String ORIGINAL_BLOCK = "original-block";
  private static final String MIF_PARA_ID = "mif-para-id";
  private static final String MIF_NON_PARA_ID = "mif-non-para-id";
  private static final String MIF_PARA_STRING_START = "mif-para-string-start";
  private static final String MIF_PARA_STRING_END = "mif-para-string-end";
  private static final String MIF_PARA_SPLIT = "mif-para-split";
  private static final String MIF_PARA_PLACEABLE_START = "mif-para-placeable-start";
  /**
   * UserAttributes uses this name on paragraph groups and on the document header alike.
   */
  static final String PROP_GROUP_NAME = "user-attributes";

  /**
   * Not final: attach changes it when the paragraph is added to a document; null after
   * createEmptyXliffParagraph.
   */
  private XliffDocument _document;
  private final Element _element;
  private final List<XliffSegment> _segments = new ArrayList<>();

  /** A paragraph of one segment whose source is the content; its id comes from the document. */
  public XliffParagraph(TranslatableContent content, XliffDocument document) {
    // The id comes from the document's counter, but the paragraph reaches the body only through
    // addParagraph.
    this(document, newGroup(document));
    addSegment(content, null, true);
  }

  /** A paragraph with one segment per translated content (source and, if any, target). */
  public XliffParagraph(List<TranslatedContent> contents, XliffDocument document) {
    this(document, newGroup(document));
    for (TranslatedContent tc : contents) {
      // Empty contents count as none. Whitespace is split off only when there is no target, so a
      // source and its target keep the same shape.
      TranslatableContent target = tc.isEmptyTargetContent() ? null : tc.getTargetContent();
      XliffSegment segment = addSegment(tc.isEmptySourceContent() ? null : tc.getSourceContent(),
          target, target == null);
      // A negative TM score means none and is not written.
      if (target != null && tc.getTmScore() >= 0) {
        segment.getTarget().updateScore(tc.getTmScore());
      }
    }
  }

  /** A paragraph read from its group element. */
  XliffParagraph(XliffDocument document, Element element) {
    _document = document;
    _element = element;
    // A bare trans-unit in the body is its own single segment; one element serves as both
    // paragraph and segment.
    if (TxlfXml.is(element, XliffTag.SEGMENT)) {
      // a trans-unit directly in the body: a paragraph of one segment
      _segments.add(new XliffSegment(this, element));
    } else {
      // Only direct trans-units count; nested groups are not read.
      for (Element unit : TxlfXml.children(element, XliffTag.SEGMENT.tag())) {
        _segments.add(new XliffSegment(this, unit));
      }
    }
  }

  /** A paragraph without segments, e.g. to keep a paragraph id in use. */
  public static XliffParagraph createEmptyXliffParagraph() {
    // Id "0" and no document; addParagraph renumbers it because its document is not the one it is
    // added to.
    return new XliffParagraph(null, newGroup(null));
  }

  private static Element newGroup(XliffDocument document) {
    Element group = DocumentHelper.createElement(TxlfXml.q(XliffTag.GROUP));
    group.addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(),
        document == null ? "0" : document.nextParagraphId());
    return group;
  }

  /**
   * Adds a segment. With splitWhitespace the leading and trailing whitespace of the source is kept
   * apart as before/after whitespace, so it is not offered for translation but comes back in the
   * translated content.
   */
  private XliffSegment addSegment(TranslatableContent source, TranslatableContent target,
      boolean splitWhitespace) {
    Element unit = _element.addElement(TxlfXml.q(XliffTag.SEGMENT));
    // The paragraph id, an underscore and the 1-based position, e.g. "12_3" for the third segment
    // of paragraph 12; unmergedParagraphs splits on the last underscore.
    unit.addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(), getId() + "_" + (_segments.size() + 1));
    XliffSegment segment = new XliffSegment(this, unit);
    _segments.add(segment);
    // ws[0] receives the leading and ws[1] the trailing whitespace; each stays null when nothing
    // was cut.
    String[] ws = new String[2];
    if (splitWhitespace && source != null) {
      source = stripWhitespace(source, ws);
    }
    segment.updateSource(source);
    if (target != null) {
      segment.updateTarget(target);
    }
    // Whitespace content is made only for a side where something was cut.
    if (ws[0] != null) {
      segment.setWhitespace(true, whitespace(ws[0]));
    }
    if (ws[1] != null) {
      segment.setWhitespace(false, whitespace(ws[1]));
    }
    segment.update();
    return segment;
  }

  private static TranslatableContent whitespace(String text) {
    XliffTranslatableContentBuilder b =
        new XliffTranslatableContentBuilder(TranslatableContentType.WHITESPACE);
    b.addText(text);
    return b.getTranslatableContent();
  }

  /** The content without leading/trailing whitespace text; ws receives what was cut (or null). */
  private static TranslatableContent stripWhitespace(TranslatableContent content, String[] ws) {
    List<TextHolder> holders = new ArrayList<>(content.getTextHolders());
    // Empty content has nothing to cut.
    if (holders.isEmpty()) {
      return content;
    }
    TextHolder first = holders.get(0);
    // Only a plain text holder at an edge is trimmed; a placeable there keeps its whitespace.
    if (isText(first)) {
      String text = first.getText();
      int i = 0;
      // Example: "  Hi " becomes "Hi" with ws[0] = "  " and ws[1] = " ".
      while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
        i++;
      }
      if (i > 0) {
        ws[0] = text.substring(0, i);
        holders.set(0, new TextHolder(text.substring(i)));
      }
    }
    // Read again after the first trim: a single all-whitespace holder is "" by now, so ws[1] stays
    // null.
    TextHolder last = holders.get(holders.size() - 1);
    if (isText(last)) {
      String text = last.getText();
      int i = text.length();
      while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
        i--;
      }
      if (i < text.length()) {
        ws[1] = text.substring(i);
        holders.set(holders.size() - 1, new TextHolder(text.substring(0, i)));
      }
    }
    // Content with nothing cut is returned as is, not rebuilt.
    if (ws[0] == null && ws[1] == null) {
      return content;
    }
    return rebuild(holders, content.getType());
  }

  private static boolean isText(TextHolder holder) {
    // Exact class, not instanceof: TextHolder subclasses are never trimmed, even when they carry
    // text.
    return holder.getClass() == TextHolder.class && holder.getText() != null;
  }

  /** A content with the holders, keeping isolated placeables isolated. */
  static TranslatableContent rebuild(List<TextHolder> holders, TranslatableContentType type) {
    XliffTranslatableContentBuilder b = new XliffTranslatableContentBuilder(type);
    for (TextHolder h : holders) {
      if (h instanceof TypedPlaceable) {
        TypedPlaceable p = (TypedPlaceable) h;
        // Isolated placeables must go through addIsolatedPlaceable or they lose that state.
        if (p.isIsolated()) {
          b.addIsolatedPlaceable(p);
        } else {
          b.addPlaceable(p);
        }
      } else {
        // Any other holder, including a TextHolder subclass that is not a TypedPlaceable, is
        // reduced to its text.
        b.addText(h.getText());
      }
    }
    return b.getTranslatableContent();
  }

  /**
   * Replaces the segments with one per content, each content the source of its segment; targets
   * and kept whitespace are dropped.
   */
  public void updateSegmentation(TranslatableContent[] contents) {
    if (TxlfXml.is(_element, XliffTag.SEGMENT)) {
      // a trans-unit directly in the body becomes the group of the new segments
      Map<String, String> userAttributes = getUserAttributes();
      _element.clearContent();
      _element.setQName(TxlfXml.q(XliffTag.GROUP));
      addUserAttributes(userAttributes);
    } else {
      // Other children, such as the prop-group, stay.
      for (XliffSegment segment : _segments) {
        _element.remove(segment.getElement());
      }
    }
    // Cleared before adding, so the new segment ids restart at "_1".
    _segments.clear();
    for (TranslatableContent content : contents) {
      // No whitespace split: each content becomes a source as given.
      addSegment(content, null, false);
    }
  }

  Element getElement() {
    return _element;
  }

  void attach(XliffDocument document) {
    _document = document;
  }

  public XliffDocument getDocument() {
    return _document;
  }

  public String getId() {
    return _element.attributeValue(XliffAttribute.ID_ATTRIBUTE.attribute());
  }

  /** Changes the id; segment ids made from the old one ("OLD_n") follow. */
  void setId(String id) {
    // Taken before the id changes. Changing "4" to "9" turns "4_2" into "9_2"; "41_2" and "x_1" do
    // not start with "4_" and stay.
    String prefix = getId() + "_";
    _element.addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(), id);
    for (XliffSegment segment : _segments) {
      String segmentId = segment.getId();
      if (segmentId != null && segmentId.startsWith(prefix)) {
        segment.getElement().addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(),
            id + "_" + segmentId.substring(prefix.length()));
      }
    }
  }

  public int getSegmentCount() {
    return _segments.size();
  }

  public XliffSegmentIterator getSegmentsIterator() {
    // Walks a copy, so updateSegmentation during the walk does not affect it.
    return new XliffSegmentIterator(_segments);
  }

  List<XliffSegment> getSegments() {
    // Read-only view; segments change only through addSegment and updateSegmentation.
    return Collections.unmodifiableList(_segments);
  }

  /**
   * The paragraph as it is to be written back: for each segment its target when that has content,
   * else its source, with the whitespace kept around it.
   */
  public XliffTranslatedParagraphContent getTranslatedParagraphContent() {
    return new XliffTranslatedParagraphContent(collect(true));
  }

  /** The paragraph's source: each segment's source with its whitespace. */
  public XliffTranslatedParagraphContent getOriginalParagraphContent() {
    return new XliffTranslatedParagraphContent(collect(false));
  }

  /** Like {@link #getTranslatedParagraphContent()}; subs stay XliffSub holders naming their paragraph. */
  public XliffTranslatedParagraphContent2 getTranslatedParagraphContentWithSubs() {
    return new XliffTranslatedParagraphContent2(collect(true));
  }

  public XliffTranslatedParagraphContent2 getOriginalParagraphContentWithSubs() {
    return new XliffTranslatedParagraphContent2(collect(false));
  }

  private List<TextHolder> collect(boolean translated) {
    List<TextHolder> result = new ArrayList<>();
    for (XliffSegment segment : _segments) {
      if (segment.getBeforeWhitespace() != null) {
        result.addAll(segment.getBeforeWhitespace().getTextHolders());
      }
      XliffTarget target = segment.getTarget();
      // A target that is present but empty falls back to the source.
      if (translated && target != null && !target.isEmpty()) {
        result.addAll(target.getTextHolders());
      } else {
        result.addAll(segment.getSource().getTextHolders());
      }
      if (segment.getAfterWhitespace() != null) {
        result.addAll(segment.getAfterWhitespace().getTextHolders());
      }
    }
    return result;
  }

  /** Writes changed segment contents into the group. */
  public void update() {
    for (XliffSegment segment : _segments) {
      segment.update();
    }
  }

  /**
   * Moves the whitespace kept before and after each segment back into its source and target, so
   * the segments alone hold the whole paragraph.
   */
  public void updateFEWhitespace() {
    for (XliffSegment segment : _segments) {
      XliffWhitespace before = segment.getBeforeWhitespace();
      XliffWhitespace after = segment.getAfterWhitespace();
      if (before == null && after == null) {
        continue;
      }
      segment.updateSource(surround(before, segment.getSource(), after));
      // An empty target stays empty rather than becoming whitespace alone, so collect still falls
      // back to the source.
      if (segment.getTarget() != null && !segment.getTarget().isEmpty()) {
        segment.updateTarget(surround(before, segment.getTarget(), after));
      }
      // Cleared once merged in, or collect would output the whitespace twice.
      segment.setWhitespace(true, null);
      segment.setWhitespace(false, null);
      segment.update();
    }
  }

  private static TranslatableContent surround(XliffWhitespace before, AbstractXliffContent content,
      XliffWhitespace after) {
    List<TextHolder> holders = new ArrayList<>();
    if (before != null) {
      holders.addAll(before.getTextHolders());
    }
    holders.addAll(content.getTextHolders());
    if (after != null) {
      holders.addAll(after.getTextHolders());
    }
    return rebuild(holders, TranslatableContentType.SEGMENT);
  }

  public String getDatatype() {
    return _element.attributeValue(XliffAttribute.DATATYPE.attribute());
  }

  public void setDatatype(String datatype) {
    TxlfXml.setAttribute(_element, QName.get(XliffAttribute.DATATYPE.attribute()), datatype);
  }

  public String getExtype() {
    return _element.attributeValue(XliffAttribute.EXTYPE.attribute());
  }

  public void setExtype(String extype) {
    TxlfXml.setAttribute(_element, QName.get(XliffAttribute.EXTYPE.attribute()), extype);
  }

  public String getExtradata() {
    return _element.attributeValue(XliffAttribute.EXTRADATA.attribute());
  }

  public void setExtradata(String extradata) {
    TxlfXml.setAttribute(_element, QName.get(XliffAttribute.EXTRADATA.attribute()), extradata);
  }

  /** The maximum length in characters (maxwidth, size-unit="char"). */
  public void setMaxlen(int maxlen) {
    _element.addAttribute(XliffAttribute.MAXLEN.attribute(), String.valueOf(maxlen));
    // size-unit is fixed to char, so maxwidth counts characters.
    _element.addAttribute("size-unit", "char");
  }

  public void setCanMerge(boolean canMerge) {
    // Only false is stored; true passes null.
    TxlfXml.setTxlf(_element, XliffAttribute.CAN_MERGE.attribute(), canMerge ? null : "false");
  }

  /** The sum of the segments' word counts. */
  public int getWordCount() {
    int result = 0;
    for (XliffSegment segment : _segments) {
      result += segment.getWordCount();
    }
    return result;
  }

  public void addUserAttribute(String name, String value) {
    UserAttributes.put(_element, name, value);
  }

  public void addUserAttributes(Map<String, String> attributes) {
    for (Map.Entry<String, String> e : attributes.entrySet()) {
      addUserAttribute(e.getKey(), e.getValue());
    }
  }

  /** A copy of the user attributes, in the order added. */
  public Map<String, String> getUserAttributes() {
    return UserAttributes.get(_element);
  }

  public String getOriginalBlock() {
    return TxlfXml.getTxlf(_element, ORIGINAL_BLOCK);
  }

  public void setOriginalBlock(String block) {
    TxlfXml.setTxlf(_element, ORIGINAL_BLOCK, block);
  }

  public String getMifParaId() {
    return TxlfXml.getTxlf(_element, MIF_PARA_ID);
  }

  public void setMifParaId(String id) {
    TxlfXml.setTxlf(_element, MIF_PARA_ID, id);
  }

  public String getMifNonParaId() {
    return TxlfXml.getTxlf(_element, MIF_NON_PARA_ID);
  }

  public void setMifNonParaId(String id) {
    TxlfXml.setTxlf(_element, MIF_NON_PARA_ID, id);
  }

  public String getMifParaStringStart() {
    return TxlfXml.getTxlf(_element, MIF_PARA_STRING_START);
  }

  public void setMifParaStringStart(String value) {
    TxlfXml.setTxlf(_element, MIF_PARA_STRING_START, value);
  }

  public String getMifParaStringEnd() {
    return TxlfXml.getTxlf(_element, MIF_PARA_STRING_END);
  }

  public void setMifParaStringEnd(String value) {
    TxlfXml.setTxlf(_element, MIF_PARA_STRING_END, value);
  }

  public String getMifParaSplit() {
    return TxlfXml.getTxlf(_element, MIF_PARA_SPLIT);
  }

  public void setMifParaSplit(String value) {
    TxlfXml.setTxlf(_element, MIF_PARA_SPLIT, value);
  }

  public String getMifParaPlaceableStart() {
    return TxlfXml.getTxlf(_element, MIF_PARA_PLACEABLE_START);
  }

  public void setMifParaPlaceableStart(String value) {
    TxlfXml.setTxlf(_element, MIF_PARA_PLACEABLE_START, value);
  }

  @Override
  public String toString() {
    // Writes pending segment content first, so even toString changes the element.
    update();
    return TxlfXml.toXml(_element);
  }

  /** Walks the segments of a paragraph; usable in a for-each loop as well. */
  public static class XliffSegmentIterator implements Iterator<XliffSegment>, Iterable<XliffSegment> {
    private final Iterator<XliffSegment> _it;

    XliffSegmentIterator(List<XliffSegment> segments) {
      _it = new ArrayList<>(segments).iterator();
    }

    @Override
    public boolean hasNext() {
      return _it.hasNext();
    }

    @Override
    public XliffSegment next() {
      return _it.next();
    }

    @Override
    public Iterator<XliffSegment> iterator() {
      return this;
    }
  }

  /** User attributes as an XLIFF prop-group named "user-attributes". */
  static final class UserAttributes {
    private UserAttributes() {
    }

    static void put(Element owner, String name, String value) {
      Element group = null;
      // With several prop-groups of this name the last one receives the value, while get() reads
      // all of them.
      for (Element g : TxlfXml.children(owner, "prop-group")) {
        if (PROP_GROUP_NAME.equals(g.attributeValue("name"))) {
          group = g;
        }
      }
      // A new group is inserted at position 0.
      if (group == null) {
        group = DocumentHelper.createElement(TxlfXml.q("prop-group"));
        group.addAttribute("name", PROP_GROUP_NAME);
        // prop-groups come before the trans-units of a group
        owner.content().add(0, group);
      }
      for (Element p : TxlfXml.children(group, "prop")) {
        if (name.equals(p.attributeValue("prop-type"))) {
          // An existing prop of the name is overwritten. Null is stored as empty text, so get
          // returns "" for it, not null.
          p.setText(value == null ? "" : value);
          return;
        }
      }
      Element prop = group.addElement(TxlfXml.q("prop"));
      prop.addAttribute("prop-type", name);
      prop.setText(value == null ? "" : value);
    }

    static Map<String, String> get(Element owner) {
      Map<String, String> result = new LinkedHashMap<>();
      for (Element g : TxlfXml.children(owner, "prop-group")) {
        if (PROP_GROUP_NAME.equals(g.attributeValue("name"))) {
          for (Element p : TxlfXml.children(g, "prop")) {
            // A repeated prop-type keeps the last value read.
            result.put(p.attributeValue("prop-type"), p.getText());
          }
        }
      }
      return result;
    }
  }
}
