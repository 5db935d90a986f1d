package org.brarimex.filters3.idml.v2;

import java.util.ArrayList;
import java.util.List;

/**
 * A note made of tag entries, placed before a given entry of the translatable list.
 */
public class IDMLNote {

	
	private List<IDMLTag> translatableList = new ArrayList<IDMLTag>();

	// Where to put the Note: the index into the translatable list of the
	// entry this note goes before.
	private int beforeId;

	/**
	 * The given list is kept as-is, replacing the empty default list.
	 */
	public IDMLNote(List<IDMLTag> translatablelist, int beforeIdx) {
		translatableList = translatablelist;
		this.beforeId = beforeIdx;
	}

	public List<IDMLTag> getTranslatableList() {
		return translatableList;
	}

	public void setTranslatableList(List<IDMLTag> list) {
		translatableList = list;
	}

	public int getBeforeParagraph() {
		return beforeId;
	}

	public void setBeforeParagraph(int idx) {
		beforeId = idx;
	}

}
