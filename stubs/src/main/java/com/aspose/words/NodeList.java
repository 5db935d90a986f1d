// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.Iterator;
import java.util.List;

/** Fixed list of nodes found by selectNodes. */
public class NodeList implements Iterable<Node> {
	private final List<Node> nodes;

	NodeList(List<Node> nodes) {
		this.nodes = nodes;
	}

	@Override
	public Iterator<Node> iterator() {
		return nodes.iterator();
	}
}
