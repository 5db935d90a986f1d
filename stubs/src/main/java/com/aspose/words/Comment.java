// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** A comment: its xml is the run with w:commentReference, its content goes back into the comments part. */
public class Comment extends CompositeNode<Node> {
	/** The live w:comment in the comments part. */
	org.apache.xmlbeans.XmlObject target;

	Comment(Document doc) {
		super(doc);
	}

	@Override
	public int getNodeType() {
		return NodeType.COMMENT;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visit(visitor, visitor.visitCommentStart(this), () -> visitor.visitCommentEnd(this));
	}
}
