// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class FieldStart extends FieldChar {
	FieldStart(Document document, int fieldType) {
		super(document, "\u0013", fieldType);
		start = this;
	}

	FieldSeparator separator;
	FieldEnd end;

	@Override
	void cloneContent(Node source, boolean isCloneChildren) {
		super.cloneContent(source, isCloneChildren);
		separator = null;
		end = null;
	}

	@Override
	public int getNodeType() {
		return NodeType.FIELD_START;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitFieldStart(this) != VisitorAction.STOP;
	}
}
