/*
 * Goes through the document's elements and collapses whitespace inside the text parts of
 * segmentable elements. The list is changed in place, and the same document object is returned.
 */
package org.brarimex.filters3.pseudodom;

import java.util.Iterator;
import java.util.List;

public class WhitespaceNormalizer
{
	public static PseudoDom normalize(PseudoDom result)
	{
		return normalizeWhitespace(result);
	}
	
	private static PseudoDom normalizeWhitespace(PseudoDom result)
	{
		for (Iterator<DocumentElement> it = result.iterator(); it.hasNext();)
		{
			DocumentElement de = it.next();
			switch (de.elementType())
			{
				// Codes 2 and 3 are treated as Segmentable, and codes 2 and 3 are the only ones
				// touched. Any other element passes through unchanged.
				case 2:
				case 3:
				{
					Segmentable elem = (Segmentable)de;
					normalize(elem);
				}
				break;
				default:
				break;
			}
		}
		
		return result;
	}
	
	private static void normalize(Segmentable node)
	{
		List<Object> content = node.getContent();
		
		int max = content.size();
		for (int i = 0; i < max; i++)
		{
			if (content.get(i) instanceof String)
			{
				String text = (String)content.get(i);
				// Each run of whitespace becomes one space but is not trimmed: "a \n\t b" becomes
				// "a b", and " x" stays " x". Tag objects are left alone.
				text = text.replaceAll("\\s+", " ");
				content.set(i, text);
			}
		}
	}

}
