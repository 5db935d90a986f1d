// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** A section; its xml is the w:sectPr of the body. */
public class Section extends CompositeNode<Node> {
	Section(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.SECTION;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitSectionStart(this), () -> visitor.visitSectionEnd(this));
	}
}
