// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Live view of the nodes of one type under a node. */
public class NodeCollection<T extends Node> implements Iterable<T> {
	private final CompositeNode<?> root;
	private final int nodeType;
	private final boolean deep;

	NodeCollection(CompositeNode<?> root, int nodeType, boolean deep) {
		this.root = root;
		this.nodeType = nodeType;
		this.deep = deep;
	}

	private List<Node> cached;
	private long cachedAt;

	/** The nodes, read anew only when the tree changed since the last read. */
	List<Node> list() {
		Document doc = root.document;
		if (cached == null || doc == null || cachedAt != doc.changes) {
			cached = new ArrayList<>();
			collect(root, cached);
			cachedAt = doc == null ? 0 : doc.changes;
		}
		return cached;
	}

	private void collect(CompositeNode<?> parent, List<Node> out) {
		for (Node child : parent.children) {
			if (nodeType == NodeType.ANY || child.getNodeType() == nodeType)
				out.add(child);
			if (deep && child instanceof CompositeNode)
				collect((CompositeNode<?>) child, out);
		}
	}

	public int getCount() {
		return list().size();
	}

	@SuppressWarnings("unchecked")
	public T get(int index) {
		List<Node> l = list();
		int i = index < 0 ? l.size() + index : index;
		return i >= 0 && i < l.size() ? (T) l.get(i) : null;
	}

	public Node[] toArray() {
		return list().toArray(new Node[0]);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<T> iterator() {
		return (Iterator<T>) new ArrayList<>(list()).iterator();
	}
}
