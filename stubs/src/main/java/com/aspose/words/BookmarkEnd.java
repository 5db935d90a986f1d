// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** Its xml is the w:bookmarkEnd element; the end finds its name through the id. */
public class BookmarkEnd extends Node {
	String name;

	BookmarkEnd(Document document, String name) {
		super(document);
		this.name = name;
	}

	@Override
	public int getNodeType() {
		return NodeType.BOOKMARK_END;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitBookmarkEnd(this) != VisitorAction.STOP;
	}
}
