// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/** A w:p; its xml keeps the w:pPr. */
public class Paragraph extends CompositeNode<Node> {
	/** For a paragraph read from .doc: where its text starts and ends (mark excluded), and that text. */
	int docStart = -1;
	int docEnd;
	String docText;
	/** Its story (0 main text, 1 footnotes, 2 endnotes) and its index among that story's paragraphs. */
	int docStory;
	int docIndex;
	public Paragraph(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.PARAGRAPH;
	}

	@Override
	public String getText() {
		return super.getText() + ControlChar.PARAGRAPH_BREAK;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitParagraphStart(this), () -> visitor.visitParagraphEnd(this));
	}

	XmlObject pPr(boolean create) {
		if (xml == null) {
			if (!create)
				return null;
			xml = PoiXml.element("p");
		}
		return create ? PoiXml.ensureFirst(xml, "pPr") : PoiXml.child(xml, "pPr");
	}

	public ParagraphFormat getParagraphFormat() {
		return new ParagraphFormat(this);
	}

	public ListFormat getListFormat() {
		return new ListFormat(this);
	}

	public boolean isListItem() {
		return getListFormat().numId() > 0;
	}

	/** Joins the next paragraph into this one (its paragraph mark was removed). */
	void joinNext() {
		Node next = getNextSibling();
		if (next instanceof Paragraph) {
			for (Node child : ((Paragraph) next).children.toArray(new Node[0]))
				appendChild(child);
			next.parent.removeChild(next);
		}
	}
}
