// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

public class Bookmark {
	private final BookmarkStart start;

	Bookmark(BookmarkStart start) {
		this.start = start;
	}

	public String getName() {
		return start.getName();
	}

	private BookmarkEnd getBookmarkEnd() {
		for (Node n = start.document; n != null; n = n.nextPreOrder(start.document))
			if (n instanceof BookmarkEnd && start.getName().equals(((BookmarkEnd) n).getName()))
				return (BookmarkEnd) n;
		return null;
	}

	/** Text between the bookmark's start and end. */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		BookmarkEnd end = getBookmarkEnd();
		for (Node n = start.nextPreOrder(start.document); n != null && n != end; n = n.nextPreOrder(start.document))
			if (!n.isComposite())
				sb.append(n.getText());
			else if (n instanceof Paragraph && n != start.parent)
				sb.append(ControlChar.PARAGRAPH_BREAK);
		return sb.toString();
	}

	/** Removes the bookmark, keeping its text. */
	public void remove() {
		BookmarkEnd end = getBookmarkEnd();
		if (end != null && end.parent != null)
			end.parent.removeChild(end);
		if (start.parent != null)
			start.parent.removeChild(start);
	}
}
