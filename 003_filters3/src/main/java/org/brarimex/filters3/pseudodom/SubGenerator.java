/*
 * Builds a matched pair of sub tag objects that share one set of attributes, for use inside
 * segment content. The constructor fills the start tag's fields directly. The end tag carries no
 * state and always renders as a bare closing sub tag. Only subId, type, datatype and the
 * translatable flag affect the text that StartSubTag.toString writes.
 */
package org.brarimex.filters3.pseudodom;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Generates paired sub tags: a start tag carrying the sub attributes and a matching end tag.
 */
public class SubGenerator
{
	public static class StartSubTag implements Tag
	{
		int subId;
		String datatype;
		String extype;
		String type;
		boolean isTranslatable;
		boolean isEntityDecoded;
		/**
		 * Stored by reference, so the map given to the constructor or setter is shared rather than
		 * copied.
		 */
		Map<String,String> customAttributes = null;
		
		public int getSubId()
		{
			return subId;
		}

		public String getDatatype()
		{
			return datatype;
		}

		public String getExtype()
		{
			return extype;
		}

		public String getType()
		{
			return type;
		}

		public boolean isTranslatable()
		{
			return isTranslatable;
		}

		public boolean isEntityDecoded()
		{
			return isEntityDecoded;
		}

		public void setExtype(String extype)
		{
			this.extype = extype;
		}
		
		public Map<String,String> getCustomAttributes()
		{
			return customAttributes;
		}

		public void setCustomAttributes(Map<String, String> customAttrs)
		{
			customAttributes = customAttrs;
		}

		/**
		 * If no map is held yet, the argument itself is stored. Otherwise its entries are merged
		 * into the held map, and later values win on duplicate keys.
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

		/**
		 * Example: subId 3, type "link", not translatable, datatype "html" with header datatype
		 * "html" gives <sub subId="3" type="link" loctype="localizable">.
		 */
		public String toString(HeaderAttributes header)
		{
			StringBuffer result = new StringBuffer();
			result.append('<').append("sub");
			result.append(' ').append("subId").append("=\"").append(subId).append('"');
			// A blank type or the default "text" is left out. Unlike Segmentable, this method
			// writes the value without escaping.
			if (StringUtils.isNotBlank(type) && !type.equals("text"))
			{
				result.append(' ').append("type").append("=\"");
				result.append(type).append('"');
			}
			if (StringUtils.isNotBlank(datatype) && !datatype.equals(header.getDatatype()))
			{
				result.append(' ').append("datatype").append("=\"");
				result.append(datatype).append('"');
			}
			// Text that is not translatable is marked localizable rather than omitted.
			if (!isTranslatable)
			{
				result.append(' ').append("loctype").append("=\"");
				result.append("localizable").append('"');
			}
			result.append('>');
			return result.toString();
		}
	}
	
	public static class EndSubTag implements Tag
	{
		public String toString(HeaderAttributes header)
		{
			StringBuffer result = new StringBuffer();
			result.append("</").append("sub").append('>');
			return result.toString();
		}
	}

	private StartSubTag startTag = new StartSubTag();
	private EndSubTag endTag;
	
	public SubGenerator(String datatype, String extype, String type, int subId, boolean isTranslatable, Map<String,String> customSubAttrs)
	{
		startTag.subId = subId;
		startTag.datatype = datatype;
		startTag.extype = extype;
		startTag.type = type;
		startTag.isTranslatable = isTranslatable;
		startTag.customAttributes = customSubAttrs;
		
		endTag = new EndSubTag();
	}

	public void setEntityDecoded(boolean isEntityDecoded)
	{
		startTag.isEntityDecoded = isEntityDecoded;
	}
	
	public StartSubTag getStart()
	{
		return startTag;
	}

	public EndSubTag getEnd()
	{
		return endTag;
	}

}
