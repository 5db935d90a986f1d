// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.xmlbeans.XmlObject;

/**
 * Writes into a document at a cursor: before the current node, or at the end of the current paragraph
 * when there is no current node.
 */
public class DocumentBuilder implements RunProps {
	private static final AtomicInteger NEXT_BOOKMARK = new AtomicInteger(800000);
	private final Document document;
	private Paragraph paragraph;
	private Node current;
	private XmlObject font = PoiXml.element("rPr");
	private final Deque<XmlObject> fonts = new ArrayDeque<>();
	private Table table;
	private Row row;
	private Cell cell;
	private Paragraph afterTable;

	public DocumentBuilder(Document doc) {
		this.document = doc;
		Node first = doc.getChild(NodeType.PARAGRAPH, 0, true);
		if (first == null) {
			Body body = (Body) doc.getChild(NodeType.BODY, 0, true);
			first = body.appendChild(new Paragraph(doc));
		}
		paragraph = (Paragraph) first;
		current = paragraph.getFirstChild();
	}

	public Document getDocument() {
		return document;
	}

	@Override
	public XmlObject rPr(boolean create) {
		return font;
	}

	@Override
	public List<XmlObject> inherited() {
		return Document.inheritedRunProps(document, font, paragraph);
	}

	public Font getFont() {
		return new Font(this);
	}

	public void pushFont() {
		fonts.push(PoiXml.detach(font));
	}

	public void popFont() {
		if (!fonts.isEmpty())
			font = fonts.pop();
	}

	public void setBold(boolean value) {
		getFont().setBold(value);
	}

	public Node getCurrentNode() {
		return current;
	}

	public Paragraph getCurrentParagraph() {
		return paragraph;
	}

	public ParagraphFormat getParagraphFormat() {
		return paragraph.getParagraphFormat();
	}

	public PageSetup getPageSetup() {
		Node section = paragraph;
		while (section != null && !(section instanceof Section))
			section = section.parent;
		return new PageSetup(section != null ? (Section) section : (Section) document.getFirstChild());
	}

	/** Moves to an inline node, or to the end of a paragraph; the font becomes the formatting there. */
	public void moveTo(Node node) {
		if (node instanceof Paragraph) {
			paragraph = (Paragraph) node;
			current = null;
		} else {
			Node p = node;
			while (p != null && !(p instanceof Paragraph))
				p = p.parent;
			if (p == null)
				throw new IllegalArgumentException("The node is not in a paragraph.");
			paragraph = (Paragraph) p;
			current = node;
		}
		Node formatted = current instanceof Inline ? current
				: current == null ? paragraph.getLastChild() : current.getPreviousSibling();
		if (formatted instanceof Inline && ((Inline) formatted).rPr(false) != null) {
			font = PoiXml.detach(((Inline) formatted).rPr(false));
			PoiXml.removeChildren(font, kept(font));
		}
	}

	/** Names of the formatting elements a copied w:rPr keeps (all but revision markup). */
	private static String[] kept(XmlObject rPr) {
		List<String> keep = new ArrayList<>();
		for (XmlObject o : PoiXml.children(rPr)) {
			String n = PoiXml.local(o);
			if (RevisionMark.of(o) == null && !n.equals("rPrChange"))
				keep.add(n);
		}
		return keep.toArray(new String[0]);
	}

	private void insert(Node node) {
		if (document.trackAuthor != null && !(node instanceof Paragraph))
			node.revision = RevisionMark.create(RevisionType.INSERTION, document.trackAuthor);
		if (current != null && current.parent != null)
			current.parent.insertBefore(node, current);
		else
			paragraph.appendChild(node);
	}

	public Run write(String text) {
		Run run = new Run(document, text);
		run.xml = PoiXml.element("r");
		if (!PoiXml.children(font).isEmpty())
			PoiXml.append(run.xml, font);
		insert(run);
		return run;
	}

	public Node insertNode(Node node) {
		insert(node);
		return node;
	}

	public void writeln(String text) {
		write(text);
		insertParagraph();
	}

	public void writeln() {
		insertParagraph();
	}

	/** Breaks the paragraph at the cursor; the cursor stays before the same node, in the new paragraph. */
	public Paragraph insertParagraph() {
		Paragraph next = new Paragraph(document);
		XmlObject pPr = paragraph.pPr(false);
		if (pPr != null) {
			next.xml = PoiXml.element("p");
			PoiXml.append(next.xml, pPr);
		}
		paragraph.parent.insertAfter(next, paragraph);
		if (current != null && current.parent == paragraph) {
			int from = paragraph.children.indexOf(current);
			for (Node n : new ArrayList<>(paragraph.children.subList(from, paragraph.children.size())))
				next.appendChild(n);
		}
		paragraph = next;
		return next;
	}

	public BookmarkStart startBookmark(String name) {
		BookmarkStart start = new BookmarkStart(document, name);
		start.xml = PoiXml.element("bookmarkStart");
		PoiXml.setAttr(start.xml, "id", String.valueOf(NEXT_BOOKMARK.incrementAndGet()));
		PoiXml.setAttr(start.xml, "name", name);
		insert(start);
		return start;
	}

	public BookmarkEnd endBookmark(String name) {
		BookmarkEnd end = new BookmarkEnd(document, name);
		end.xml = PoiXml.element("bookmarkEnd");
		String id = null;
		for (Node n = document; n != null; n = n.nextPreOrder(document))
			if (n instanceof BookmarkStart && name.equals(((BookmarkStart) n).name))
				id = PoiXml.attr(n.xml, "id");
		PoiXml.setAttr(end.xml, "id", id);
		insert(end);
		return end;
	}

	/** A HYPERLINK field with the given display text; isBookmark makes the address a bookmark name. */
	public Field insertHyperlink(String displayText, String urlOrBookmark, boolean isBookmark) {
		FieldStart start = new FieldStart(document, 88);
		start.xml = DocxReader.fldCharRun(font, "begin");
		insert(start);
		write(" HYPERLINK " + (isBookmark ? "\\l " : "") + "\"" + urlOrBookmark + "\" ");
		FieldSeparator sep = new FieldSeparator(document, 88);
		sep.xml = DocxReader.fldCharRun(font, "separate");
		insert(sep);
		write(displayText);
		FieldEnd end = new FieldEnd(document, 88);
		end.xml = DocxReader.fldCharRun(font, "end");
		insert(end);
		start.separator = sep;
		start.end = end;
		sep.start = start;
		end.start = start;
		return new Field(start);
	}

	/** Starts a table before the current paragraph. */
	public Table startTable() {
		table = new Table(document);
		table.xml = PoiXml.parse("<w:tbl xmlns:w=\"" + PoiXml.W + "\"><w:tblPr><w:tblW w:w=\"0\" w:type=\"auto\"/>"
				+ "<w:tblBorders><w:top w:val=\"single\" w:sz=\"4\"/><w:left w:val=\"single\" w:sz=\"4\"/>"
				+ "<w:bottom w:val=\"single\" w:sz=\"4\"/><w:right w:val=\"single\" w:sz=\"4\"/>"
				+ "<w:insideH w:val=\"single\" w:sz=\"4\"/><w:insideV w:val=\"single\" w:sz=\"4\"/></w:tblBorders>"
				+ "</w:tblPr><w:tblGrid/></w:tbl>");
		table.xml = PoiXml.child(table.xml, "tbl");
		afterTable = paragraph;
		paragraph.parent.insertBefore(table, paragraph);
		row = null;
		return table;
	}

	public Cell insertCell() {
		if (row == null) {
			row = new Row(document);
			table.appendChild(row);
		}
		Cell previous = cell != null && cell.parent == row ? cell : null;
		cell = new Cell(document);
		if (previous != null && previous.xml != null)
			cell.xml = PoiXml.detach(previous.xml);
		row.appendChild(cell);
		Paragraph p = new Paragraph(document);
		cell.appendChild(p);
		paragraph = p;
		current = null;
		return cell;
	}

	public CellFormat getCellFormat() {
		// A cell made here has no parent, so insertCell never copies its formatting, unlike
		// Aspose.Words, where this formatting applies to the next cell.
		if (cell == null)
			cell = new Cell(document);
		return cell.getCellFormat();
	}

	public Row endRow() {
		Row ended = row;
		row = null;
		return ended;
	}

	public Table endTable() {
		Table ended = table;
		int columns = 0;
		for (Node r : ended.children)
			columns = Math.max(columns, ((Row) r).children.size());
		XmlObject grid = PoiXml.child(ended.xml, "tblGrid");
		for (int i = 0; i < columns; i++)
			PoiXml.setAttr(PoiXml.appendNew(grid, PoiXml.W, "gridCol"), "w", String.valueOf(9000 / Math.max(1, columns)));
		table = null;
		row = null;
		cell = null;
		paragraph = afterTable;
		current = paragraph.getFirstChild();
		return ended;
	}
}
