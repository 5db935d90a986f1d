package org.brarimex.filters3.pseudodom;

/**
 * TranslatableElement is a piece of translatable text<br>
 * with or without inline tags, such as paragraph, table cell, and text caption.
 */
public class TranslatableElement extends Segmentable implements DocumentElement
{
	/**
	 * 2 marks translatable elements; the normalizer and converter cast this code to Segmentable.
	 */
	public int elementType()
	{
		return 2;
	}

	public void toTxml(HeaderAttributes attribute, XmlWriter writer)
	{
		super.toTxml(attribute, writer, "translatable");
	}

}
