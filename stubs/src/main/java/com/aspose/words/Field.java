// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

/** A field: its start, optional separator and end, found by walking the document when not linked. */
public class Field {
	private final FieldStart start;

	Field(FieldStart start) {
		this.start = start;
		if (start != null && (start.end == null || start.end.parent == null || start.end.start != start))
			link();
	}

	/** The start of the field a separator or end closes: the nearest open start before it. */
	static FieldStart startOf(FieldChar c) {
		if (c.start != null && c.start.parent != null && (c.start.end == c || c.start.separator == c))
			return c.start;
		Node root = c.document != null ? c.document : c;
		List<Node> before = new ArrayList<>();
		for (Node n = root; n != null && n != c; n = n.nextPreOrder(root))
			before.add(n);
		int depth = 0;
		for (int i = before.size() - 1; i >= 0; i--) {
			Node n = before.get(i);
			if (n instanceof FieldEnd)
				depth++;
			else if (n instanceof FieldStart && depth-- == 0)
				return (FieldStart) n;
		}
		return null;
	}

	private void link() {
		start.separator = null;
		start.end = null;
		Node root = start.document != null ? start.document : start;
		int depth = 0;
		for (Node n = start.nextPreOrder(root); n != null; n = n.nextPreOrder(root)) {
			if (n instanceof FieldStart)
				depth++;
			else if (n instanceof FieldSeparator && depth == 0) {
				start.separator = (FieldSeparator) n;
				start.separator.start = start;
			} else if (n instanceof FieldEnd && depth-- == 0) {
				start.end = (FieldEnd) n;
				start.end.start = start;
				return;
			}
		}
	}

	/**
	 * Word recalculates field results when it opens the file; the stand-in keeps the result the file
	 * holds.
	 */
	public void update() {
	}
}
