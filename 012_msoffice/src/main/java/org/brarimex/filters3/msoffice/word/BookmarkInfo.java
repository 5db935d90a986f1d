/*
 * Value object that holds a bookmark name given at construction and has no setter to change it.
 */
package org.brarimex.filters3.msoffice.word;

public class BookmarkInfo {
	private String _bookmarkName;

	public BookmarkInfo(String bookmarkName) {
		_bookmarkName = bookmarkName;
	}

	public String getBookmarkName() {
		return _bookmarkName;
	}
}
