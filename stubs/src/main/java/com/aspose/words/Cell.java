// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** A w:tc; its xml keeps w:tcPr. */
public class Cell extends CompositeNode<Node> {
	public Cell(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.CELL;
	}

	@Override
	public String getText() {
		return super.getText() + ControlChar.CELL;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitCellStart(this), () -> visitor.visitCellEnd(this));
	}

	public CellFormat getCellFormat() {
		return new CellFormat(this);
	}
}
