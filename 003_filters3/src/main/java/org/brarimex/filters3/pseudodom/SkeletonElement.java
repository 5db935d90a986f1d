package org.brarimex.filters3.pseudodom;

import java.util.ArrayList;

/**
 * SkeletonElement is a text non-translatable residue<br>
 * of text files such as headers and footers and custom attributes.<br>
 * It is converted to a skeleton in a Skeleton TXML element.
 */
public class SkeletonElement implements DocumentElement
{
	private StringBuffer m_skeleton = new StringBuffer();
	public SkeletonElement()
	{
	}

	public SkeletonElement(String text)
	{
		appendSkeleton(text);
	}

	/**
	 * 1 marks skeleton elements; the converters switch on this value to choose the cast.
	 */
	public int elementType()
	{
		return 1;
	}

	public void appendSkeleton(String skeleton)
	{
		m_skeleton.append(skeleton);
	}

	/**
	 * Replaces the buffer instead of clearing it, so text appended earlier is dropped.
	 */
	public void setSkeleton(String skeleton)
	{
		m_skeleton = new StringBuffer(skeleton);
	}

	public String getSkeleton()
	{
		return m_skeleton.toString();
	}

	public void toTxml(HeaderAttributes header, XmlWriter writer)
	{
		// The skeleton text is wrapped as a one-item content list so it can go through the same
		// writer call as segment content.
		ArrayList<Object> temp = new ArrayList<Object>();
		temp.add(getSkeleton());
		writer.element("skeleton", null, header, temp);
	}
}
