// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import org.apache.xmlbeans.XmlObject;

public abstract class Node implements Cloneable {
	CompositeNode parent;
	Document document;
	/** The node's own WordprocessingML element without its child nodes (detached); null for new nodes. */
	XmlObject xml;
	/** Tracked change this node lies in (w:ins, w:del, w:moveFrom, w:moveTo), or null. */
	RevisionMark revision;
	private int indexHint;

	Node(Document document) {
		this.document = document;
	}

	public abstract int getNodeType();

	public abstract boolean accept(DocumentVisitor visitor) throws Exception;

	public CompositeNode getParentNode() {
		return parent;
	}

	public boolean isComposite() {
		return false;
	}

	public String getText() {
		return "";
	}

	/** Where the node stands among its parent's children (the last place found is tried first). */
	private int index() {
		java.util.List<Node> siblings = parent.children;
		if (indexHint >= siblings.size() || siblings.get(indexHint) != this)
			indexHint = siblings.indexOf(this);
		return indexHint;
	}

	public Node getNextSibling() {
		if (parent == null)
			return null;
		int i = index();
		return i + 1 < parent.children.size() ? (Node) parent.children.get(i + 1) : null;
	}

	public Node getPreviousSibling() {
		if (parent == null)
			return null;
		int i = index();
		return i > 0 ? (Node) parent.children.get(i - 1) : null;
	}

	/** Removes the node; while revisions are tracked, content is marked deleted instead. */
	public void remove() {
		if (parent == null)
			return;
		if (document != null && document.trackAuthor != null && !isComposite()) {
			if (revision == null || !revision.isInsertion()) {
				revision = RevisionMark.create(RevisionType.DELETION, document.trackAuthor);
				return;
			}
		}
		parent.removeChild(this);
	}

	void setDocument(Document doc) {
		if (doc != null)
			document = doc;
	}

	public Node deepClone(boolean isCloneChildren) {
		try {
			Node copy = (Node) super.clone();
			copy.parent = null;
			copy.xml = xml == null ? null : PoiXml.detach(xml);
			copy.cloneContent(this, isCloneChildren);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Fixes up the fields of a fresh clone. */
	void cloneContent(Node source, boolean isCloneChildren) {
	}

	/** Next node in document order within rootNode's subtree, or null. */
	public Node nextPreOrder(Node rootNode) {
		if (isComposite() && ((CompositeNode<?>) this).getFirstChild() != null)
			return ((CompositeNode<?>) this).getFirstChild();
		Node n = this;
		while (n != null && n != rootNode) {
			Node next = n.getNextSibling();
			if (next != null)
				return next;
			n = n.getParentNode();
		}
		return null;
	}

	/** Tracked-change state helpers shared by inline nodes. */
	public boolean isInsertRevision() {
		return revision != null && revision.type == RevisionType.INSERTION;
	}

	public boolean isDeleteRevision() {
		return revision != null && revision.type == RevisionType.DELETION;
	}

	public boolean isMoveFromRevision() {
		return revision != null && revision.type == RevisionType.MOVING && !revision.moveTo;
	}

	public boolean isMoveToRevision() {
		return revision != null && revision.type == RevisionType.MOVING && revision.moveTo;
	}
}
