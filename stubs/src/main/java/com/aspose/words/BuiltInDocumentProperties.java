// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Title, Subject, Author, Manager, Company, Category, Keywords and Comments of the file. */
public class BuiltInDocumentProperties implements Iterable<DocumentProperty> {
	final Map<String, DocumentProperty> properties = new LinkedHashMap<>();

	BuiltInDocumentProperties() {
	}

	void add(DocumentProperty property) {
		properties.put(property.getName().toLowerCase(), property);
	}

	public DocumentProperty get(String name) {
		return properties.get(name.toLowerCase());
	}

	@Override
	public Iterator<DocumentProperty> iterator() {
		return properties.values().iterator();
	}
}
