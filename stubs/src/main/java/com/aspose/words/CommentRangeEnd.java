// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** Its xml is the w:commentRangeEnd element. */
public class CommentRangeEnd extends Node {
	CommentRangeEnd(Document document) {
		super(document);
	}

	@Override
	public int getNodeType() {
		return NodeType.COMMENT_RANGE_END;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitCommentRangeEnd(this) != VisitorAction.STOP;
	}
}
