package org.brarimex.filters3.xliff.filter;

/**
 * A formatting rule: a regular expression whose matches in the text become placeables.
 */
public class Rule {

	private String prefix;

	/**
	 * Keeps the prefix as given, null included. There is no setter, so it never changes after
	 * construction.
	 */
	public Rule(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}
}
