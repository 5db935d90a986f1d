/*
 * Keeps an ordered list of segments and wraps each WordObject list that is added in a new
 * BilingualSegmentTranslatableObjects.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import java.util.LinkedList;
import java.util.List;

import org.brarimex.filters3.msoffice.word.WordObject;

public class BilingualSegmentsTranslatableObjects
{
	private LinkedList<BilingualSegmentTranslatableObjects> _segments = new LinkedList<BilingualSegmentTranslatableObjects>();

	/**
	 * Stores the given list by reference through setSegmentObjects, so changing that list later
	 * also changes the segment stored here.
	 */
	public void add(List<WordObject> translatableObjects)
	{
		BilingualSegmentTranslatableObjects segment = new BilingualSegmentTranslatableObjects();
		segment.setSegmentObjects(translatableObjects);
		getSegments().add(segment);
	}

	/**
	 * LinkedList.get walks from the nearer end and throws IndexOutOfBoundsException when index is
	 * below 0 or not below size().
	 */
	public BilingualSegmentTranslatableObjects get(int index)
	{
		return getSegments().get(index);
	}

	public LinkedList<BilingualSegmentTranslatableObjects> getSegments()
	{
		return _segments;
	}

	public boolean isEmpty()
	{
		return getSegments().isEmpty();
	}

	public void setSegments(
			LinkedList<BilingualSegmentTranslatableObjects> segments)
	{
		_segments = segments;
	}

	public int size()
	{
		return getSegments().size();
	}

}
