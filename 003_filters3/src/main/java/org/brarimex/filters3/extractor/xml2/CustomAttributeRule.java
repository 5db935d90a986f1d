/*
 * Holds a named attribute rule with a path and an optional, ordered list of regex rewrite steps.
 * Each step pairs a pattern, compiled with DOTALL so that '.' also matches line breaks, with a
 * replacement string. Callers build the rule from a name and a path, then append steps one at a
 * time through addRewriteRegexp.
 */
package org.brarimex.filters3.extractor.xml2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CustomAttributeRule {

	private String name;

	private String path;

	private List<RewriteRegexp> regexps;

	public static class RewriteRegexp {
		private Pattern rewritePattern;
		private String rewriteReplacement;

		/**
		 * A null or blank pattern leaves rewritePattern null while the replacement is still
		 * stored, so consumers must check the pattern for null before matching.
		 */
		public RewriteRegexp(String pattern, String replacement) {
			if (StringUtils.isNotBlank(pattern)) {
				rewritePattern = Pattern.compile(pattern, Pattern.DOTALL);
			}
			rewriteReplacement = replacement;
		}

		public Pattern getRewritePattern() {
			return rewritePattern;
		}

		public String getRewriteReplacement() {
			return rewriteReplacement;
		}
	}

	public CustomAttributeRule(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Returns null until the first addRewriteRegexp call creates the list, never an empty list.
	 */
	public List<RewriteRegexp> getRewriteRegexps() {
		return regexps;
	}

	public void addRewriteRegexp(String rewritePattern,
			String rewriteReplacement) {
		if (regexps == null) {
			regexps = new ArrayList<RewriteRegexp>();
		}
		regexps.add(new RewriteRegexp(rewritePattern, rewriteReplacement));
	}

	public String toString() {
		return "[name=" + name + " path=" + path + "]";
	}
}
