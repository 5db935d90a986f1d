/*
 * Groups the paragraph segment groups of footnotes in insertion order, so each added
 * BilingualParagraphSegmentsTranslatableObjects stays in the position it was added.
 */
package org.brarimex.filters3.msoffice.word.bilingual;

import java.util.LinkedList;

public class BilingualFootnoteSegmentsTranslatableObjects
{
	private LinkedList<BilingualParagraphSegmentsTranslatableObjects> _footnoteSegments = new LinkedList<BilingualParagraphSegmentsTranslatableObjects>();

	public void add(BilingualParagraphSegmentsTranslatableObjects paragraphsSegments)
	{
		getFootnoteSegments().add(paragraphsSegments);
	}

	/**
	 * Returns the live list, so any change a caller makes to it also changes this holder.
	 */
	public LinkedList<BilingualParagraphSegmentsTranslatableObjects> getFootnoteSegments()
	{
		return _footnoteSegments;
	}

	public boolean isEmpty()
	{
		return getFootnoteSegments().isEmpty();
	}

	/**
	 * Replaces the list reference; passing null makes add and isEmpty throw NullPointerException.
	 */
	public void setFootnoteSegments(
			LinkedList<BilingualParagraphSegmentsTranslatableObjects> footnoteSegments)
	{
		_footnoteSegments = footnoteSegments;
	}
}
