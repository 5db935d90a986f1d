/*
 * Keeps an ordered list of WordObjects lists in which the most recently created list is the
 * current one that getOutBoundsList returns. reset starts again from a fresh empty list.
 */
package org.brarimex.filters3.msoffice.word;

import java.util.ArrayList;
import java.util.List;

public class DefaultOutBoundsWordObjects implements OutBoundsWordObjects {

	private List<WordObjects> _outBoundsWordObjects = new ArrayList<WordObjects>();
	
	
	public void createOutBoundsList() {
		WordObjects footnoteList = new WordObjects();
		this.getWordObjectsLists().add(footnoteList);
	}
	
	/**
	 * Precondition: createOutBoundsList must have run since the last reset, or get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public WordObjects getOutBoundsList() {
		return this.getWordObjectsLists().get(this.getWordObjectsLists().size() - 1);
	}
	
	@Override
	public List<WordObjects> getWordObjectsLists() {
		return _outBoundsWordObjects;
	}
	
	public boolean isEmpty() {
		return this.getWordObjectsLists().isEmpty();
	}
	
	@Override
	public void reset() {
		_outBoundsWordObjects = new ArrayList<WordObjects>();
	}
}
