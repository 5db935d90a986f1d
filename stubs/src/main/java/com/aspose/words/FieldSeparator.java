// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class FieldSeparator extends FieldChar {
	FieldSeparator(Document document, int fieldType) {
		super(document, "\u0014", fieldType);
	}

	@Override
	public int getNodeType() {
		return NodeType.FIELD_SEPARATOR;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitFieldSeparator(this) != VisitorAction.STOP;
	}
}
