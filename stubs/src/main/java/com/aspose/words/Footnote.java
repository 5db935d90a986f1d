// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

/** A footnote or endnote: its xml is the reference run, its content goes back into the notes part. */
public class Footnote extends CompositeNode<Node> {
	final int footnoteType;
	/** The live w:footnote or w:endnote in its part. */
	XmlObject target;

	Footnote(Document doc, int footnoteType) {
		super(doc);
		this.footnoteType = footnoteType;
	}

	@Override
	public int getNodeType() {
		return NodeType.FOOTNOTE;
	}

	public int getFootnoteType() {
		return footnoteType;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitFootnoteStart(this), () -> visitor.visitFootnoteEnd(this));
	}
}
