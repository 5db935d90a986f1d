// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** Its xml is the w:bookmarkStart element; the end finds its name through the id. */
public class BookmarkStart extends Node {
	String name;

	BookmarkStart(Document document, String name) {
		super(document);
		this.name = name;
	}

	@Override
	public int getNodeType() {
		return NodeType.BOOKMARK_START;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitBookmarkStart(this) != VisitorAction.STOP;
	}
}
