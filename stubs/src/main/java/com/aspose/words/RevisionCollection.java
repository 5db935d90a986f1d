// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/** The tracked changes of a document, in document order. */
public class RevisionCollection implements Iterable<Revision> {
	private final List<Revision> revisions = new ArrayList<>();

	RevisionCollection(Document document) {
		for (Node n = document; n != null; n = n.nextPreOrder(document)) {
			if (n.revision != null)
				revisions.add(new Revision(n, n.revision, null));
			if (n instanceof Inline) {
				XmlObject change = PoiXml.child(((Inline) n).rPr(false), "rPrChange");
				if (change != null)
					revisions.add(new Revision(n, null, change));
			}
		}
	}

	public int getCount() {
		return revisions.size();
	}

	public void acceptAll() {
		for (Revision r : revisions)
			r.accept();
	}

	@Override
	public Iterator<Revision> iterator() {
		return revisions.iterator();
	}
}
