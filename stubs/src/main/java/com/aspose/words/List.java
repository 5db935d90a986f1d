// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** A numbered or bulleted list (a w:num). */
public class List {
	private final int listId;

	List(int listId) {
		this.listId = listId;
	}

	public int getListId() {
		return listId;
	}
}
