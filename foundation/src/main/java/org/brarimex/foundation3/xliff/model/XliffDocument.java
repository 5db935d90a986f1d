package org.brarimex.foundation3.xliff.model;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.qamodel.QAModel;
import org.brarimex.foundation3.qamodel.QAModelHelper;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;
import org.brarimex.foundation3.xliff.XliffConstants;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.XliffTag;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableTypeHandler;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * A TXLF document: XLIFF 1.2 with one file element (original, datatype, source and target
 * language), a header (skeleton, user attributes, phases) and a body of paragraphs. Loaded from and
 * saved to a file; the paragraph contents are read when first used, so placeable type handlers
 * added after loading still apply.
 */
public class XliffDocument {
  private static final String QA_MODEL = "qa-model";

  private Document _document;
  private Element _file;
  private Element _header;
  private Element _body;
  private File _xliffFile;
  /**
   * Keyed by paragraph id in body order; the iterator, getSegment and unmergedParagraphs rely on
   * this insertion order.
   */
  private final Map<String, XliffParagraph> _paragraphs = new LinkedHashMap<>();
  private final List<XliffPlaceableTypeHandler> _handlers = new ArrayList<>();
  /**
   * The highest numeric paragraph id registered; new ids count on from it, so they lie above every
   * numeric id here.
   */
  private int _lastParagraphId;
  /** Skeleton text appended since it was last written into the header; null when none. */
  private StringBuilder _skeleton;
  /**
   * True when the loaded root declares the TXLF namespace, or when set through
   * setUseHiddenSegments.
   */
  private boolean _hiddenSegments;

  /**
   * Loads a TXLF file.
   *
   * @throws XliffNotificationException when the file cannot be read or is no XLIFF 1.2 document.
   */
  public XliffDocument(File file) {
    _xliffFile = file;
    try {
      _document = TxlfXml.newReader().read(file);
    } catch (DocumentException ex) {
      throw new XliffNotificationException("Cannot read XLIFF document " + file + ": "
          + ex.getMessage(), ex);
    }
    Element root = _document.getRootElement();
    // Local name and namespace must both match, so an xliff root in another namespace is refused.
    if (!XliffTag.ROOT.tag().equals(root.getName())
        || !XliffConstants.NS_XLIFF12.equals(root.getNamespaceURI())) {
      throw new XliffNotificationException(file + " is not an XLIFF 1.2 document (root element "
          + root.getQualifiedName() + ")");
    }
    // Only the declaration on the root counts, not whether any element uses it.
    _hiddenSegments = root.getNamespaceForURI(XliffConstants.NS_TXLF) != null;
    _file = TxlfXml.child(root, XliffTag.FILE);
    if (_file == null) {
      throw new XliffNotificationException(file + " has no file element");
    }
    _header = TxlfXml.child(_file, XliffTag.HEADER);
    if (_header == null) {
      // A missing header is inserted as the file's first child, ahead of body.
      _header = DocumentHelper.createElement(TxlfXml.q(XliffTag.HEADER));
      _file.content().add(0, _header);
    }
    _body = TxlfXml.child(_file, XliffTag.BODY);
    if (_body == null) {
      _body = _file.addElement(TxlfXml.q(XliffTag.BODY));
    }
    // Only direct groups and trans-units become paragraphs. A repeated id replaces the earlier
    // paragraph in the map, though both elements stay in the body.
    for (Element e : _body.elements()) {
      if (TxlfXml.is(e, XliffTag.GROUP) || TxlfXml.is(e, XliffTag.SEGMENT)) {
        register(new XliffParagraph(this, e));
      }
    }
  }

  /** A new, empty document. */
  public XliffDocument(Locale sourceLocale, String original, String datatype) {
    _document = DocumentHelper.createDocument();
    Element root = _document.addElement(TxlfXml.q(XliffTag.ROOT));
    // A new document leaves _hiddenSegments false; useHiddenSegments then depends on
    // setUseHiddenSegments or a skeleton.
    root.add(TxlfXml.TXLF);
    root.addAttribute("version", XliffConstants.XLIFF_VERSION);
    _file = root.addElement(TxlfXml.q(XliffTag.FILE));
    // Missing values become empty strings so the attributes are present; locale() turns an empty
    // code back into null.
    _file.addAttribute(XliffAttribute.ORIGINAL.attribute(), original == null ? "" : original);
    _file.addAttribute(XliffAttribute.DATATYPE.attribute(),
        XliffDatatypeEnum.normalizeDatatype(datatype == null ? "plaintext" : datatype));
    _file.addAttribute(XliffAttribute.SOURCE_LOCALE.attribute(),
        sourceLocale == null ? "" : sourceLocale.getCode());
    _header = _file.addElement(TxlfXml.q(XliffTag.HEADER));
    _body = _file.addElement(TxlfXml.q(XliffTag.BODY));
  }

  private void register(XliffParagraph paragraph) {
    String id = paragraph.getId();
    _paragraphs.put(id, paragraph);
    try {
      // Ids "3" and "12" leave the counter at 12; "p7" throws here and leaves it unchanged.
      _lastParagraphId = Math.max(_lastParagraphId, Integer.parseInt(id));
    } catch (NumberFormatException ex) {
      // ids that are no numbers do not take part in numbering
    }
  }

  /** The id for the next new paragraph. */
  String nextParagraphId() {
    // Pre-increment: after ids 3 and 12 the next id is "13".
    return String.valueOf(++_lastParagraphId);
  }

  /**
   * Appends a paragraph to the body. A paragraph made for another document, or whose id is
   * already used here, gets a new id.
   */
  public void addParagraph(XliffParagraph paragraph) {
    // A paragraph from elsewhere gets a fresh id even if its own is unused here; setId renames its
    // segment ids with it.
    if (paragraph.getDocument() != this || _paragraphs.containsKey(paragraph.getId())) {
      paragraph.setId(nextParagraphId());
    }
    paragraph.attach(this);
    // Pending segment content is written into the element before the element is moved.
    paragraph.update();
    Element e = paragraph.getElement();
    // dom4j refuses to add an element that still has a parent, so it is detached from its old tree
    // first.
    if (e.getParent() != null) {
      e.detach();
    }
    _body.add(e);
    register(paragraph);
  }

  /** Removes all paragraphs and the skeleton, e.g. when a conversion was cancelled. */
  public void clearContent() {
    // Fails on a disposed document before anything is cleared.
    file();
    _paragraphs.clear();
    _body.clearContent();
    _skeleton = null;
    Element skl = TxlfXml.child(_header, XliffTag.SKELETON);
    if (skl != null) {
      _header.remove(skl);
    }
    // Paragraphs added afterwards are numbered from 1 again.
    _lastParagraphId = 0;
  }

  /**
   * Accessors that use the file or header come through here, so a disposed document fails with
   * this message rather than a NullPointerException.
   */
  private Element file() {
    if (_file == null) {
      throw new IllegalStateException("The XLIFF document was disposed");
    }
    return _file;
  }

  Element getHeaderElement() {
    file();
    return _header;
  }

  /**
   * For each paragraph that has segments of another paragraph, or lost its own to another: a copy
   * holding exactly its own segments (a trans-unit id "PID_n" names its paragraph PID), by id.
   */
  public Map<String, XliffParagraph> unmergedParagraphs() {
    // Trans-unit elements grouped by the paragraph their id names. Example: segment "4_2" found in
    // paragraph 5 belongs to 4 when paragraph 4 exists, and both 4 and 5 are marked changed.
    Map<String, List<Element>> unitsByOwner = new LinkedHashMap<>();
    java.util.Set<String> changed = new java.util.LinkedHashSet<>();
    for (XliffParagraph p : _paragraphs.values()) {
      p.update();
      for (XliffSegment s : p.getSegments()) {
        String id = s.getId();
        // The last underscore splits, so "a_b_3" is owned by "a_b"; sep > 0 rejects an id starting
        // with an underscore.
        int sep = id == null ? -1 : id.lastIndexOf('_');
        String owner = sep > 0 && _paragraphs.containsKey(id.substring(0, sep))
            ? id.substring(0, sep) : p.getId();
        unitsByOwner.computeIfAbsent(owner, k -> new ArrayList<>()).add(s.getElement());
        if (!owner.equals(p.getId())) {
          changed.add(owner);
          changed.add(p.getId());
        }
      }
    }
    Map<String, XliffParagraph> result = new LinkedHashMap<>();
    for (String id : changed) {
      XliffParagraph original = _paragraphs.get(id);
      Element group;
      // A group is copied with its attributes and other children and then emptied of trans-units;
      // a paragraph that was a bare trans-unit gets a new group carrying its id.
      if (original != null && TxlfXml.is(original.getElement(), XliffTag.GROUP)) {
        group = original.getElement().createCopy();
        for (Element unit : TxlfXml.children(group, XliffTag.SEGMENT.tag())) {
          group.remove(unit);
        }
      } else {
        group = DocumentHelper.createElement(TxlfXml.q(XliffTag.GROUP));
        group.addAttribute(XliffAttribute.ID_ATTRIBUTE.attribute(), id);
      }
      // A paragraph that lost all its segments comes back as an empty group.
      for (Element unit : unitsByOwner.getOrDefault(id, Collections.<Element>emptyList())) {
        // Copies, so the document's own tree is not changed.
        group.add(unit.createCopy());
      }
      // The copies are neither registered nor added to the body.
      result.put(id, new XliffParagraph(this, group));
    }
    return result;
  }

  /** Frees the document; it cannot be used afterwards. */
  public void dispose() {
    // Afterwards every method going through file() throws IllegalStateException; the file path is
    // kept.
    _paragraphs.clear();
    _handlers.clear();
    _skeleton = null;
    _document = null;
    _file = null;
    _header = null;
    _body = null;
  }

  /** Writes the document to the file it was loaded from or last saved to. */
  public void save() {
    // A document made in memory has no file until save(File) is called.
    if (_xliffFile == null) {
      throw new IllegalStateException("The XLIFF document has no file yet");
    }
    save(_xliffFile);
  }

  /** Writes the document as UTF-8 XLIFF to the file, which it uses from now on. */
  public void save(File file) {
    file();
    // Pending segment content and buffered skeleton text must reach the tree before it is written,
    // or the file lacks them.
    for (XliffParagraph p : _paragraphs.values()) {
      p.update();
    }
    flushSkeleton();
    // FileOutputStream truncates an existing file first, so a failed write can leave it
    // incomplete.
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      TxlfXml.write(_document, out);
    } catch (IOException ex) {
      throw new IllegalStateException("Cannot write " + file + ": " + ex.getMessage(), ex);
    }
    // Set only after a successful write, so save() keeps using the earlier file after an error.
    _xliffFile = file;
  }

  /** The absolute path of the file the document was loaded from or saved to, or null. */
  public String getSourceXliffAbsolutePath() {
    return _xliffFile == null ? null : _xliffFile.getAbsolutePath();
  }

  public XliffParagraphIterator getParagraphIterator() {
    // Walks a snapshot, so paragraphs added during the walk do not disturb it.
    return new XliffParagraphIterator(new ArrayList<>(_paragraphs.values()));
  }

  /** The paragraph with the id, or null. */
  public XliffParagraph getParagraphById(String id) {
    return _paragraphs.get(id);
  }

  public int getParagraphCount() {
    return _paragraphs.size();
  }

  /** The number of segments of all paragraphs. */
  public int getTotalSegmentCount() {
    int result = 0;
    for (XliffParagraph p : _paragraphs.values()) {
      result += p.getSegmentCount();
    }
    return result;
  }

  /** The segment at the index counted over all paragraphs, from 0. */
  public XliffSegment getSegment(int index) {
    // Example: with paragraphs of 2 and 3 segments, index 3 is the second segment of the second
    // paragraph.
    int i = index;
    for (XliffParagraph p : _paragraphs.values()) {
      if (i < p.getSegmentCount()) {
        return p.getSegments().get(i);
      }
      i -= p.getSegmentCount();
    }
    throw new IndexOutOfBoundsException("No segment " + index);
  }

  public void addPlaceableTypeHandler(XliffPlaceableTypeHandler handler) {
    _handlers.add(handler);
  }

  public List<XliffPlaceableTypeHandler> getPlaceableTypeHandlers() {
    return Collections.unmodifiableList(_handlers);
  }

  public Locale getSourceLocale() {
    return locale(XliffAttribute.SOURCE_LOCALE);
  }

  /** The target locale, or null when the document has none yet. */
  public Locale getTargetLocale() {
    return locale(XliffAttribute.TARGET_LOCALE);
  }

  public void setTargetLocale(Locale locale) {
    TxlfXml.setAttribute(file(), QName.get(XliffAttribute.TARGET_LOCALE.attribute()),
        locale == null ? null : locale.getCode());
  }

  private Locale locale(XliffAttribute attribute) {
    String code = file().attributeValue(attribute.attribute());
    // An empty code, as the new-document constructor writes for a null locale, gives null.
    return code == null || code.isEmpty() ? null : Locale.makeLocale(code);
  }

  public String getDatatype() {
    return file().attributeValue(XliffAttribute.DATATYPE.attribute());
  }

  /** The original attribute: the source file name the document was converted from. */
  public String getOriginalFile() {
    return file().attributeValue(XliffAttribute.ORIGINAL.attribute());
  }

  public String getFiltersVersion() {
    return txlf(XliffAttribute.FILTERS_VERSION);
  }

  public void setFiltersVersion(String version) {
    setTxlf(XliffAttribute.FILTERS_VERSION, version);
  }

  public String getTargetEncoding() {
    return txlf(XliffAttribute.TARGET_ENCODING);
  }

  public void setTargetEncoding(String encoding) {
    setTxlf(XliffAttribute.TARGET_ENCODING, encoding);
  }

  public String getTargetEol() {
    return txlf(XliffAttribute.TARGET_EOL);
  }

  public void setTargetEol(String eol) {
    setTxlf(XliffAttribute.TARGET_EOL, eol);
  }

  public void setMd5checksum(String md5) {
    setTxlf(XliffAttribute.MD5_CHECKSUM, md5);
  }

  public int getWordCount() {
    return TxlfXml.getTxlfInt(file(), XliffAttribute.WORD_COUNT.attribute(), 0);
  }

  public void setWordCount(int wordCount) {
    setTxlf(XliffAttribute.WORD_COUNT, String.valueOf(wordCount));
  }

  public boolean isOutForReview() {
    return Boolean.parseBoolean(txlf(XliffAttribute.OUT_FOR_REVIEW));
  }

  public void setOutForReview(boolean outForReview) {
    // Only true is stored; false passes null, which parseBoolean reads back as false.
    setTxlf(XliffAttribute.OUT_FOR_REVIEW, outForReview ? "true" : null);
  }

  /** The editor options, or null when the document has none. */
  public EditorOptions getEditorOptions() {
    String value = txlf(XliffAttribute.EDITOR_OPTIONS);
    return value == null ? null : EditorOptions.readFromAttribute(value);
  }

  public void setEditorOptions(EditorOptions options) {
    setTxlf(XliffAttribute.EDITOR_OPTIONS, options == null ? null : options.persistToAttribute());
  }

  /** The QA model stored with the document, or null. */
  public QAModel getQaModel() {
    String xml = TxlfXml.getTxlf(file(), QA_MODEL);
    return xml == null ? null : QAModelHelper.getObjectFromXML(xml);
  }

  public void setQaModel(QAModel model) {
    TxlfXml.setTxlf(file(), QA_MODEL, model == null ? null : QAModelHelper.export(model));
  }

  /**
   * Whether the document keeps its paragraphs as hidden segments, which merging needs: a TXLF read
   * from a file (its root declares the TXLF namespace), a document DefaultXliffBuilder makes, or
   * one that holds a skeleton.
   */
  public boolean useHiddenSegments() {
    // Never creates a skeleton; an existing one counts even when _hiddenSegments is false.
    return _hiddenSegments || skeletonElement(false) != null;
  }

  public void setUseHiddenSegments(boolean hiddenSegments) {
    _hiddenSegments = hiddenSegments;
  }

  /** The skeleton text, or null when the document holds none. */
  public String getSkeletonText() {
    // Buffered appends are written first so the returned text is complete.
    flushSkeleton();
    Element internal = skeletonElement(false);
    return internal == null ? null : internal.getText();
  }

  /** The skeleton as a stream source, or null when the document holds none. */
  public Skeleton getSkeleton() {
    String text = getSkeletonText();
    return text == null ? null : new Skeleton(text);
  }

  /** Appends to the skeleton kept in header/skl/internal-file. */
  public void appendSkeleton(String text) {
    if (_skeleton == null) {
      // The buffer starts from the stored text, so appends extend it rather than replace it; the
      // skl element is created here if missing.
      _skeleton = new StringBuilder(skeletonElement(true).getText());
    }
    // Appends stay in memory until flushSkeleton, which writes the whole text once.
    _skeleton.append(text);
  }

  private void flushSkeleton() {
    if (_skeleton != null) {
      // setText replaces the element text; the buffer already holds the old text in front.
      skeletonElement(true).setText(_skeleton.toString());
      _skeleton = null;
    }
  }

  private Element skeletonElement(boolean create) {
    // getHeaderElement fails on a disposed document.
    Element skl = TxlfXml.child(getHeaderElement(), XliffTag.SKELETON);
    if (skl == null) {
      if (!create) {
        return null;
      }
      skl = DocumentHelper.createElement(TxlfXml.q(XliffTag.SKELETON));
      // skl is the first child of header
      _header.content().add(0, skl);
    }
    Element internal = TxlfXml.child(skl, XliffTag.INTERNAL_FILE);
    // Without create, an skl that lacks internal-file gives null; a new internal-file is marked
    // form="text".
    if (internal == null && create) {
      internal = skl.addElement(TxlfXml.q(XliffTag.INTERNAL_FILE));
      internal.addAttribute(XliffAttribute.FORM.attribute(), "text");
    }
    return internal;
  }

  /** A copy of the document's user attributes. */
  public Map<String, String> getUserAttributes() {
    return XliffParagraph.UserAttributes.get(getHeaderElement());
  }

  public void addUserAttribute(String name, String value) {
    XliffParagraph.UserAttributes.put(getHeaderElement(), name, value);
  }

  /** The phases and tools of the header. */
  public XliffHeader getHeader() {
    return new XliffHeader(getHeaderElement());
  }

  /** The raw filter configuration string, or null. */
  String getConfigurationString() {
    return txlf(XliffAttribute.FILTER_CONFIGURATION);
  }

  /**
   * The filter configuration the document was converted with. With a converter the stored string
   * is parsed by it (which may give null); without one, the string itself is returned under the
   * key {@link XliffAttribute#FILTER_CONFIGURATION}.
   */
  public Configuration getConfiguration(XliffConfigurationConverter converter) {
    String value = getConfigurationString();
    if (converter != null) {
      return converter.createConfigurationObject(value);
    }
    BaseConfiguration result = new BaseConfiguration();
    // Without this, BaseConfiguration would split a stored string containing commas into a list of
    // values.
    result.setDelimiterParsingDisabled(true);
    if (value != null) {
      result.addProperty(XliffAttribute.FILTER_CONFIGURATION.attribute(), value);
    }
    return result;
  }

  public void setConfigurationString(String value) {
    setTxlf(XliffAttribute.FILTER_CONFIGURATION, value);
  }

  private String txlf(XliffAttribute attribute) {
    return TxlfXml.getTxlf(file(), attribute.attribute());
  }

  private void setTxlf(XliffAttribute attribute, String value) {
    TxlfXml.setTxlf(file(), attribute.attribute(), value);
  }

  /** A document's skeleton; its value is the UTF-8 text. */
  public static class Skeleton {
    private final String _text;

    Skeleton(String text) {
      _text = text;
    }

    public java.io.InputStream getValue() {
      // Each call returns a new stream over the same text.
      return new java.io.ByteArrayInputStream(_text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
  }

  /** Walks the paragraphs in document order; usable in a for-each loop as well. */
  public static class XliffParagraphIterator implements Iterator<XliffParagraph>, Iterable<XliffParagraph> {
    private final Iterator<XliffParagraph> _it;

    XliffParagraphIterator(List<XliffParagraph> paragraphs) {
      _it = paragraphs.iterator();
    }

    @Override
    public boolean hasNext() {
      return _it.hasNext();
    }

    @Override
    public XliffParagraph next() {
      return _it.next();
    }

    @Override
    public Iterator<XliffParagraph> iterator() {
      // Returns itself, so it can be looped over only once.
      return this;
    }
  }
}
