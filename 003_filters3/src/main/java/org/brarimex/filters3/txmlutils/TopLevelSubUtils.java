/*
 * Fills the sub elements of a dom4j document from a list of paragraph elements, matching them by
 * subId. For each paragraph, the first sub with that subId under a source element and every such
 * sub under a target element get the paragraph's attributes and a cloned copy of its content. A
 * paragraph named localizable gives the content of its own source or target descendant. Any other
 * paragraph gives its segments' content, with each segment's leading and trailing ws content
 * placed around that segment's source or target text. The paragraphs are only read, never changed.
 */
package org.brarimex.filters3.txmlutils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class TopLevelSubUtils
{
	// converts paragraph to subs
	public static void convertParagraphsToSubs(Document document, ArrayList<Element> paras)
	{

		Element root = document.getRootElement();

		for (Element para : paras)
		{
			// Every paragraph must carry subId, because getValue is called on it without a null
			// check.
			Attribute subId = para.attribute("subId");
			
			// Only the first matching sub under a source is filled, even when several exist.
			Element sourceSub = (Element)root.selectSingleNode("//source//sub[@subId='" + subId.getValue() + "']");

			List<Element> targetSubs = (List<Element>) (List<?>) root.selectNodes("//target//sub[@subId='" + subId.getValue() + "']");

			// A paragraph with no matching source sub still fills its target subs.
			if (sourceSub != null)
			{
				copyParaAttributesToSub(para, sourceSub);
				copySourceContentToSub(para, sourceSub);
			}

			int max = targetSubs.size();
			for (int i=0; i<max; i++)
			{
				Element targetSub = targetSubs.get(i);

				copyParaAttributesToSub(para, targetSub);
				copyTargetContentToSub(para, targetSub);
			}
		}
	}


	// copies all attributes from para except subId and blockId to sub
	// also if para is localizable it will get the loctype attribute as well
	private static void copyParaAttributesToSub(Element para, Element sub)
	{
		sub.addAttribute("subId", null); // clear subId on sub

		if ("localizable".equals(para.getName()))
		{
			sub.addAttribute("loctype", "localizable");
		}

		int max = para.attributes().size();
		for (int i=0; i<max; i++)
		{
			Attribute attr = para.attributes().get(i);

			if (!"blockId".equals(attr.getName()) && !"subId".equals(attr.getName()))
			{
				// The attribute is cloned because dom4j will not add a node that still belongs to
				// another element, and the paragraph keeps its own attribute.
				sub.add((Attribute)attr.clone());
			}
		}
	}


	private static void copySourceContentToSub(Element para, Element sub)
	{
		if ("localizable".equals(para.getName()))
		{
			// A localizable paragraph must have a source descendant, because elem is used without
			// a null check. Its target, by contrast, may be missing.
			Element elem = (Element)para.selectSingleNode(".//source");
			sub.setContent(cloneContent(elem.content()));
		}
		else
		{
			List<Element> segments = (List<Element>) (List<?>) para.selectNodes(".//segment");
			sub.setContent(getSegmentContent(segments, true));
		}
	}


	private static void copyTargetContentToSub(Element para, Element sub)
	{
		if ("localizable".equals(para.getName()))
		{
			Element elem = (Element)para.selectSingleNode(".//target");
			// A missing target gives the target sub empty content rather than failing.
			sub.setContent(elem == null ? new ArrayList<Node>() : cloneContent(elem.content()));
		}
		else
		{
			// Segments without a target add only their ws content here.
			List<Element> segments = (List<Element>) (List<?>) para.selectNodes(".//segment");
			sub.setContent(getSegmentContent(segments, false));
		}
	}


	private static ArrayList<Node> cloneContent(List<Node> content)
	{
		ArrayList<Node> result = new ArrayList<Node>();

		int max = content.size();
		for (int i=0; i<max; i++)
		{
			Node node = content.get(i);

			result.add((Node)node.clone());
		}

		return result;
	}


	/**
	 * Example with isSource false: the segment [ws " ", source "Hi.", target "Salut.", ws " "]
	 * gives the clones " ", "Salut.", " ". With isSource true, the source is required in every
	 * segment.
	 */
	private static ArrayList<Node> getSegmentContent(List<Element> segments, boolean isSource)
	{
		ArrayList<Node> result = new ArrayList<Node>();

		int max = segments.size();
		for (int i=0; i<max; i++)
		{
			Element segment = segments.get(i);
			Element leadingSpace = TxmlUtils.getLeadingSpaceElement(segment);
			Element trailingSpace = TxmlUtils.getTrailingSpaceElement(segment);
			Element source = segment.element("source");
			Element target = segment.element("target");

			if (leadingSpace != null)
			{
				result.addAll(cloneContent(leadingSpace.content()));
			}

			if (isSource)
			{
				result.addAll(cloneContent(source.content()));
			}
			else if (target != null)
			{
				result.addAll(cloneContent(target.content()));
			}

			if (trailingSpace != null)
			{
				result.addAll(cloneContent(trailingSpace.content()));
			}
		}

		return result;
	}

}
