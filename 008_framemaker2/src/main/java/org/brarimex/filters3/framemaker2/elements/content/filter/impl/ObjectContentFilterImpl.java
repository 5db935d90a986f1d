/*
 * Splits an object list around the span of required object types. The first and last objects whose
 * type is in the set bound the main content, and everything outside them becomes leading or
 * trailing content. filterContent finds both bounds by scanning forward and backward, then cuts
 * the list into three subList views. It appends those views into a new FilteredObjectContentImpl,
 * so the result holds its own lists rather than views of the input.
 */
package org.brarimex.filters3.framemaker2.elements.content.filter.impl;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.brarimex.filters3.framemaker2.elements.MifObject;
import org.brarimex.filters3.framemaker2.elements.MifObjectType;
import org.brarimex.filters3.framemaker2.elements.content.FilteredObjectContent;
import org.brarimex.filters3.framemaker2.elements.content.filter.ObjectContentFilter;
import org.brarimex.filters3.framemaker2.elements.content.impl.FilteredObjectContentImpl;

public class ObjectContentFilterImpl implements ObjectContentFilter {

	/**
	 * Types that mark the main span. The field is never null after construction, because a null
	 * argument is replaced with an empty set.
	 */
	private Set<MifObjectType> _requiredObjects;

	public ObjectContentFilterImpl(Set<MifObjectType> requiredObjects) {
		_requiredObjects = requiredObjects != null ? requiredObjects : Collections.emptySet();
	}

	@Override
	public FilteredObjectContent filterContent(List<MifObject> objectContent) {
		Set<MifObjectType> requiredObjects = getRequiredObjects();
		FilteredObjectContent filteredObjectContent = new FilteredObjectContentImpl();
		// An empty required set leaves nothing to anchor a split, so the input goes whole into
		// main content; an empty input takes the same shortcut. A null input list throws here.
		if (requiredObjects.isEmpty() || objectContent.isEmpty()) {
			filteredObjectContent.addToMainContent(objectContent);
			return filteredObjectContent;
		}
		// Both indices are -1 together or both valid, because the two scans test the same set over
		// the same list.
		int firstRequiredObjectIndex = findFirstOccurenceOfRequiredObject(requiredObjects, objectContent);
		int lastRequiredObjectIndex = findLastOccurenceOfRequiredObject(requiredObjects, objectContent);
		// Example: types [X, TEXT, Y, CHAR, Z] give leading [X], main [TEXT, Y, CHAR], trailing
		// [Z]. With no required object at all, the whole input is main content.
		filteredObjectContent.addToLeadingContent(extractLeadingContent(objectContent, firstRequiredObjectIndex));
		filteredObjectContent
				.addToMainContent(extractMainContent(objectContent, firstRequiredObjectIndex, lastRequiredObjectIndex));
		filteredObjectContent.addToTrailingContent(extractTrailingContent(objectContent, lastRequiredObjectIndex));
		return filteredObjectContent;
	}

	private List<MifObject> extractLeadingContent(List<MifObject> objectContent, int firstRequiredObjectIndex) {
		if (firstRequiredObjectIndex >= 0) {
			return objectContent.subList(0, firstRequiredObjectIndex);
		}

		return Collections.emptyList();
	}

	private List<MifObject> extractMainContent(List<MifObject> objectContent, int firstRequiredObjectIndex,
			int lastRequiredObjectIndex) {
		// When first is -1, the whole input is returned, as in the no-required-object case above.
		// Otherwise the exclusive end of last + 1 keeps the last required object inside main
		// content.
		if (firstRequiredObjectIndex >= 0 && lastRequiredObjectIndex < objectContent.size()) {
			return objectContent.subList(firstRequiredObjectIndex, lastRequiredObjectIndex + 1);
		}

		return objectContent;
	}

	private List<MifObject> extractTrailingContent(List<MifObject> objectContent, int lastRequiredObjectIndex) {
		int objectContentSize = objectContent.size();
		if (lastRequiredObjectIndex >= 0 && (lastRequiredObjectIndex + 1) < objectContentSize) {
			return objectContent.subList(lastRequiredObjectIndex + 1, objectContentSize);
		}

		return Collections.emptyList();
	}

	private int findFirstOccurenceOfRequiredObject(Set<MifObjectType> requiredObjects, List<MifObject> objectContent) {
		for (int i = 0; i < objectContent.size(); i++) {
			if (requiredObjects.contains(objectContent.get(i).getObjectType())) {
				return i;
			}
		}

		return -1;
	}

	private int findLastOccurenceOfRequiredObject(Set<MifObjectType> requiredObjects,
			List<MifObject> objectContent) {
		for (int i = objectContent.size() - 1; i >= 0; i--) {
			if (requiredObjects.contains(objectContent.get(i).getObjectType())) {
				return i;
			}
		}

		return -1;
	}

	private Set<MifObjectType> getRequiredObjects() {
		return _requiredObjects;
	}

}
