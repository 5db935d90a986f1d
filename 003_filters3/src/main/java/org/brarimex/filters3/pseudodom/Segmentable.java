/*
 * Holds the shared state for elements whose content is a mixed list of text strings and inline tag
 * objects, along with the datatype, type, maximum length and custom attributes that describe it.
 * Subclasses pass their own element name to toTxml. toTxml wraps the content list in a single
 * segment with source inside that element, and uses and advances the block counter kept in
 * HeaderAttributes.
 */
package org.brarimex.filters3.pseudodom;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Segmentable is a basis of other document elements<br>
 * which are either purely translatable or contain mixed content.<br>
 * Such elements are converted to segments in a Translatable TXML element.
 */
public abstract class Segmentable implements DocumentElement
{
	/**
	 * Holds text strings and tag objects in document order. Callers that keep this list see append
	 * calls, but not a later setContent swap.
	 */
	protected ArrayList<Object> content = new ArrayList<Object>();
	private String datatype = null;
	private String extype = null;
	private String type = null;
	/**
	 * Zero or less means no maxlen attribute is written.
	 */
	private int maxlen = 0;
	private Map<String,String> customAttributes = null;

	public ArrayList<Object> getContent()
	{
		return content;
	}

	public void setContent(ArrayList<Object> content)
	{
		this.content = content;
	}

	public void append(Object textOrTag)
	{
		content.add(textOrTag);
	}

	public String getDatatype()
	{
		return datatype;
	}

	public void setDatatype(String datatype)
	{
		this.datatype = datatype;
	}

	public String getExtype()
	{
		return extype;
	}

	public void setExtype(String extype)
	{
		this.extype = extype;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public int getMaxlen()
	{
		return maxlen;
	}

	public void setMaxlen(int maxlen)
	{
		this.maxlen = maxlen;
	}

	public Map<String, String> getCustomAttributes()
	{
		return customAttributes;
	}

	public void setCustomAttributes(Map<String, String> customAttrs)
	{
		customAttributes = customAttrs;
	}

	/**
	 * The first non-null map passed in is kept by reference, so later calls write their entries
	 * into that same caller-owned map. On duplicate keys the later value replaces the earlier one.
	 */
	public void addCustomAttributes(Map<String, String> customAttrs)
	{
		if (customAttrs == null)
			return;

		if (customAttributes == null)
			customAttributes = customAttrs;
		else
			customAttributes.putAll(customAttrs);
	}

	protected void toTxml(HeaderAttributes header, XmlWriter writer, String elementName)
	{
		Properties attribs = new Properties();
		// Each call takes the current block id and then advances the header counter, so sibling
		// elements get consecutive ids, for example 5 then 6.
		attribs.setProperty("blockId", Integer.toString(header.getBlockId()));
		header.incrementBlockId();

		// The datatype is written only when it differs from the document-wide datatype in the
		// header.
		if (!StringUtils.isEmpty(datatype)
				&& !datatype.equals(header.getDatatype()))
			attribs.setProperty("datatype", datatype);
		// The default type "text" is left out. Only ampersand and less-than are escaped, so "a&b"
		// is written as "a&amp;b".
		if (!StringUtils.isEmpty(type) && !type.equals("text"))
			attribs.setProperty("type",
					type.replace("&", "&amp;").replace("<", "&lt;"));
		if (maxlen > 0)
			attribs.setProperty("maxlen", Integer.toString(maxlen));
		
		// add custom attributes at the level of the enclosing element
		if (customAttributes != null)
			attribs.putAll(customAttributes);
		
		Properties segmentAttribs = new Properties();
		// Every element gets exactly one segment, numbered 1.
		segmentAttribs.setProperty("segmentId", "1");

		writer.startElement(elementName, attribs);
		writer.startElement("segment", segmentAttribs);
		
		writer.element("source", null, header, getContent());
		// The first endElement closes segment and the second closes the enclosing element.
		writer.endElement();
		writer.endElement();
	}
}
