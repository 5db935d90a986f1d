package org.brarimex.filters3.xliff.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The value of an attribute taken from the XLIFF file for a paragraph's user attributes, with an
 * optional rewrite (a regular expression and its replacement) applied before it is stored.
 */
public class CustomAttribute {

	private String name;

	private String value;

	private Pattern rewriteRegexp;

	private String rewriteReplacement;

	public CustomAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setRewriteRegexp(Pattern rewriteRegexp) {
		this.rewriteRegexp = rewriteRegexp;
	}

	public String getRewriteReplacement() {
		return rewriteReplacement;
	}

	public void setRewriteReplacement(String rewriteReplacement) {
		this.rewriteReplacement = rewriteReplacement;
	}

	/**
	 * A rewrite needs both the pattern and the replacement.
	 */
	public boolean isRewriteEnabled() {
		return rewriteRegexp != null && rewriteReplacement != null;
	}

	public boolean isTextMatchesRewritePattern(String text) {
		// This is false for null text or no pattern. find() accepts a match anywhere in the text,
		// not only the whole text.
		return rewriteRegexp != null && text != null && rewriteRegexp.matcher(text).find();
	}

	public Matcher getRewritePatternMarcher(String text) {
		// Call this only once a pattern is set, because rewriteRegexp is otherwise null.
		return rewriteRegexp.matcher(text);
	}
}
