// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

import java.util.function.Consumer;

public class DocumentProperty {
	private final String name;
	private Object value;
	private final Consumer<String> writer;

	DocumentProperty(String name, Object value, Consumer<String> writer) {
		this.name = name;
		this.value = value;
		this.writer = writer;
	}

	public String getName() {
		return name;
	}

	/** 0 boolean, 1 date, 2 double, 3 number, 4 string. */
	public int getType() {
		return value instanceof Boolean ? 0
				: value instanceof java.util.Date ? 1
						: value instanceof Double ? 2 : value instanceof Number ? 3 : 4;
	}

	@Override
	public String toString() {
		return value == null ? "" : value.toString();
	}

	/**
	 * Takes only text, unlike Aspose.Words, whose setValue takes any object.
	 */
	public void setValue(String newValue) {
		value = newValue;
		writer.accept(newValue);
	}
}
