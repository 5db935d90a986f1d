// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** A w:tr; its xml keeps w:tblPrEx and w:trPr. */
public class Row extends CompositeNode<Node> {
	public Row(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.ROW;
	}

	@Override
	public String getText() {
		return super.getText() + ControlChar.CELL;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitRowStart(this), () -> visitor.visitRowEnd(this));
	}

	@SuppressWarnings("unchecked")
	public NodeCollection<Cell> getCells() {
		return getChildNodes(NodeType.CELL, false);
	}
}
