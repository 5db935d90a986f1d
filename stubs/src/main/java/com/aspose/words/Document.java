// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlObject;

/**
 * A Word document: .docx is read and written with POI's XWPF, .doc is read with HWPF (and written back
 * as .doc with its text replaced), and the node tree is built from the file.
 */
public class Document extends CompositeNode<Section> {
	XWPFDocument xwpf;
	HWPFDocument hwpf;
	/** For a .doc: runs read with a tracked change, and where their text starts. */
	final Map<Run, Integer> markedRuns = new HashMap<>();
	String trackAuthor;
	/** Number of insertions and removals of nodes so far. */
	long changes;
	IWarningCallback warningCallback;
	final Map<String, XmlObject> styles = new HashMap<>();
	XmlObject defaultRunProps;
	/** Theme font names by the theme reference a w:rFonts uses (minorHAnsi, majorEastAsia...). */
	final Map<String, String> themeFonts = new HashMap<>();
	private StyleCollection styleCollection;
	final BuiltInDocumentProperties builtIn = new BuiltInDocumentProperties();
	final CustomDocumentProperties custom = new CustomDocumentProperties();

	/** A blank document: one section with one empty paragraph. */
	public Document() throws Exception {
		super(null);
		document = this;
		load(new ByteArrayInputStream(blankDocx()));
	}

	/**
	 * loadOptions is ignored in this stub, unlike Aspose.Words, which applies them when loading.
	 */
	public Document(String fileName, LoadOptions loadOptions) throws Exception {
		super(null);
		document = this;
		try (InputStream in = new FileInputStream(fileName)) {
			load(in);
		}
	}

	/**
	 * loadOptions is ignored here too.
	 */
	public Document(InputStream stream, LoadOptions loadOptions) throws Exception {
		super(null);
		document = this;
		load(stream);
	}

	private static byte[] blankDocx() throws IOException {
		try (XWPFDocument blank = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			blank.createParagraph();
			blank.write(out);
			return out.toByteArray();
		}
	}

	private void load(InputStream stream) throws Exception {
		InputStream in = FileMagic.prepareToCheckMagic(stream);
		FileMagic magic = FileMagic.valueOf(in);
		if (magic == FileMagic.OOXML) {
			// Runs that repeat one formatting compress far below POI's default zip-bomb ratio (1%).
			ZipSecureFile.setMinInflateRatio(Math.min(ZipSecureFile.getMinInflateRatio(), 0.001));
			xwpf = new XWPFDocument(in);
			new DocxReader(this).read();
		} else if (magic == FileMagic.OLE2) {
			hwpf = new HWPFDocument(in);
			new DocReader(this).read();
		} else if (magic == FileMagic.XML) {
			xwpf = new XWPFDocument(new ByteArrayInputStream(DocxReader.flatOpcToDocx(in)));
			new DocxReader(this).read();
		} else
			throw new UnsupportedFileFormatException("Unsupported file format: " + magic);
	}

	@Override
	public int getNodeType() {
		return NodeType.DOCUMENT;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitDocumentStart(this), () -> visitor.visitDocumentEnd(this));
	}

	public Range getRange() {
		return new Range(this);
	}

	public StyleCollection getStyles() {
		if (styleCollection == null)
			styleCollection = new StyleCollection(this, styles.values());
		return styleCollection;
	}

	/** w:pPr or w:rPr elements of a style and the styles it is based on, nearest first. */
	List<XmlObject> styleProps(String styleId, String kind) {
		List<XmlObject> l = new ArrayList<>();
		for (int guard = 0; styleId != null && guard < 20; guard++) {
			XmlObject style = styles.get(styleId);
			if (style == null)
				break;
			XmlObject props = PoiXml.child(style, kind);
			if (props != null)
				l.add(props);
			styleId = PoiXml.val(style, "basedOn");
		}
		return l;
	}

	/** Where a run's formatting comes from when not set directly: its styles, then the defaults. */
	static List<XmlObject> inheritedRunProps(Document doc, XmlObject rPr, Paragraph paragraph) {
		if (doc == null)
			return Collections.emptyList();
		List<XmlObject> l = new ArrayList<>(doc.styleProps(PoiXml.val(rPr, "rStyle"), "rPr"));
		if (paragraph != null)
			l.addAll(doc.styleProps(PoiXml.val(paragraph.pPr(false), "pStyle"), "rPr"));
		if (doc.defaultRunProps != null)
			l.add(doc.defaultRunProps);
		return l;
	}

	public BuiltInDocumentProperties getBuiltInDocumentProperties() {
		return builtIn;
	}

	public CustomDocumentProperties getCustomDocumentProperties() {
		return custom;
	}

	public RevisionCollection getRevisions() {
		return new RevisionCollection(this);
	}

	public boolean hasRevisions() {
		return getRevisions().getCount() > 0;
	}

	public void acceptAllRevisions() {
		getRevisions().acceptAll();
	}

	/**
	 * Has no effect on a document read from .doc or without a settings part, unlike Aspose.Words.
	 */
	public void setTrackRevisions(boolean value) {
		// A file without a settings part does not track revisions.
		if (xwpf != null && xwpf.getSettings() != null)
			xwpf.setTrackRevisions(value);
	}

	/** Changes made from now on are recorded as revisions by the given author. */
	public void startTrackRevisions(String author) {
		trackAuthor = author;
	}

	public void stopTrackRevisions() {
		trackAuthor = null;
	}

	public void setWarningCallback(IWarningCallback callback) {
		warningCallback = callback;
	}

	/**
	 * Table style formatting stays in the table style, which the saved file keeps; nothing to expand.
	 */
	public void expandTableStylesToDirectFormatting() {
	}

	/** Joins neighbouring runs of one paragraph whose formatting and revision are the same. */
	public int joinRunsWithSameFormatting() {
		int joined = 0;
		for (Node p : getChildNodes(NodeType.PARAGRAPH, true).toArray()) {
			Run prev = null;
			for (Node n : ((Paragraph) p).children.toArray(new Node[0])) {
				if (n instanceof Run && prev != null && prev.revision == n.revision
						&& PoiXml.same(prev.rPr(false), ((Run) n).rPr(false))) {
					prev.text += ((Run) n).text;
					((Paragraph) p).removeChild(n);
					joined++;
				} else
					prev = n instanceof Run ? (Run) n : null;
			}
		}
		return joined;
	}

	/** Supports paths of the form //NodeClass (all nodes of that kind). */
	public NodeList selectNodes(String xpath) {
		// Only //Name is handled, unlike Aspose.Words, which evaluates a full XPath expression.
		String name = xpath.replaceFirst("^//", "");
		List<Node> found = new ArrayList<>();
		for (Node n = this; n != null; n = n.nextPreOrder(this))
			if (n.getClass().getSimpleName().equals(name))
				found.add(n);
		return new NodeList(found);
	}

	void warn(String description) {
		if (warningCallback != null)
			warningCallback.warning(new WarningInfo(0x10000, description));
	}

	public void save(String fileName) throws Exception {
		save(fileName, SaveFormat.fromFileName(fileName));
	}

	public void save(String fileName, int saveFormat) throws Exception {
		try (OutputStream out = new FileOutputStream(fileName)) {
			save(out, saveFormat);
		}
	}

	public void save(String fileName, SaveOptions saveOptions) throws Exception {
		save(fileName, saveOptions.saveFormat);
	}

	public void save(OutputStream stream, SaveOptions saveOptions) throws Exception {
		save(stream, saveOptions.saveFormat);
	}

	public void save(OutputStream stream, int saveFormat) throws Exception {
		switch (saveFormat) {
			case SaveFormat.DOC :
			case SaveFormat.DOT :
				// Aspose.Words saves any document as .doc; this stub throws unless the document
				// was read from .doc.
				if (hwpf == null)
					throw new UnsupportedFileFormatException("Saving as .doc is supported only for documents read from .doc.");
				new DocReader(this).write(stream);
				break;
			case SaveFormat.FLAT_OPC :
				new DocxWriter(this).writeFlatOpc(stream);
				break;
			case SaveFormat.RTF :
			case SaveFormat.PDF :
			case SaveFormat.HTML :
			case SaveFormat.TEXT :
				new PlainWriter(this).write(stream, saveFormat);
				break;
			default :
				new DocxWriter(this).write(stream);
		}
	}
}
