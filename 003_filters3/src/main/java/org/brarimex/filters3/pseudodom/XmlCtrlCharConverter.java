/*
 * Runs each text part of the document through CtrlCharConverter.convertToPua. That covers skeleton
 * strings, and the String items in segmentable content. Element codes other than 1, 2 and 3 fall
 * through the switch unchanged.
 */
package org.brarimex.filters3.pseudodom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.brarimex.filters3.common.CtrlCharConverter;

public class XmlCtrlCharConverter
{
	public static PseudoDom convertChars(PseudoDom pseudodom)
	{
		for (Iterator<DocumentElement> it = pseudodom.iterator(); it.hasNext();)
		{
			DocumentElement de = it.next();

			switch (de.elementType())
			{
			case 1: {
				SkeletonElement elem = (SkeletonElement) de;
				convertChars(elem, elem.getSkeleton());
			}
			break;

			case 2:
			case 3: {
				Segmentable elem = (Segmentable) de;
				convertChars(elem, elem.getContent());
			}
			break;
			}
		}
		return pseudodom;
	}
	
	private static void convertChars(SkeletonElement element, String skeleton)
	{
		element.setSkeleton(CtrlCharConverter.convertToPua(skeleton));
	}

	/**
	 * This builds a new list instead of editing the old one, keeping tags in their positions.
	 * After setContent, a list taken earlier through getContent still holds the unconverted text.
	 */
	private static void convertChars(Segmentable element, List<Object> content)
	{
		ArrayList<Object> newContent = new ArrayList<Object>(content.size());
		for (Object obj : content)
		{
			if (obj instanceof String)
			{
				newContent.add(CtrlCharConverter.convertToPua((String)obj));
			}
			else
			{
				newContent.add(obj);
			}
		}
		element.setContent(newContent);
	}

}
