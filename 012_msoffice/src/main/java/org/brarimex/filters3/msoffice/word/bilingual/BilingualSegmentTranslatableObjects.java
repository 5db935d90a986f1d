/*
 * Wraps a single segment's list of WordObject items; BilingualSegmentsTranslatableObjects.add
 * fills it with the caller's own list.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import java.util.LinkedList;
import java.util.List;

import org.brarimex.filters3.msoffice.word.WordObject;

public class BilingualSegmentTranslatableObjects
{
	private List<WordObject> _segmentObjects = new LinkedList<WordObject>();

	public List<WordObject> getSegmentObjects()
	{
		return _segmentObjects;
	}

	public void setSegmentObjects(List<WordObject> segmentObjects)
	{
		_segmentObjects = segmentObjects;
	}

}
