package org.brarimex.filters3.xliff.filter;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Takes a value from the XLIFF file by an XPath (an element's text or an attribute) and stores it
 * under a name as a paragraph user attribute. The type records where the rule applied ("file" or
 * "trans-unit"); the used flag keeps it from applying twice to the same unit.
 */
public class AttributeRule {

	private String path;

	private String name;

	/**
	 * This stays null until setType is called.
	 */
	private String type;

	private boolean used;

	private Pattern rewriteRegexp;

	private String rewriteReplacement;

	/**
	 * A blank rewrite regexp leaves the rule without a rewrite.
	 */
	public AttributeRule(String path, String name, String rewriteRegexp, String rewriteReplacement) {
		this.path = path;
		this.name = name;
		// Only a null or empty regexp is left uncompiled.
		if (StringUtils.isNotEmpty(rewriteRegexp)) {
			// DOTALL lets "." also match line breaks in multi-line values.
			this.rewriteRegexp = Pattern.compile(rewriteRegexp, Pattern.DOTALL);
		}
		this.rewriteReplacement = rewriteReplacement;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public boolean isRewriteEnabled() {
		// A pattern with a null replacement is not applied.
		return rewriteRegexp != null && rewriteReplacement != null;
	}

	public Pattern getRewriteRegexp() {
		return rewriteRegexp;
	}

	public String getRewriteReplacement() {
		return rewriteReplacement;
	}
}
