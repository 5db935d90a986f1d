// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only iteration here; Aspose.Words can also add and remove properties.
 */
public class CustomDocumentProperties implements Iterable<DocumentProperty> {
	final List<DocumentProperty> properties = new ArrayList<>();

	CustomDocumentProperties() {
	}

	@Override
	public Iterator<DocumentProperty> iterator() {
		return properties.iterator();
	}
}
