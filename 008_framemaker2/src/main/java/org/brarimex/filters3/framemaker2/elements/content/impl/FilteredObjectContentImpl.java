/*
 * Keeps the three parts of a filter result in separate ArrayLists. The add methods copy the given
 * element references, so later structural changes to a source list or subList do not reach these
 * parts. The getters hand out the live lists, so a caller's edits to a returned list show up in
 * later reads.
 */
package org.brarimex.filters3.framemaker2.elements.content.impl;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.content.FilteredObjectContent;

public class FilteredObjectContentImpl implements FilteredObjectContent {

	private List<MifObject> _leadingContent = new ArrayList<>();

	private List<MifObject> _mainContent = new ArrayList<>();

	private List<MifObject> _trailingContent = new ArrayList<>();

	@Override
	public void addToLeadingContent(List<MifObject> mifObjects) {
		getLeadingContent().addAll(mifObjects);
	}

	@Override
	public void addToMainContent(List<MifObject> mifObjects) {
		getMainContent().addAll(mifObjects);
	}

	@Override
	public void addToTrailingContent(List<MifObject> mifObjects) {
		getTrailingContent().addAll(mifObjects);
	}

	@Override
	public List<MifObject> getLeadingContent() {
		return _leadingContent;
	}

	@Override
	public List<MifObject> getMainContent() {
		return _mainContent;
	}

	@Override
	public List<MifObject> getTrailingContent() {
		return _trailingContent;
	}

}
