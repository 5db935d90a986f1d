/*
 * Gathers the segment groups of one paragraph in the order they are added, and
 * BilingualFootnoteSegmentsTranslatableObjects collects these paragraph groups in turn.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import java.util.LinkedList;

public class BilingualParagraphSegmentsTranslatableObjects
{
	private LinkedList<BilingualSegmentsTranslatableObjects> _paragraphSegments = new LinkedList<BilingualSegmentsTranslatableObjects>();

	public void add(BilingualSegmentsTranslatableObjects segmentsTranslatableObjects)
	{
		getParagraphSegments().add(segmentsTranslatableObjects);

	}

	/**
	 * Hands out the internal list itself, so changes made through it are visible to every holder
	 * of this object.
	 */
	public LinkedList<BilingualSegmentsTranslatableObjects> getParagraphSegments()
	{
		return _paragraphSegments;
	}

	public void setParagraphSegments(
			LinkedList<BilingualSegmentsTranslatableObjects> paragraphSegments)
	{
		_paragraphSegments = paragraphSegments;
	}

}
