// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class CompositeNode<T extends Node> extends Node implements Iterable<T> {
	List<Node> children = new ArrayList<>();

	CompositeNode(Document document) {
		super(document);
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	void cloneContent(Node source, boolean isCloneChildren) {
		children = new ArrayList<>();
		if (isCloneChildren)
			for (Node child : ((CompositeNode<?>) source).children)
				appendChild(child.deepClone(true));
	}

	public Node getFirstChild() {
		return children.isEmpty() ? null : children.get(0);
	}

	public Node getLastChild() {
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<T> iterator() {
		return (Iterator<T>) new ArrayList<>(children).iterator();
	}

	@Override
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (Node child : children)
			sb.append(child.getText());
		return sb.toString();
	}

	/** Nodes of the given type (0: any) among the children, or among all descendants if isDeep. */
	public NodeCollection getChildNodes(int nodeType, boolean isDeep) {
		return new NodeCollection(this, nodeType, isDeep);
	}

	/** The index-th node of the given type (negative index counts from the end), or null. */
	public Node getChild(int nodeType, int index, boolean isDeep) {
		NodeCollection nodes = getChildNodes(nodeType, isDeep);
		int i = index < 0 ? nodes.getCount() + index : index;
		return i >= 0 && i < nodes.getCount() ? nodes.get(i) : null;
	}

	public Node appendChild(Node newChild) {
		return insertAt(children.size(), newChild);
	}

	public Node insertBefore(Node newChild, Node refChild) {
		return insertAt(refChild == null ? children.size() : indexOf(refChild), newChild);
	}

	public Node insertAfter(Node newChild, Node refChild) {
		return insertAt(refChild == null ? 0 : indexOf(refChild) + 1, newChild);
	}

	public Node removeChild(Node oldChild) {
		if (children.remove(oldChild)) {
			oldChild.parent = null;
			changed();
		}
		return oldChild;
	}

	/** Counts a change of the tree, so that node collections read it anew. */
	private void changed() {
		if (document != null)
			document.changes++;
	}

	private int indexOf(Node refChild) {
		int i = children.indexOf(refChild);
		if (i < 0)
			throw new IllegalArgumentException("The reference node is not a child of this node.");
		return i;
	}

	private Node insertAt(int index, Node newChild) {
		for (Node n = this; n != null; n = n.parent)
			if (n == newChild)
				throw new IllegalArgumentException("The node to insert is this node or one of its ancestors.");
		if (newChild.parent != null) {
			if (newChild.parent == this && children.indexOf(newChild) < index)
				index--;
			newChild.parent.removeChild(newChild);
		}
		children.add(index, newChild);
		newChild.parent = this;
		newChild.setDocument(document);
		changed();
		return newChild;
	}

	@Override
	void setDocument(Document doc) {
		if (document == doc || doc == null)
			return;
		document = doc;
		for (Node child : children)
			child.setDocument(doc);
	}

	/** The footnote this node lies in, or null. */
	Footnote getAncestorNote() {
		for (Node n = this; n != null; n = n.parent)
			if (n instanceof Footnote)
				return (Footnote) n;
		return null;
	}

	/** Visits the children in order; false when the visitor stopped. */
	boolean acceptChildren(DocumentVisitor visitor) throws Exception {
		Node child = getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (!child.accept(visitor))
				return false;
			if (child.parent == this)
				next = child.getNextSibling();
			child = next;
		}
		return true;
	}

	/** Runs start, the children (unless skipped) and end of a visit. */
	boolean visit(DocumentVisitor visitor, int startAction, VisitorCall end) throws Exception {
		if (startAction == VisitorAction.STOP)
			return false;
		if (startAction == VisitorAction.CONTINUE && !acceptChildren(visitor))
			return false;
		return end.call() != VisitorAction.STOP;
	}

	interface VisitorCall {
		int call() throws Exception;
	}
}
