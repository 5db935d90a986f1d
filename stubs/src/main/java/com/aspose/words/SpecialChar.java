// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** A special character: a symbol, a note or annotation mark, a separator; fields extend it. */
public class SpecialChar extends Inline {
	String text;

	SpecialChar(Document document, String text) {
		super(document);
		this.text = text;
	}

	@Override
	public int getNodeType() {
		return NodeType.SPECIAL_CHAR;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitSpecialChar(this) != VisitorAction.STOP;
	}
}
