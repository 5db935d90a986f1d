// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.Date;

import org.apache.xmlbeans.XmlObject;

public class Revision {
	private final Node node;
	private final RevisionMark mark;
	private final XmlObject formatChange;

	Revision(Node node, RevisionMark mark, XmlObject formatChange) {
		this.node = node;
		this.mark = mark;
		this.formatChange = formatChange;
	}

	public String getAuthor() {
		return mark != null ? mark.author() : PoiXml.attr(formatChange, "author");
	}

	public Date getDateTime() {
		// A format change always gets the epoch (new Date(0)) here, because its own w:date is
		// never read, unlike Aspose, which gives the date the change holds.
		return mark != null ? mark.date() : RevisionMark.of(PoiXml.element("ins")).date();
	}

	public RevisionGroup getGroup() {
		return mark != null ? mark.group : null;
	}

	public Node getParentNode() {
		return node;
	}

	public int getRevisionType() {
		return mark != null ? mark.type : RevisionType.FORMAT_CHANGE;
	}

	public void accept() {
		apply(true);
	}

	public void reject() {
		apply(false);
	}

	private void apply(boolean accept) {
		if (mark == null) {
			PoiXml.remove(formatChange);
			return;
		}
		boolean keep = mark.isInsertion() == accept;
		if (node instanceof Paragraph) {
			PoiXml.remove(mark.xml);
			node.revision = null;
			if (!keep)
				((Paragraph) node).joinNext();
		} else if (keep)
			node.revision = null;
		else if (node.parent != null)
			node.parent.removeChild(node);
	}
}
