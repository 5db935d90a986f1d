// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.Iterator;
import java.util.List;

public class BookmarkCollection implements Iterable<Bookmark> {
	private final List<Bookmark> bookmarks;

	BookmarkCollection(List<Bookmark> bookmarks) {
		this.bookmarks = bookmarks;
	}

	@Override
	public Iterator<Bookmark> iterator() {
		return bookmarks.iterator();
	}
}
