/*
 * Represents one structured-element attribute, a name with zero or more values, written back as an
 * Attribute block; it is never extractable.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

public class ElementAttribute implements MifObject {

	private String _name;
	private List<String> _values;

	public ElementAttribute() {
		_values = new ArrayList<>();
	}

	public void addValue(String value) {
		getValues().add(value);
	}

	public String getName() {
		return _name;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.ELEMENT_ATTRIBUTE;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append('<').append("Attribute").append(' ').append('\n');

		String name = getName();

		// A blank name leaves out the AttrName line, while every value is written, blank ones
		// included. Name "id" with values "x" and "y" gives "<Attribute \n<AttrName
		// id>\n<AttrValue x>\n<AttrValue y>\n>".
		if (StringUtils.isNotBlank(name)) {
			stringBuilder.append('<').append("AttrName").append(' ')
					.append(name).append('>').append('\n');
		}

		List<String> values = getValues();

		if (values != null) {
			for (String value : values) {
				stringBuilder.append('<').append("AttrValue").append(' ')
						.append(value).append('>').append('\n');
			}
		}

		stringBuilder.append('>');

		return stringBuilder.toString();
	}

	public List<String> getValues() {
		return _values;
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

	public void setName(String name) {
		_name = name;
	}

}
