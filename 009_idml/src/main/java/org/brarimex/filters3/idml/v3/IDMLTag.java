/*
 * One run of an IDML paragraph: either text made of DOM nodes, or an opening, closing or
 * standalone tag element. The constructor used decides the type. Only the open/close form stores
 * rid, and only the standalone form stores blockId. Text runs have no tag element, and tag runs
 * have no node list.
 */
package org.brarimex.filters3.idml.v3;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class IDMLTag {

	public static final int TEXT = 0;
	public static final int OPEN_TAG = 1;
	public static final int CLOSE_TAG = 2;
	public static final int STANDALONE_TAG = 3;

	private Element tag;
	private List<Node> textNodes;
	private int tagType;
	private int rid;
	private int blockId;

	public IDMLTag(Element tag, int blockId) {
		this.tagType = STANDALONE_TAG;
		this.tag = tag;
		this.blockId = blockId;
	}

	public IDMLTag(Element tag, boolean open, int rid) {
		this.tagType = open ? OPEN_TAG : CLOSE_TAG;
		this.tag = tag;
		this.rid = rid;
	}

	public IDMLTag(List<Node> textNodes) {
		this.tagType = TEXT;
		this.textNodes = textNodes;
	}

	public Element getTag() {
		return tag;
	}

	public List<Node> getTextNodes() {
		return textNodes;
	}

	/**
	 * Joins the text of plain text nodes only; other node kinds contribute nothing.
	 */
	public String getDisplayText() {
		StringBuffer sb = new StringBuffer();
		Node node;
		int max = textNodes.size();
		for (int i = 0; i < max; i++) {
			node = textNodes.get(i);
			if (node.getNodeType() == Node.TEXT_NODE)
				sb.append(node.getText());
		}
		return sb.toString();
	}

	public int getTagType() {
		return tagType;
	}

	public int getRid() {
		return rid;
	}

	public int getBlockId() {
		return blockId;
	}

	public boolean isText() {
		return (tagType == TEXT);
	}

	public boolean isTag() {
		return (tagType != TEXT);
	}

	/**
	 * Debug form; for example, an opening CharacterStyleRange with rid 3 prints as
	 * {<CharacterStyleRange rid='3' ...>}.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append('{');

		int max;

		// The case labels match the TEXT, OPEN_TAG, CLOSE_TAG and STANDALONE_TAG constants.
		switch (tagType) {
			case 0: //text
				max = textNodes.size();
				for (int i = 0; i < max; i++) {
					result.append(textNodes.get(i).asXML());
				}
				break;
			case 1: //open
				result.append("<").append(tag.getName()).append(" rid='").append(rid).append("' ...>");
				break;
			case 2: //close
				result.append("</").append(tag.getName()).append(" rid='").append(rid).append("'>");
				break;
			case 3: //standalone
				result.append("<").append(tag.getName()).append(" blockId='").append(blockId).append("'/>");
				break;
		}
		result.append('}');

		return result.toString();
	}

}
