package org.brarimex.filters3.validator.rules.regexprules;

import org.dom4j.Element;
import org.brarimex.filters3.extractor.regexp.ValidationRules;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;

/**
 * This handler provides a mechanism to deal with unknown elements.
 * 
 */
abstract class UnknownElementHandler {

	/** the EOL to use */
	protected static transient String EOL = java.lang.System.getProperty("line.separator");

	/** the rules */
	private ValidationRules rules;
	/** a listener, can be null */
	private ProcessStatusListener listener;

	public void setValidationRules(ValidationRules rules) {
		this.rules = rules;
	}

	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Notifies the listener.
	 */
	protected void speak(String message) {
		if (listener != null) {
			try {
				listener.listen(0, 0, message);
			} catch (final Throwable ignore) {
			}
		}
	}

	/**
	 * called every time an unknown element is found.
	 */
	abstract public void handle(Element element);

	/**
	 * called at the end of element processing
	 */
	abstract public void finish();

	/**
	 * return the rules, can be used by handlers
	 */
	public ValidationRules getValidationRules() {
		return rules;
	}
}
