// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class GroupShape extends ShapeBase {
	GroupShape(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.GROUP_SHAPE;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitGroupShapeStart(this), () -> visitor.visitGroupShapeEnd(this));
	}
}
