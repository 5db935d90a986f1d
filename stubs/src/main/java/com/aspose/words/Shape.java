// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class Shape extends ShapeBase {
	Shape(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.SHAPE;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitShapeStart(this), () -> visitor.visitShapeEnd(this));
	}
}
