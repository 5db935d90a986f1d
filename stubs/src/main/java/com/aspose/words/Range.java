// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/** The text and bookmarks of a node. */
public class Range {
	private final CompositeNode<?> node;

	Range(CompositeNode<?> node) {
		this.node = node;
	}

	public BookmarkCollection getBookmarks() {
		List<Bookmark> list = new ArrayList<>();
		for (Node n = node; n != null; n = n.nextPreOrder(node))
			if (n instanceof BookmarkStart)
				list.add(new Bookmark((BookmarkStart) n));
		return new BookmarkCollection(list);
	}
}
