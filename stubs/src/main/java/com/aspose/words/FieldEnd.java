// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class FieldEnd extends FieldChar {
	FieldEnd(Document document, int fieldType) {
		super(document, "\u0015", fieldType);
	}

	@Override
	public int getNodeType() {
		return NodeType.FIELD_END;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitFieldEnd(this) != VisitorAction.STOP;
	}
}
