// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** A w:smartTag; its xml keeps w:smartTagPr. */
public class SmartTag extends CompositeNode<Node> {
	public SmartTag(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.SMART_TAG;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitSmartTagStart(this), () -> visitor.visitSmartTagEnd(this));
	}
}
