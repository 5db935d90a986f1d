/*
 * Creates a start and end tag pair for one inline TMX element. Setters write into the shared start
 * tag, and setTagType keeps both halves on the same kind. Both toString methods go through
 * mapTmxTag, which folds the extended codes into the TMX names.
 */
package org.brarimex.filters3.pseudodom;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xml.XmlUtils;

public class TagGenerator
{
	/**
	 * Both BX and BPT become bpt, so the X variants differ only in which attributes the start tag
	 * writes. Any other code, including 2, throws a RuntimeException when the tag is rendered.
	 */
	private static final String mapTmxTag(int tag)
	{
		switch (tag)
		{
		case Tag.BPT:
		case Tag.BX:
			return "bpt";
		
		case Tag.EPT:
		case Tag.EX:
			return "ept";

		case Tag.IT:
			return "it";

		case Tag.PH:
		case Tag.X:
			return "ph";

		case Tag.UT:
			return "ut";
		default:
			throw new RuntimeException("wrong tag code");
		}
	}

	/**
	 * Example: tmxTagType BX, x 2, i 1 and type "bold" render as <bpt x="2" i="1" type="bold">.
	 */
	public static class StartTag implements Tag
	{
		public int tmxTagType = UT;
		public int position = POS_NONE;
		public String type = UNKNOWN;
		public String equivText = null;
		public String displayText = null;
		/**
		 * Null means the erasable attribute is left out. TRUE writes "yes" and FALSE writes "no".
		 */
		public Boolean erasable = null;
		public int externalMatchingCount = 0;
		public int internalMatchingCount = 0;

		public String toString(HeaderAttributes header)
		{
			StringBuffer result = new StringBuffer();
			result.append('<').append(mapTmxTag(tmxTagType));
			// The pos attribute is written only for IT.
			if (tmxTagType == IT)
			{
				result.append(' ').append("pos").append("=\"");
				result.append((position == POS_BEGIN) ? "begin" : "end");
				result.append('"');
			}
			result.append(' ').append("x").append("=\"");
			result.append(externalMatchingCount).append('"');
			// Only the paired kinds carry the internal matching index i. PH, IT and UT carry just
			// x.
			if (tmxTagType == BPT || tmxTagType == EPT || tmxTagType == BX || tmxTagType == EX)
			{
				result.append(' ').append("i").append("=\"");
				result.append(internalMatchingCount).append('"');
			}
			// EPT and EX never carry a type. For UT, any value stored in type is ignored.
			if (tmxTagType == BPT || tmxTagType == BX || tmxTagType == IT || tmxTagType == PH)
			{
				result.append(' ').append("type").append("=\"");
				result.append(type).append('"');
			}
			else if (tmxTagType == UT)
			{
				//Add a type of unknown for UT tags.
				result.append(' ').append("type").append("=\"");
				result.append("unknown").append('"');
			}
			if (erasable != null)
			{
				result.append(' ').append("erasable").append("=\"");
				result.append(Boolean.TRUE.equals(erasable) ? "yes" : "no");
				result.append('"');
			}
			// Blank or whitespace-only display text is skipped. Otherwise the text is fully
			// entity-encoded, so quotes cannot break the attribute.
			if (StringUtils.isNotBlank(displayText))
			{
				result.append(" display-text=\"");
				result.append(XmlUtils.encodeXmlEntitiesFull(displayText));
				result.append('"');
			}
			result.append('>');
			return result.toString();
		}
	}

	public static class EndTag implements Tag
	{
		int tmxTagType = UT;

		public String toString(HeaderAttributes header)
		{
			StringBuffer result = new StringBuffer();
			result.append('<').append('/');
			result.append(mapTmxTag(tmxTagType));
			result.append('>');
			return result.toString();
		}
	}

	private StartTag startTag = new StartTag();
	private EndTag endTag = new EndTag();

	public StartTag getStart() { return startTag; }
	public EndTag getEnd() { return endTag; }

	/**
	 * Setting the kind here, and not on one tag directly, keeps the start and end names matched.
	 */
	public void setTagType(int tmxTagType)
	{
		startTag.tmxTagType = tmxTagType;
		endTag.tmxTagType = tmxTagType;
	}

	public void setInlineType(String type)
	{
		startTag.type = type;
	}

	public void setExternalMatching(int count)
	{
		startTag.externalMatchingCount = count;
	}

	public void setInternalMatching(int count)
	{
		startTag.internalMatchingCount = count;
	}

	public int getExternalMatching()
	{
		return startTag.externalMatchingCount;
	}

	public int getInternalMatching()
	{
		return startTag.internalMatchingCount;
	}

	public void setPosition(int position)
	{
		startTag.position = position;
	}

	public void setErasable(Boolean flag)
	{
		startTag.erasable = flag;
	}

	public void setEquivText(String equivText)
	{
		startTag.equivText = equivText;
	}

	public void setDisplayText(String displayText)
	{
		startTag.displayText = displayText;
	}
}
