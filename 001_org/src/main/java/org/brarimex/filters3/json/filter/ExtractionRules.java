/*
 * Reads JSON filter settings from a Commons Configuration into ready-to-use objects: an extraction
 * mode flag, HTML and newline switches, four lists of DOTALL patterns that include or exclude by
 * context and by value, attribute rules built from paired path and name keys, and optional inline
 * and external tag patterns. setConfiguration does all of the parsing, and the getters then hand
 * out what it stored. With the no-argument constructor or a null configuration, the lists stay
 * null and extractAll stays true.
 */
package org.brarimex.filters3.json.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

public class ExtractionRules {

	public static final String CONFIG_EXTRACTION_MODE = "filters.json.extractionMode";
	public static final String CONFIG_POSITIVE_CONTEXT_PATTERN = "filters.json.doExtractContext";
	public static final String CONFIG_NEGATIVE_CONTEXT_PATTERN = "filters.json.dontExtractContext";
	public static final String CONFIG_POSITIVE_VALUE_PATTERN = "filters.json.doExtractValue";
	public static final String CONFIG_NEGATIVE_VALUE_PATTERN = "filters.json.dontExtractValue";
	public static final String CONFIG_CUSTOM_ATTR_PATH_PATTERN = "filters.json.customAttrPath";
	public static final String CONFIG_CUSTOM_ATTR_NAME_PATTERN = "filters.json.customAttrName";
	public static final String CONFIG_PARSE_HTML = "filters.json.parseHTML";
	public static final String CONFIG_BREAK_ON_NEWLINE = "filters.json.breakOnNewline";
	public static final String CONFIG_INLINE_TAG_REGEX = "filters.json.inline-tag-regex";
	public static final String CONFIG_EXTERNAL_TAG_REGEX = "filters.json.external-tag-regex";

	public static final String CONFIG_VALUE_EXTRACTION_MODE_ALL = "all";
	public static final String CONFIG_VALUE_EXTRACTION_MODE_NONE = "none";

	private boolean extractAll = true;
	private List<Pattern> positiveContexts;
	private List<Pattern> negativeContexts;
	private List<Pattern> positiveValues;
	private List<Pattern> negativeValues;
	private List<CustomAttributeRule> customAttrContexts;
	private boolean parseHTML;
	private boolean breakOnNewline;
	private Pattern internalTagPattern = null;
	private Pattern externalTagPattern = null;

	public ExtractionRules() {
	}

	public ExtractionRules(Configuration config) {
		setConfiguration(config);
	}

	public void setConfiguration(Configuration config) {

		if (config == null) {
			return;
		}

		// A missing key defaults to "all"; any other value, "none" included, turns extractAll off.
		String temp = config.getString(ExtractionRules.CONFIG_EXTRACTION_MODE, ExtractionRules.CONFIG_VALUE_EXTRACTION_MODE_ALL);
		this.extractAll = CONFIG_VALUE_EXTRACTION_MODE_ALL.equals(temp);
		this.parseHTML = config.getBoolean(CONFIG_PARSE_HTML, false);
		this.breakOnNewline = config.getBoolean(ExtractionRules.CONFIG_BREAK_ON_NEWLINE, false);

		// The lists are replaced rather than cleared, so patterns from an earlier call do not
		// carry over into a second call.
		this.positiveContexts = new ArrayList<Pattern>();
		this.negativeContexts = new ArrayList<Pattern>();
		this.positiveValues = new ArrayList<Pattern>();
		this.negativeValues = new ArrayList<Pattern>();
		this.customAttrContexts = new ArrayList<CustomAttributeRule>();
		String key;
		String regexp;
		Iterator<String> keys;

		// Each key returned for the prefix contributes one compiled pattern, in iterator order; an
		// invalid regex throws PatternSyntaxException and stops the rest of the configuration from
		// being read.
		keys = config.getKeys(CONFIG_POSITIVE_CONTEXT_PATTERN);

		while (keys.hasNext()) {
			key = keys.next();
			regexp = config.getString(key);
			this.positiveContexts.add(Pattern.compile(regexp, Pattern.DOTALL));
		}

		keys = config.getKeys(CONFIG_NEGATIVE_CONTEXT_PATTERN);

		while (keys.hasNext()) {
			key = keys.next();
			regexp = config.getString(key);
			this.negativeContexts.add(Pattern.compile(regexp, Pattern.DOTALL));
		}

		keys = config.getKeys(CONFIG_POSITIVE_VALUE_PATTERN);

		while (keys.hasNext()) {
			key = keys.next();
			regexp = config.getString(key);
			this.positiveValues.add(Pattern.compile(regexp, Pattern.DOTALL));
		}

		keys = config.getKeys(CONFIG_NEGATIVE_VALUE_PATTERN);

		while (keys.hasNext()) {
			key = keys.next();
			regexp = config.getString(key);
			this.negativeValues.add(Pattern.compile(regexp, Pattern.DOTALL));
		}

		// The path and name keys are walked in lockstep, and the loop stops when either iterator
		// runs out.
		keys = config.getKeys(CONFIG_CUSTOM_ATTR_PATH_PATTERN);
		Iterator<String> customAttrNameKeys = config.getKeys(CONFIG_CUSTOM_ATTR_NAME_PATTERN);

		while (keys.hasNext() && customAttrNameKeys.hasNext()) {
				String num, customAttrNameRegexp,  customAttrNameKey, customAttrNameNum;

				key = keys.next();
				regexp = config.getString(key);
				num = getNumberExtension(key, CONFIG_CUSTOM_ATTR_PATH_PATTERN);

				customAttrNameKey = customAttrNameKeys.next();
				customAttrNameRegexp = config.getString(customAttrNameKey);
				customAttrNameNum = getNumberExtension(customAttrNameKey, CONFIG_CUSTOM_ATTR_NAME_PATTERN);

				// A rule is kept only when both keys end in the same suffix after their prefix,
				// for example ".1" and ".1"; a mismatched pair is dropped, not re-paired.
				if (StringUtils.equals(num, customAttrNameNum)) {
					// The name key's text becomes the rule name, and the path key's regex becomes
					// its context.
					this.customAttrContexts.add(new CustomAttributeRule(customAttrNameRegexp, regexp));
				}
		}

		String inlineTagRegexp = config.getString(CONFIG_INLINE_TAG_REGEX, null);
		String externalTagRegexp = config.getString(CONFIG_EXTERNAL_TAG_REGEX, null);
		// isNotEmpty rejects only null and zero-length text, so a value of spaces is still
		// compiled; an absent key leaves whatever pattern an earlier call set, or null.
		if (StringUtils.isNotEmpty(inlineTagRegexp)) {
			internalTagPattern = Pattern.compile(inlineTagRegexp, Pattern.DOTALL);
		}

		if (StringUtils.isNotEmpty(externalTagRegexp)) {
			externalTagPattern = Pattern.compile(externalTagRegexp, Pattern.DOTALL);
		}
	}

	public boolean isExtractAll() {
		return extractAll;
	}

	/**
	 * The getters return the stored lists themselves, not copies, and return null before any
	 * configuration has been applied.
	 */
	public List<Pattern> getPositiveContexts() {
		return this.positiveContexts;
	}

	public List<Pattern> getNegativeContexts() {
		return this.negativeContexts;
	}

	public List<Pattern> getPositiveValues() {
		return this.positiveValues;
	}

	public List<Pattern> getNegativeValues() {
		return this.negativeValues;
	}

	public List<CustomAttributeRule> getCustomAttContext() {
		return this.customAttrContexts;
	}

	public boolean isParseHTML() {
		return parseHTML;
	}

	public boolean isBreakOnNewline() {
		return breakOnNewline;
	}

	public Pattern getInternalTagPattern() {
		return internalTagPattern;
	}

	public Pattern getExternalTagPattern() {
		return externalTagPattern;
	}
	
	/**
	 * Returns the key text after the prefix; for example, prefix "ab" and key "ab.3" give ".3". A
	 * key shorter than the prefix throws StringIndexOutOfBoundsException.
	 */
	private String getNumberExtension(String key, String prefix) {
		return key.substring(prefix.length());
	}
}
