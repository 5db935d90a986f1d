// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** Its xml is the w:commentRangeStart element. */
public class CommentRangeStart extends Node {
	CommentRangeStart(Document document) {
		super(document);
	}

	@Override
	public int getNodeType() {
		return NodeType.COMMENT_RANGE_START;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitCommentRangeStart(this) != VisitorAction.STOP;
	}
}
