// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** A header or footer part; its content is written back into that part. */
public class HeaderFooter extends CompositeNode<Node> {
	/** The live w:hdr or w:ftr of the part. */
	org.apache.xmlbeans.XmlObject target;

	HeaderFooter(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.HEADER_FOOTER;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitHeaderFooterStart(this), () -> visitor.visitHeaderFooterEnd(this));
	}
}
