// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** The main text of a section. */
public class Body extends CompositeNode<Node> {
	Body(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.BODY;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitBodyStart(this), () -> visitor.visitBodyEnd(this));
	}
}
