/*
 * Represents the start of conditional text and collects the names of the conditions that apply. It
 * is written back as a Conditional block with one InCondition line per name and is never
 * extractable.
 */
package org.brarimex.filters3.framemaker2.elements;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.filters3.extraction.ExtractionSupport;

public class ConditionalText implements MifObject {

	private List<String> _conditions;

	public ConditionalText() {
		_conditions = new ArrayList<>();
	}

	public void addCondition(String condition) {
		getConditions().add(condition);
	}

	/**
	 * Returns the live list, so changes made through it show up in the next representation.
	 */
	public List<String> getConditions() {
		return _conditions;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.CONDITIONAL_TEXT;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder stringBuilder = new StringBuilder();

		// With conditions "A" and "B" the output is "<Conditional \n<InCondition A>\n<InCondition
		// B>\n>"; with none it is "<Conditional \n>".
		stringBuilder.append('<').append("Conditional").append(' ').append('\n');

		List<String> conditions = getConditions();

		if (!conditions.isEmpty()) {
			for (String condition : conditions) {
				stringBuilder.append('<').append("InCondition").append(' ')
						.append(condition).append('>').append('\n');
			}
		}

		stringBuilder.append('>');

		return stringBuilder.toString();
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

}
