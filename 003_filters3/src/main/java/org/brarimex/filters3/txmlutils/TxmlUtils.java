/*
 * Edits txml trees in dom4j: it splits whitespace and wrapping tags off the edges of an element's
 * content, finds or creates the ws elements around a segment's source, folds ws back into the
 * source, merges segments into one, and renumbers ids. The tag helpers come in pairs. A caller
 * first checks with hasOnlyTwoSurroundingTags or hasTrailingSpaceAndTags. It then calls a remove
 * method, which moves nodes out into the caller's start and end lists, or an extract method, which
 * builds a cloned copy of the inner part. The remove and extract methods throw RuntimeException
 * when the check would have failed. getContent returns the element's live content list, so every
 * index and insert acts on the element itself.
 */
package org.brarimex.filters3.txmlutils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.foundation3.core.utils.Text;

public class TxmlUtils
{
	/**
	 * Group 1 is the run of whitespace or non-breaking spaces and group 3 is the rest. DOTALL lets
	 * the rest span newlines. For example, "  Hi" gives "  " and "Hi".
	 */
	private static final Pattern re_leadingWhite = Pattern.compile("^((\\s|\u00A0)+)(.*)$", Pattern.DOTALL);

	/**
	 * The reluctant (.*?) leaves the whole trailing run to group 2. For example, "Hi  " gives "Hi"
	 * and "  ".
	 */
	private static final Pattern re_trailingWhite = Pattern.compile("^(.*?)((\\s|\u00A0)+)$", Pattern.DOTALL);

	/**
	 * find() is used, so a full stop, colon, question mark, exclamation mark or tab followed by
	 * whitespace matches anywhere in the text. For example, "Done. " matches.
	 */
	private static final Pattern re_trailingEspSpace = Pattern.compile("[\\.:\\?!\t](\\s|\u00A0)+", Pattern.DOTALL);


	/**
	 * Only the first and last content nodes are looked at, and only if they are text. An
	 * all-whitespace single text node is emptied by the leading pass and all of it goes to start;
	 * the trailing pass then finds "" and does not match.
	 */
	public static void removeSurroundingWhitespace(Element element, List<Node> start, List<Node> end)
	{
		if (!element.hasContent())
		{
			return;
		}

		Node node;
		Matcher matcher;
		List<Node> content = getContent(element);

		node = content.get(0);
		if (node.getNodeType() == Node.TEXT_NODE)
		{
			matcher = re_leadingWhite.matcher(node.getText());
			if (matcher.find())
			{
				node.setText(matcher.group(3));
				start.add(DocumentFactory.getInstance().createText(matcher.group(1)));
			}
		}

		node = content.get(content.size() - 1);
		if (node.getNodeType() == Node.TEXT_NODE)
		{
			matcher = re_trailingWhite.matcher(node.getText());
			if (matcher.find())
			{
				node.setText(matcher.group(1));
				// Inserting at the front of end means that whitespace peeled from inner levels
				// comes before whitespace peeled earlier from outer ones.
				end.add(0, DocumentFactory.getInstance().createText(matcher.group(2)));
			}
		}
	}


	/**
	 * Blank text may surround the two tags. For example, " <a/>Hi<b/>" is true and "<a/><b/>Hi" is
	 * false. A comment or other node at an edge also gives false.
	 */
	public static boolean hasOnlyTwoSurroundingTags(Element element)
	{
		int numTags = countTags(element);
		if (numTags != 2)
		{
			return false;
		}

		if (!hasTagAtBeginning(element)) return false;

		if (!hasTagAtEnd(element)) return false;

		return true;
	}


	public static void removeTwoSurroundingTags(Element element, List<Node> start, List<Node> end)
	{
		int tagStart = getFirstTagIndex(element);
		int tagEnd = getLastTagIndex(element);

		if (tagStart == -1 || tagEnd == -1 || tagStart == tagEnd)
		{
			throw new RuntimeException("Segment doesn't contain 2 tags, check with hasOnlyTwoSurroundingTags().");
		}

		// startPos stays fixed while nodes are inserted back to front, so the moved nodes land in
		// document order after whatever start already held. For example, with [" ", <a/>, "Hi",
		// <b/>], end gets <b/>, start gets " " then <a/>, and "Hi" stays.
		int startPos = start.size();
		List<Node> content = getContent(element);

		// The loop runs backwards because detach shrinks the live list, and going backwards keeps
		// the lower indices valid.
		for (int i = content.size() - 1; i >= 0; i--)
		{
			Node node = content.get(i);

			if (i <= tagStart)
			{
				start.add(startPos, node.detach());
			}
			else if (i >= tagEnd)
			{
				end.add(0, node.detach());
			}
		}
	}


	public static Element extractTwoSurroundingTags(Element element)
	{
		int tagStart = getFirstTagIndex(element);
		int tagEnd = getLastTagIndex(element);

		if (tagStart == -1 || tagEnd == -1 || tagStart == tagEnd)
		{
			throw new RuntimeException("Segment doesn't contain 2 tags, check with hasOnlyTwoSurroundingTags().");
		}

		// The element is not changed: the result is a new element of the same name holding clones
		// of the nodes strictly between the first and last tag.
		Element result = DocumentFactory.getInstance().createElement(element.getName());
		List<Node> content = getContent(element);

		int max = tagEnd;
		for (int i = tagStart + 1; i < max; i++)
		{
			result.add((Node) content.get(i).clone());
		}

		return result;
	}


	public static int countTags(Element element)
	{
		int result = 0;
		List<Node> content = getContent(element);

		int max = content.size();
		for (int i=0; i<max; i++)
		{
			Node node = content.get(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				result++;
			}
		}

		return result;
	}


	/**
	 * Leading blank text is skipped. Empty content, or content that is only blank text, returns
	 * true.
	 */
	public static boolean hasTagAtBeginning(Element element)
	{
		List<Node> content = getContent(element);

		int max = content.size();
		for (int i=0; i<max; i++)
		{
			Node node = content.get(i);

			if (node.getNodeType() != Node.TEXT_NODE)
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					return true;
				}
				return false;
			}
			else
			{
				if (Text.isBlank(node.getText()) == false)
				{
					return false;
				}
			}
		}

		return true;
	}


	public static boolean hasTagAtEnd(Element element)
	{
		List<Node> content = getContent(element);

		for (int i = content.size() - 1; i >= 0; i--)
		{
			Node node = content.get(i);

			if (node.getNodeType() != Node.TEXT_NODE)
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					return true;
				}
				return false;
			}
			else
			{
				if (Text.isBlank(node.getText()) == false)
				{
					return false;
				}
			}
		}

		return true;
	}


	public static int getFirstTagIndex(Element element)
	{
		List<Node> content = getContent(element);

		int max = content.size();
		for (int i=0; i<max; i++)
		{
			Node node = content.get(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				return i;
			}
		}

		return -1;
	}


	public static int getLastTagIndex(Element element)
	{
		List<Node> content = getContent(element);

		for (int i = content.size() - 1; i >= 0; i--)
		{
			Node node = content.get(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				return i;
			}
		}

		return -1;
	}

	// returns the index of the first tag in the trailing run of tags
	// and blank text, or -1 if the content doesn't end with a tag
	public static int getLastTagIndexNoText(Element element)
	{
		int result = -1;
		List<Node> content = getContent(element);

		// For example, ["Hi. ", <a/>, " ", <b/>] gives 1, and ["Hi", <a/>, "x"] gives -1.
		for (int i = content.size() - 1; i >= 0; i--)
		{
			Node node = content.get(i);

			if (node.getNodeType() == Node.TEXT_NODE && Text.isBlank(node.getText()))
			{
				// blank just look at something else
			}
			else if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				result = i; // remember it and keep looking for a preceding element
			}
			else
			{
				// found non blank text or some other node
				return result; // return either last element or -1
			}
		}

		return result;
	}


	/**
	 * Returns true only when the node just before the trailing tag run is text containing a
	 * re_trailingEspSpace match. For example, ["Done. ", <a/>] is true. A lastTag of 0 means no
	 * node comes before the run.
	 */
	public static boolean hasTrailingSpaceAndTags(Element element)
	{
		int lastTag = getLastTagIndexNoText(element);

		if (lastTag == -1 || (lastTag-1)<0)
		{
			return false;
		}

		Node node = element.content().get(lastTag-1);

		if (node.getNodeType() == Node.TEXT_NODE)
		{
			String text = node.getText();

			Matcher matcher = re_trailingEspSpace.matcher(text);
			return matcher.find();
		}

		return false;
	}


	public static void removeTrailingSpaceAndTags(Element element, List<Node> end)
	{
		int lastTag = getLastTagIndexNoText(element);

		if (lastTag == -1 || (lastTag-1)<0)
		{
			throw new RuntimeException("Segment doesn't contain tags at end, check with hasTrailingSpaceAndTags().");
		}

		List<Node> content = getContent(element);
		// Moves the whole trailing run, blank text between tags included, to the front of end in
		// document order.
		for (int i = content.size() - 1; i >= 0; i--)
		{
			Node node = content.get(i);
			if (i >= lastTag)
			{
				end.add(0, node.detach());
			}
		}

		// After the detach, lastTag-1 is the last node. It is read as text unchecked, so the
		// hasTrailingSpaceAndTags check is a precondition. For example, ["Done. ", <a/>] leaves
		// "Done." and end becomes [" ", <a/>].
		Node node = element.content().get(lastTag-1);
		String text = node.getText();

		Matcher matcher = re_trailingWhite.matcher(text);
		if (matcher.find())
		{
			text = matcher.group(1);
			node.setText(text);

			String newText = matcher.group(2);
			end.add(0, DocumentFactory.getInstance().createText(newText));
		}
	}


	public static Element extractTrailingSpaceAndTags(Element element)
	{
		int lastTag = getLastTagIndexNoText(element);

		if (lastTag == -1 || (lastTag-1)<0)
		{
			throw new RuntimeException("Segment doesn't contain tags at end, check with hasTrailingSpaceAndTags().");
		}

		// The element is not changed: this clones the nodes before the trailing run and trims
		// trailing whitespace from the last clone, so ["Done. ", <a/>] gives an element holding
		// "Done.".
		Element result = DocumentFactory.getInstance().createElement(element.getName());

		int max = lastTag;
		for (int i=0; i<max; i++)
		{
			Node node = (Node) element.content().get(i).clone();
			result.add(node);
			if (i == (max-1))
			{
				// last one, delete trailing space
				String text = node.getText();
				Matcher matcher = re_trailingWhite.matcher(text);
				if (matcher.find())
				{
					text = matcher.group(1);
					node.setText(text);
				}
			}
		}

		return result;
	}


	public static String getSegmentLocation(Element segment)
	{
		// Returns "blockId:segmentId", with "?" for a missing value, for example "4:2" or "?:1".
		// It returns null unless a segment sits directly in a translatable.
		if (segment == null || segment.getParent() == null || !segment.getName().equals("segment") || !segment.getParent().getName().equals("translatable"))
		{
			return null;
		}

		String pid = segment.getParent().attributeValue("blockId");
		String sid = segment.attributeValue("segmentId");

		return "" + (pid != null ? pid : "?") + ":" + (sid != null ? sid : "?");
	}


	/**
	 * The search stops at source, so a ws that follows the source is never taken as the leading
	 * one.
	 */
	public static Element getLeadingSpaceElement(Element segment)
	{
		List<Node> content = getContent(segment);

		int max = content.size();
		for (int i=0; i<max; i++)
		{
			Node node = content.get(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				if ("ws".equals(node.getName()))
				{
					return (Element) node;
				}

				if ("source".equals(node.getName()))
				{
					return null;
				}
			}
		}

		return null;
	}


	/**
	 * Returns the first ws that comes after the source. A ws before the source is skipped because
	 * source is still null.
	 */
	public static Element getTrailingSpaceElement(Element segment)
	{
		Node source = null;
		List<Node> content = getContent(segment);

		int max = content.size();
		for (int i=0; i<max; i++)
		{

			Node node = content.get(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				if ("ws".equals(node.getName()) && source != null)
				{
					return (Element) node;
				}

				if ("source".equals(node.getName()))
				{
					source = node;
				}
			}
		}

		return null;

	}


	public static Element getOrCreateLeadingSpaceElement(Element segment)
	{
		List<Node> content = getContent(segment);

		int max = content.size();
		for (int i=0; i<max; i++)
		{
			Node node = content.get(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				if ("ws".equals(node.getName()))
				{
					return (Element) node;
				}

				if ("source".equals(node.getName()))
				{
					Element result = DocumentFactory.getInstance().createElement("ws");

					// The insert goes into the live content list, so the new ws becomes the
					// segment's child directly before source.
					content.add(i, result);

					return result;
				}
			}
		}

		throw new RuntimeException("Segment without source: " + segment.asXML());
	}


	private static List<Node> getContent(Element segment)
	{
		return segment.content();
	}


	/**
	 * insertPos tracks the last source or target seen, so a new ws goes after whichever comes
	 * later. An existing ws is returned as soon as it follows either of them.
	 */
	public static Element getOrCreateTrailingSpaceElement(Element segment)
	{
		int insertPos = -1;
		List<Node> content = getContent(segment);

		int max = content.size();
		for (int i=0; i<max; i++)
		{
			Node node = content.get(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				if ("ws".equals(node.getName()) && insertPos >= 0)
				{
					return (Element) node;
				}

				if ("source".equals(node.getName()) || "target".equals(node.getName()))
				{
					insertPos = i;
				}
			}
		}

		if (insertPos >= 0)
		{
			Element result = DocumentFactory.getInstance().createElement("ws");
			content.add(insertPos + 1, result);

			return result;
		}

		throw new RuntimeException("Segment without source/target: " + segment.asXML());
	}


	/**
	 * Prepends the leading ws content to source and appends the trailing content. When several ws
	 * follow the source, only the last is folded. A segment without a source is left unchanged.
	 */
	public static void removeSpaceTags(Element segment)
	{
		Element leadingSpace = null;
		Element trailingSpace = null;
		Element source = null;
		List<Node> content = getContent(segment);

		int max = content.size();
		for (int i=0; i<max; i++)
		{
			Node node = content.get(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				if ("source".equals(node.getName()))
				{
					source = (Element) node;
				}
				else if ("ws".equals(node.getName()))
				{
					if (source == null)
					{
						leadingSpace = (Element) node;
					}
					else
					{
						trailingSpace = (Element) node;
					}
				}
			}
		}

		if (source == null)
		{
			return;
		}

		if (leadingSpace != null)
		{
			leadingSpace.detach();
			source.content().addAll(0, leadingSpace.content());
		}

		if (trailingSpace != null)
		{
			trailingSpace.detach();
			source.content().addAll(trailingSpace.content());
		}

	}


	/**
	 * Overwrites the ids with 1..n in document order, counting only direct segment children.
	 */
	public static void renumberSegments(Element paragraph)
	{
		List<Element> segments = paragraph.elements("segment");

		int max = segments.size();
		for (int i=0; i<max; i++)
		{
			Element segment = segments.get(i);

			segment.addAttribute("segmentId", String.valueOf(i+1));
		}
	}


	/**
	 * Only child tags that already have a non-empty x are renumbered. For example, x values 5,
	 * none and 9 become 1, none and 2.
	 */
	public static void renumberTags(Element source)
	{
		List<Element> tags = source.elements();

		if (tags.size() == 0)
		{
			return;
		}

		int xValue = 1;

		int max = tags.size();
		for (int i=0; i<max; i++)
		{
			Element tag = tags.get(i);

			String x = tag.attributeValue("x");
			if (StringUtils.isEmpty(x) == false)
			{
				tag.addAttribute("x", String.valueOf(xValue++));
			}
		}
	}


	/**
	 * Joins the string values of the leading ws, the source and the trailing ws, in that order.
	 * The segment must have a source.
	 */
	public static String cleanToSource(Element segment)
	{
		StringBuffer result = new StringBuffer();
		Element leadingSpace = getLeadingSpaceElement(segment);
		Element trailingSpace = getTrailingSpaceElement(segment);
		Element source = segment.element("source");

		if (leadingSpace != null) result.append(leadingSpace.getStringValue());
		result.append(source.getStringValue());
		if (trailingSpace != null) result.append(trailingSpace.getStringValue());

		return result.toString();
	}


	/**
	 * Same as cleanToSource, but reads target, which must exist.
	 */
	public static String cleanToTarget(Element segment)
	{
		StringBuffer result = new StringBuffer();
		Element leadingSpace = getLeadingSpaceElement(segment);
		Element trailingSpace = getTrailingSpaceElement(segment);
		Element target = segment.element("target");

		if (leadingSpace != null) result.append(leadingSpace.getStringValue());
		result.append(target.getStringValue());
		if (trailingSpace != null) result.append(trailingSpace.getStringValue());

		return result.toString();
	}


	/**
	 * Only translatable elements directly under the txml root are merged. The root is then marked
	 * segtype="paragraph".
	 */
	public static void unsegmentTxml(Element root)
	{
		List<Element> paragraphs = (List<Element>) (List<?>) root.selectNodes("/txml/translatable");

		int max = paragraphs.size();
		for (int i=0; i<max; i++)
		{
			Element paragraph = paragraphs.get(i);

			unsegmentParagraph(paragraph);
		}

		root.addAttribute("segtype", "paragraph");
	}


	/**
	 * The nodes are moved, not cloned, and gathered before clear, which also removes any
	 * non-segment children. For example, segments [source "A.", ws " "] and [source "B."] become
	 * one segment, id 1, with source "A. B.".
	 */
	public static void unsegmentParagraph(Element paragraph)
	{
		ArrayList<Node> newContent = new ArrayList<Node>();
		List<Element> segments = paragraph.elements("segment");

		int max = segments.size();
		for (int i=0; i<max; i++)
		{
			Element segment = segments.get(i);

			Element leading = TxmlUtils.getLeadingSpaceElement(segment);
			if (leading != null)
			{
				newContent.addAll(leading.content());
			}

			// move source content to new content
			newContent.addAll(segment.element("source").content());

			Element trailing = TxmlUtils.getTrailingSpaceElement(segment);
			if (trailing != null)
			{
				newContent.addAll(trailing.content());
			}
		}

		paragraph.content().clear();

		Element segment = paragraph.addElement("segment");
		segment.addAttribute("segmentId", "1");

		Element source = segment.addElement("source");
		source.content().addAll(newContent);
	}

}
