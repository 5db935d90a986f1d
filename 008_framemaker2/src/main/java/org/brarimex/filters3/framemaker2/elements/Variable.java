/*
 * Represents a variable reference and renders it as a multi-line Variable element. Name and locked
 * lines are included only when non-blank; the object is never extractable.
 */
package org.brarimex.filters3.framemaker2.elements;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.extraction.ExtractionSupport;

public class Variable implements MifObject {

	private String _name;

	private String _locked;

	public String getLocked() {
		return _locked;
	}

	public String getName() {
		return _name;
	}

	@Override
	public MifObjectType getObjectType() {
		return MifObjectType.VARIABLE;
	}

	@Override
	public String getStringRepresentation() {
		StringBuilder sb = new StringBuilder();
		// With name Page and no locked value the result is "<Variable \n<VariableName Page>\n>".
		sb.append("<").append("Variable").append(" ").append("\n");

		String name = getName();
		if (StringUtils.isNotBlank(name)) {
			sb.append("<").append("VariableName").append(" ").append(name).append(">").append("\n");
		}

		String locked = getLocked();
		if (StringUtils.isNotBlank(locked)) {
			sb.append("<").append("VariableLocked").append(" ").append(locked).append(">").append("\n");
		}

		sb.append(">");

		return sb.toString();
	}

	@Override
	public boolean isExtractable(ExtractionSupport extractionSupport) {
		return false;
	}

	public void setLocked(String locked) {
		_locked = locked;
	}

	public void setName(String name) {
		_name = name;
	}
}
