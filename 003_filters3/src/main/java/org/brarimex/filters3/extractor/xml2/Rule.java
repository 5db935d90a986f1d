/*
 * Holds the extraction settings for one document node and layers one rule over another through
 * merge. Reference fields use null to mean "not specified by this rule". The boolean flags default
 * to false, except translate, which defaults to true. merge starts from a shallow clone of this
 * rule and overlays each setting that the other rule specifies, so the result can combine settings
 * from several rules.
 */
package org.brarimex.filters3.extractor.xml2;

import java.util.List;
import java.util.regex.Pattern;

public class Rule implements Cloneable {

	/**
	 * Known values for the newline, space and entity strategy fields; the setters accept any
	 * string and do not check it against these constants.
	 */
	static final public String NEWLINE_STRATEGY_NONE = "none";
	static final public String NEWLINE_STRATEGY_TAG = "tag";
	static final public String NEWLINE_STRATEGY_BREAK = "break";
	static final public String NEWLINE_STRATEGY_BREAK_DONTSEGMENT = "break-dont-segment";
	static final public String SPACE_STRATEGY_NONE = "none";
	static final public String SPACE_STRATEGY_PRESERVE = "preserve";

	static final public String ENTITY_STRATEGY_NONE = "none";
	static final public String ENTITY_STRATEGY_INLINE = "inline";

	/**
	 * A freshly built rule counts as translatable, because translate starts as true, unlike every
	 * other flag.
	 */
	private boolean translate = true;
	private String extractas = null;
	private String type = null;
	private boolean inline = false;
	private boolean erasable = false;
	private String equivText = null;
	private String displayText = null;

	private String equivTextInlineRegexp = null;
	private String displayTextInlineRegexp = null;

	/**
	 * The string is stored as given and is not parsed or checked in this class.
	 */
	private String maxlen = null;
	private String newlineStrategy = null;
	private String spaceStrategy = null;
	private String entityStrategy = null;

	/**
	 * Null means unspecified. merge treats an empty list the same way, so an empty list on the
	 * overlaying rule never clears a list set on the base rule.
	 */
	private List<CustomAttributeRule> customAttributeRules;

	private Pattern inlinePattern = null;
	private Pattern externalPattern = null;

	public void setTranslate(boolean translate) {
		this.translate = translate;
	}

	public void setExtractAs(String datatype) {
		extractas = datatype;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setInline(boolean flag) {
		inline = flag;
	}

	public void setErasable(boolean erasable) {
		this.erasable = erasable;
	}

	public void setEquivText(String text) {
		equivText = text;
	}

	public void setDisplayText(String text) {
		displayText = text;
	}

	public void setMaxlen(String xpath) {
		maxlen = xpath;
	}

	public void setNewlineStrategy(String text) {
		newlineStrategy = text;
	}

	public void setSpaceStrategy(String text) {
		spaceStrategy = text;
	}

	public void setEntityStrategy(String text) {
		entityStrategy = text;
	}

	public void setCustomAttributeRules(
			List<CustomAttributeRule> customAttributeRules) {
		this.customAttributeRules = customAttributeRules;
	}

	public boolean translates() {
		return translate;
	}

	public String getExtractAs() {
		return extractas;
	}

	public String getType() {
		return type;
	}

	public boolean isInline() {
		return inline;
	}

	public boolean isErasable() {
		return erasable;
	}

	public String getEquivText() {
		return equivText;
	}

	public String getDisplayText() {
		return displayText;
	}

	public String getMaxlen() {
		return maxlen;
	}

	public String getNewlineStrategy() {
		return newlineStrategy;
	}

	public String getSpaceStrategy() {
		return spaceStrategy;
	}

	public String getEntityStrategy() {
		return entityStrategy;
	}

	public List<CustomAttributeRule> getCustomAttributeRules() {
		return customAttributeRules;
	}

	public Pattern getInlinePattern() {
		return inlinePattern;
	}

	public void setInlinePattern(Pattern inlinePattern) {
		this.inlinePattern = inlinePattern;
	}

	public String getEquivTextInlineRegexp() {
		return equivTextInlineRegexp;
	}

	public void setEquivTextInlineRegexp(String equivTextInlineRegexp) {
		this.equivTextInlineRegexp = equivTextInlineRegexp;
	}

	public String getDisplayTextInlineRegexp() {
		return displayTextInlineRegexp;
	}

	public void setDisplayTextInlineRegexp(String displayTextInlineRegexp) {
		this.displayTextInlineRegexp = displayTextInlineRegexp;
	}

	public Pattern getExternalPattern() {
		return externalPattern;
	}

	public void setExternalPattern(Pattern externalPattern) {
		this.externalPattern = externalPattern;
	}

	/**
	 * Prints POS or NEG for the translate flag. Equiv and display text appear only when non-null,
	 * and the strategies, patterns, maxlen and custom attribute rules are left out.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(translate ? "POS " : "NEG ");
		result.append(" type=").append(type);
		result.append(" datatype=").append(extractas);
		result.append(" inline=").append(inline);
		result.append(" erasable=").append(erasable);
		if (equivText != null) {
			result.append(" equiv=`").append(equivText).append("'");
		}
		if (displayText != null) {
			result.append(" display=`").append(displayText).append("'");
		}
		return result.toString();
	}

	/**
	 * Returns a new rule and leaves both inputs unchanged. Because the clone is shallow, the
	 * result shares Pattern and list references with the inputs. Example: merging this {type="b",
	 * inline=true} with that {type=null, inline=false} gives type="b", inline=true, while that
	 * {type="i"} gives type="i". The translate, inline and erasable flags can only move from false
	 * to true, never back to false.
	 */
	public Rule merge(Rule that) {
		Rule result = null;

		try {
			// Implementing Cloneable lets Object.clone succeed here; the catch only wraps the
			// checked exception.
			result = (Rule) this.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}

		/*
		 * Compute the result. The only fields that need logic are the ones where
		 * the "true" value may override the "false". Everything else is
		 * implemented using object references, which are null meaning not
		 * specified by the rule, or has a value.
		 */
		if (that.translate && !this.translate) {
			result.translate = true;
		}
		if (that.extractas != null) {
			result.extractas = that.extractas;
		}
		if (that.type != null) {
			result.type = that.type;
		}
		// inline and erasable are copied only when true, so a false on that rule never clears a
		// true on this one.
		if (that.inline) {
			result.inline = that.inline;
		}
		if (that.erasable) {
			result.erasable = that.erasable;
		}
		if (that.equivText != null) {
			result.equivText = that.equivText;
		}
		if (that.displayText != null) {
			result.displayText = that.displayText;
		}
		// The strategy fields stay null unless the rule sets them, so a "that" rule left at its
		// defaults keeps any strategy set on this rule, while an explicit "none" replaces it.
		if (that.newlineStrategy != null) {
			result.newlineStrategy = that.newlineStrategy;
		}
		if (that.spaceStrategy != null) {
			result.spaceStrategy = that.spaceStrategy;
		}
		if (that.entityStrategy != null) {
			result.entityStrategy = that.entityStrategy;
		}
		if (that.inlinePattern != null) {
			result.inlinePattern = that.inlinePattern;
		}
		if (that.equivTextInlineRegexp != null) {
			result.equivTextInlineRegexp = that.equivTextInlineRegexp;
		}
		if (that.displayTextInlineRegexp != null) {
			result.displayTextInlineRegexp = that.displayTextInlineRegexp;
		}
		if (that.externalPattern != null) {
			result.externalPattern = that.externalPattern;
		}
		// The list reference is taken over as is and is not copied, so later changes to it show in
		// both rules.
		if (that.customAttributeRules != null
				&& !that.customAttributeRules.isEmpty()) {
			result.customAttributeRules = that.customAttributeRules;
		}

		return result;
	}
}
