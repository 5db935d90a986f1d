/*
 * Builds the rule sets of a regular-expression extraction filter from configuration properties.
 * handleConfigKey takes one key at a time and dispatches on the start of its name. Numbered
 * families such as paragraphPrefixN, subPrefixN or translatableBlockPrefixN look up their partner
 * keys with the same number and pass them to one of the add methods. Those methods validate the
 * values, and when something is missing or a pattern does not compile they log a warning and drop
 * that entry. Valid rules collect in per-kind lists and single fields, which the getters hand out
 * directly. Order matters in one place: headerLength only takes effect after headerPattern has set
 * the header rule.
 */
package org.brarimex.filters3.extractor.regexp;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.txml.ElementNames;

/**
 * Extraction rules
 *
 */
public class ExtractionRules extends AbstractRules {

	/**
	 * Matched against the whole key, ignoring case, unlike the prefix-matched keys below; its
	 * value must be exactly lowercase "true" to turn tag collapsing on.
	 */
	public static final String COLLAPSE_TAGS = "converter.regexp.collapsetags";

	/**
	 * Opens the paragraph key family. Each key starting with this name creates one paragraph rule,
	 * and the number that getNumberExtension takes from it selects the suffix, format, type,
	 * max-length and custom attribute keys of the same rule.
	 */
	public static final String PARAGRAPH_PREFIX = "paragraphPrefix";

	public static final String PARAGRAPH_SUFFIX = "paragraphSuffix";

	public static final String PARAGRAPH_FORMAT = "paragraphFormat";

	public static final String PARAGRAPH_TYPE = "paragraphType";

	public static final String PARAGRAPH_MAXLEN = "paragraphMaxlen";

	public static final String PARAGRAPH_MAXLENPREFIX = "paragraphMaxlenPrefix";

	public static final String PARAGRAPH_MAXLENSUFFIX = "paragraphMaxlenSuffix";

	public static final String CUSTOM_PARAGRAPH_ATTR_NAME = "paragraphCustomAttrName";

	public static final String CUSTOM_PARAGRAPH_ATTR_PREFIX = "paragraphCustomAttrPrefix";

	public static final String CUSTOM_PARAGRAPH_ATTR_SUFFIX = "paragraphCustomAttrSuffix";

	public static final String EXTERNALTAG = "externalTag";

	public static final String INTERNALTAG = "internalTag";

	public static final String SUB_PREFIX = "subPrefix";

	public static final String SUB_SUFFIX = "subSuffix";

	/**
	 * headerPattern sets the single header detection rule; headerLength then sets its length on
	 * that rule.
	 */
	private static final String HEADER_PATTERN = "headerPattern";

	private static final String HEADER_LENGTH = "headerLength";

	/**
	 * Any key starting with this name overwrites fileExtension, so when several such keys exist
	 * the last one handled wins.
	 */
	private static final String EXTENSION = "extension";

	public static final String NONTRANSLATABLE_PREFIX = "nontranslatableBlockPrefix";

	public static final String NONTRANSLATABLE_SUFFIX = "nontranslatableBlockSuffix";

	public static final String CONTAINER_PREFIX = "translatableBlockPrefix";

	public static final String CONTAINER_SUFFIX = "translatableBlockSuffix";

	/**
	 * For container number num, the key with exactly that number gives the first attribute; num
	 * followed by "." and a further number gives each extra attribute.
	 */
	public static final String CUSTOM_CONTAINER_ATTR_NAME = "translatableBlockCustomAttrName";

	public static final String CUSTOM_CONTAINER_ATTR_PREFIX = "translatableBlockCustomAttrPrefix";

	public static final String CUSTOM_CONTAINER_ATTR_SUFFIX = "translatableBlockCustomAttrSuffix";

	public static final String CUSTOM_CONTAINER_ATTR_REWRITE_REGEXP = "translatableBlockCustomAttrRewriteRegexp";

	public static final String CUSTOM_CONTAINER_ATTR_REWRITE_REPLACEMENT = "translatableBlockCustomAttrRewriteReplacement";

	/**
	 * Each search key pairs with the replace key of the same number; a search value that is empty
	 * or a single "." is refused.
	 */
	public static final String PARAGRAPHFIX_EMBEDDED_SEARCH = "paragraphFixEmbedded.search";

	public static final String PARAGRAPHFIX_EMBEDDED_REPLACE = "paragraphFixEmbedded.replace";

	public static final String PARAGRAPHFIX_INCLUDED_SEARCH = "paragraphFixIncluded.search";

	public static final String PARAGRAPHFIX_INCLUDED_REPLACE = "paragraphFixIncluded.replace";

	public static final String PARAGRAPHFIX_PLAIN_TEXT_SEARCH = "paragraphFixPlaintext.search";

	public static final String PARAGRAPHFIX_PLAIN_TEXT_REPLACE = "paragraphFixPlaintext.replace";

	public static final String PROPID_PREFIX = "propidPrefix";

	public static final String PROPID_SUFFIX = "propidSuffix";

	public static final String CUSTOM_FILE_ATTRIBUTE = "customFileAttributeName";

	public static final String CUSTOM_FILE_ATTRIBUTE_PREFIX = "customFileAttributePrefix";

	public static final String CUSTOM_FILE_ATTRIBUTE_SUFFIX = "customFileAttributeSuffix";

	public static final String USETM = "usetm";

	public static final String EXTRACTJAVASCRIPT = "extractJavascript";

	/**
	 * These are the only accepted paragraphFormat values; any other non-blank value is logged and
	 * the rule is built with a null format.
	 */
	public static final String FORMAT_HTML_EMBEDDED = "html-embedded";

	public static final String FORMAT_HTML_INCLUDED = "html-included";

	public static final String FORMAT_JSP = "jsp";

	public static final String FORMAT_ASP = "asp";

	public static final String FORMAT_PHP = "php";

	public static final String FORMAT_JSON = "json";

	public static final String FORMAT_AEM = "aem";

	/**
	 * Filled by paragraphPrefix keys, one Rule per valid prefix and suffix pair.
	 */
	private ArrayList<Rule> paragraphRules = new ArrayList<Rule>();

	/**
	 * Filled by externalTag keys, each a Rule built from one regular expression.
	 */
	private ArrayList<Rule> paragraphBreakRules = new ArrayList<Rule>();

	/**
	 * Filled by internalTag keys, each a Rule built from one regular expression.
	 */
	private ArrayList<Rule> formattingRules = new ArrayList<Rule>();

	private ArrayList<Rule> subRules = new ArrayList<Rule>();

	private ArrayList<Rule> nonTranslatableBlockRules = new ArrayList<Rule>();

	/**
	 * Holds only containers that ended up with at least one custom attribute rule.
	 */
	private ArrayList<Rule> containerBlockRules = new ArrayList<Rule>();

	private ArrayList<FixRule> paragraphFixEmbeddedRules = new ArrayList<FixRule>();

	private ArrayList<FixRule> paragraphFixIncludedRules = new ArrayList<FixRule>();

	private ArrayList<FixRule> paragraphFixPlainTextRules = new ArrayList<FixRule>();

	/**
	 * Only one header rule is kept: a later valid headerPattern replaces an earlier one, and an
	 * invalid one leaves the current rule in place.
	 */
	private Rule headerDetectionRule;

	private String fileExtension;

	private ArrayList<Rule> propidRules = new ArrayList<Rule>();

	/**
	 * Filled by customFileAttributeName keys; names found in the predefined TXML attributes are
	 * refused.
	 */
	private ArrayList<CustomAttributeRule> customHeaderAttributeRules = new ArrayList<CustomAttributeRule>();

	/**
	 * Raw value of the usetm key, null until that key is handled.
	 */
	private String useTm;

	/**
	 * Both flags start false and become true only when their key's value is exactly "true".
	 */
	private boolean collapseTags = false;

	private boolean extractJavascript = false;

	/**
	 * Like the other list getters, this returns the field itself rather than a copy, so a caller
	 * that modifies the list changes these rules.
	 */
	public ArrayList<CustomAttributeRule> getCustomHeaderAttributeRules() {
		return customHeaderAttributeRules;
	}

	/**
	 * @return the value of the key EXTENSION from the properties file
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * @return Returns the formattingRules.
	 */
	public ArrayList<Rule> getFormattingRules() {
		return formattingRules;
	}

	/**
	 * Null until a headerPattern key with a compilable pattern has been handled.
	 */
	public Rule getHeaderDetectionRule() {
		return headerDetectionRule;
	}

	/**
	 * @return the non-translatable block rules
	 */
	public ArrayList<Rule> getNonTranslatableBlockRules() {
		return nonTranslatableBlockRules;
	}

	/**
	 * @return the container block rules
	 */
	public ArrayList<Rule> getContainerBlockRules() {
		return containerBlockRules;
	}

	/**
	 * @return Returns the paragraphBreakRules.
	 */
	public ArrayList<Rule> getParagraphBreakRules() {
		return paragraphBreakRules;
	}

	public ArrayList<FixRule> getParagraphFixEmbeddedRules() {
		return paragraphFixEmbeddedRules;
	}

	public ArrayList<FixRule> getParagraphFixIncludedRules() {
		return paragraphFixIncludedRules;
	}

	public ArrayList<FixRule> getParagraphFixPlainTextRules() {
		return paragraphFixPlainTextRules;
	}

	/**
	 * @return Returns the paragraphRules.
	 */
	public ArrayList<Rule> getParagraphRules() {
		return paragraphRules;
	}

	public ArrayList<Rule> getPropidRules() {
		return propidRules;
	}

	/**
	 * @return Returns the sub rules.
	 */
	public ArrayList<Rule> getSubRules() {
		return subRules;
	}

	public String getUseTm() {
		return useTm;
	}

	public boolean isCollapseTags() {
		return collapseTags;
	}

	public boolean isExtractJavascript() {
		return extractJavascript;
	}

	/**
	 * Set collapseTags
	 *
	 * @param collapseTags
	 */
	public void setCollapseTags(boolean collapseTags) {
		this.collapseTags = collapseTags;
	}

	/**
	 * Set formattingRules
	 *
	 * @param formattingRules
	 */
	public void setFormattingRules(ArrayList<Rule> formattingRules) {
		// Replaces the whole list: rules added by earlier keys are dropped, and later internalTag
		// keys add to the new list.
		this.formattingRules = formattingRules;
	}

	/**
	 * @param nonTranslatableBlockRules the non-translatable block rules to set
	 */
	public void setNonTranslatableBlockRules(ArrayList<Rule> nonTranslatableBlockRules) {
		this.nonTranslatableBlockRules = nonTranslatableBlockRules;
	}

	public void setParagraphFixEmbeddedRules(ArrayList<FixRule> paragraphFixEmbeddedRules) {
		this.paragraphFixEmbeddedRules = paragraphFixEmbeddedRules;
	}

	public void setParagraphFixIncludedRules(ArrayList<FixRule> paragraphFixIncludedRules) {
		this.paragraphFixIncludedRules = paragraphFixIncludedRules;
	}

	public void setParagraphFixPlainTextRules(ArrayList<FixRule> paragraphFixPlainTextRules) {
		this.paragraphFixPlainTextRules = paragraphFixPlainTextRules;
	}

	/**
	 * Set paragraphRules
	 *
	 * @param rules
	 */
	public void setParagraphRules(ArrayList<Rule> rules) {
		// Replaces the list, so paragraph rules already built from earlier keys are no longer
		// returned.
		paragraphRules = rules;
	}

	/**
	 * @param propidRules
	 */
	public void setPropidRules(ArrayList<Rule> propidRules) {
		this.propidRules = propidRules;
	}

	/**
	 * Set subRules
	 *
	 * @param rules
	 */
	public void setSubRules(ArrayList<Rule> rules) {
		subRules = rules;
	}

	public void setUseTm(String usetm) {
		useTm = usetm;
	}

	/**
	 * Adds a custom header attribute extraction rule.
	 *
	 * @param rules The collection of rules to modify
	 * @param name The attribute name
	 * @param prefix The start string
	 * @param suffix The end string
	 * @param key The property key
	 */
	private void addCustomHeaderAttributeRule(ArrayList<CustomAttributeRule> rules, String name, String prefix,
			String suffix, String key) {
		// The checks run in order: empty name, then reserved name, then missing prefix or suffix.
		// Each one logs and drops the rule, and the first failure ends the method.
		if (StringUtils.isEmpty(name)) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.1"), key)); //$NON-NLS-1$
			return;
		}
		if (ArrayUtils.contains(ElementNames.predefinedTxmlAttributes, name)) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.2"), name)); //$NON-NLS-1$
			return;
		}
		if (StringUtils.isEmpty(prefix) || StringUtils.isEmpty(suffix)) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.3"), key)); //$NON-NLS-1$
			return;
		}
		// add the CustomAttributeRule
		try {
			// Rewrite pattern and replacement are both null, so header attributes get no
			// rewriting.
			CustomAttributeRule rule = new CustomAttributeRule(name, prefix, suffix, null, null);
			rules.add(rule);
		} catch (PatternSyntaxException ex) {
			// A pattern that does not compile is logged with its key and skipped, so configuration
			// continues with the remaining keys.
			LOG.warn(String.format(Messages.getString("ExtractionRules.4"), key, ex.getMessage())); //$NON-NLS-1$
		}
	}

	/**
	 * Adds a regexp fix rule.
	 *
	 * @param rules The collection of rules to modify
	 * @param search The search pattern
	 * @param replace The replacement string
	 * @param key The property key
	 */
	private void addFixRule(ArrayList<FixRule> rules, String search, String replace, String key) {
		// Only an empty search or the exact one-character "." is refused; "\\." or ".*" pass. A
		// missing replace key arrives here as null and is passed to FixRule unchanged.
		if ((StringUtils.isEmpty(search)) || ".".equals(search)) {
			// no rule found
			LOG.warn(String.format(Messages.getString("ExtractionRules.5"), key)); //$NON-NLS-1$
			return;
		}
		// add the FixRule
		try {
			FixRule rule = new FixRule(search, replace);
			rules.add(rule);
		} catch (PatternSyntaxException ex) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.4"), key, ex.getMessage())); //$NON-NLS-1$
		}
	}

	/**
	 * Adds a single regexp rule.
	 *
	 * @param rules The collection of rules to modify
	 * @param regexp The matching expression
	 * @param key The property key
	 */
	private void addRule(ArrayList<Rule> rules, String regexp, String key) {
		// Only emptiness is checked here; a null suffix builds a Rule from this single expression.
		if (StringUtils.isEmpty(regexp)) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.6"), key)); //$NON-NLS-1$
			return;
		}
		// add this rule
		rules.add(new Rule(regexp, null));
	}

	/**
	 * Adds a regexp rule.
	 *
	 * @param rules The collection of rules to modify
	 * @param prefix The start string
	 * @param suffix The end string
	 * @param key The property key
	 */
	private void addRule(ArrayList<Rule> rules, String prefix, String suffix, String key) {
		// Both ends are required; for example, subPrefix3 without subSuffix3 logs a warning and
		// adds nothing.
		if (StringUtils.isEmpty(prefix) || StringUtils.isEmpty(suffix)) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.3"), key)); //$NON-NLS-1$
			return;
		}
		try {
			Rule rule = new Rule(prefix, suffix);
			rules.add(rule);
		} catch (PatternSyntaxException ex) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.4"), key, ex.getMessage())); //$NON-NLS-1$
		}
	}

	/**
	 * Builds a paragraph rule. Format and maxlen are checked first, so their warnings appear even
	 * when the prefix or suffix then turns out to be missing and the rule is dropped.
	 */
	private void addRule(ArrayList<Rule> rules, String prefix, String suffix, String datatype, String type, String maxlen, String maxlenPrefix, String maxlenSuffix, Properties config, String key, String num) {
		// Stays 0 when maxlen is blank or cannot be parsed.
		int maxlength = 0;
		if (StringUtils.isNotBlank(datatype) && !FORMAT_HTML_EMBEDDED.equals(datatype) && !FORMAT_HTML_INCLUDED.equals(datatype) && !FORMAT_JSP.equals(datatype) && !FORMAT_ASP.equals(datatype) && !FORMAT_PHP.equals(datatype) && !FORMAT_JSON.equals(datatype) && !FORMAT_AEM.equals(datatype)) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.7"), datatype, key)); //$NON-NLS-1$
			datatype = null;
		}
		if (StringUtils.isNotBlank(maxlen)) {
			try {
				// "12" gives 12 and "-5" parses and is clamped to 0; "12px" throws, is logged, and
				// leaves maxlength at 0 while the rule is still built.
				maxlength = Integer.parseInt(maxlen, 10);
				maxlength = Math.max(maxlength, 0);
			} catch (NumberFormatException ignore) {
				LOG.warn(String.format(Messages.getString("ExtractionRules.8"), maxlen, key)); //$NON-NLS-1$
			}
		}
		if (StringUtils.isEmpty(prefix) || StringUtils.isEmpty(suffix)) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.9"), key)); //$NON-NLS-1$
			return;
		}
		// The max-length prefix and suffix must both be set or both be empty; setting only one
		// rejects the whole paragraph rule, not just the max-length part.
		if (StringUtils.isEmpty(maxlenPrefix) != StringUtils.isEmpty(maxlenSuffix)) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.10"), key)); //$NON-NLS-1$
			return;
		}
		// Returns null when there is no valid custom attribute, and that null is passed to Rule
		// unchanged.
		List<CustomAttributeRule> customAttributeRules = getCustomTranslatableAttributeRules(config ,key, num);
		try {
			Rule rule = new Rule(prefix, suffix, datatype, type, maxlength, maxlenPrefix, maxlenSuffix, customAttributeRules);
			rules.add(rule);
		} catch (PatternSyntaxException ex) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.4"), key, ex.getMessage())); //$NON-NLS-1$
		}
	}

	/**
	 * Adds a container block rule.
	 *
	 * @param rules The collection of rules to modify
	 * @param prefix The start pattern
	 * @param suffix The end pattern
	 * @param config The configuration properties
	 * @param key The property key
	 * @param num The extension number set for this rule
	 */
	private void addContainerRule(ArrayList<Rule> rules, String prefix, String suffix, Properties config, String key, String num) {
		// A container is only built when both its prefix and suffix are present.
		if (StringUtils.isEmpty(prefix) || StringUtils.isEmpty(suffix)) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.11"), key)); //$NON-NLS-1$
			return;
		}
		try {
			Rule rule = new Rule(prefix, suffix);
			// check for custom attribute rules
			ArrayList<CustomAttributeRule> attrRules = new ArrayList<>();
			rule.setCustomAttributeRules(attrRules); // force a non-null value
			// check for the first attribute rule
			String attrName = config.getProperty(CUSTOM_CONTAINER_ATTR_NAME + num);
			String attrPrefix = config.getProperty(CUSTOM_CONTAINER_ATTR_PREFIX + num);
			String attrSuffix = config.getProperty(CUSTOM_CONTAINER_ATTR_SUFFIX + num);
			// These are optional attributes
			String attrRewriteRegexp = config.getProperty(CUSTOM_CONTAINER_ATTR_REWRITE_REGEXP + num, null);
			// The rewrite pattern defaults to null, while its replacement defaults to an empty
			// string.
			String attrRewriteReplacement = config.getProperty(CUSTOM_CONTAINER_ATTR_REWRITE_REPLACEMENT + num, ""); //$NON-NLS-1$
			// try to add the attribute rule
			if (StringUtils.isNotEmpty(attrName) && StringUtils.isNotEmpty(attrPrefix) && StringUtils.isNotEmpty(attrSuffix)) {
				if (ArrayUtils.contains(ElementNames.predefinedTxmlAttributes, attrName)) {
					LOG.warn(String.format(Messages.getString("ExtractionRules.12"), attrName)); //$NON-NLS-1$
				} else {
					CustomAttributeRule attrRule = new CustomAttributeRule(attrName, attrPrefix, attrSuffix, attrRewriteRegexp, attrRewriteReplacement);
					attrRules.add(attrRule);
					// check for replacement fix rules to apply to this attribute
					attachReplacementRegexps(attrRule, config, num);
				}
			}
			// search for additional custom attribute rules
			String baseNameKey = CUSTOM_CONTAINER_ATTR_NAME + num + ".";
			// The trailing dot keeps num "1" from picking up keys of container "10", since
			// translatableBlockCustomAttrName10 does not start with
			// translatableBlockCustomAttrName1 followed by a dot.
			String basePrefixKey = CUSTOM_CONTAINER_ATTR_PREFIX + num + ".";
			String baseSuffixKey = CUSTOM_CONTAINER_ATTR_SUFFIX + num + ".";
			String baseRewriteKey = CUSTOM_CONTAINER_ATTR_REWRITE_REGEXP + num + ".";
			String baseReplacementKey = CUSTOM_CONTAINER_ATTR_REWRITE_REPLACEMENT + num + ".";
			// Scans every key, so extra attributes are added in the enumeration order of the
			// Properties hash table, not in file order.
			Enumeration<Object> it = config.keys();
			while (it.hasMoreElements()) {
				String key2 = (String) it.nextElement();
				if (key2.startsWith(baseNameKey)) {
					String num2 = getNumberExtension(key2, baseNameKey); // the split number
					// check for the next attribute rule
					attrName = config.getProperty(key2);
					// The partner keys reuse num2; if num2 is "2" under container "1", the prefix
					// key is translatableBlockCustomAttrPrefix1.2.
					attrPrefix = config.getProperty(basePrefixKey + num2);
					attrSuffix = config.getProperty(baseSuffixKey + num2);
					// These are optional attributes
					attrRewriteRegexp = config.getProperty(baseRewriteKey + num2, null);
					attrRewriteReplacement = config.getProperty(baseReplacementKey + num2, ""); //$NON-NLS-1$
					// try to add the attribute rule
					if (StringUtils.isNotEmpty(attrName) && StringUtils.isNotEmpty(attrPrefix) && StringUtils.isNotEmpty(attrSuffix)) {
						if (ArrayUtils.contains(ElementNames.predefinedTxmlAttributes, attrName)) {
							LOG.warn(String.format(Messages.getString("ExtractionRules.12"), attrName)); //$NON-NLS-1$
						} else {
							CustomAttributeRule attrRule = new CustomAttributeRule(attrName, attrPrefix, attrSuffix, attrRewriteRegexp, attrRewriteReplacement);
							attrRules.add(attrRule);
							// check for replacement fix rules to apply to this attribute
							attachReplacementRegexps(attrRule, config, num + "." + num2);
						}
					}
				}
			}
			// ignore rules without a valid attribute
			if (rule.getCustomAttributeRules().isEmpty()) {
				// The warning names the container's prefix key; the prefix and suffix of this
				// container are discarded along with it.
				LOG.warn(String.format(Messages.getString("ExtractionRules.13"), key)); //$NON-NLS-1$
			} else {
				rules.add(rule);
			}
		} catch (PatternSyntaxException ex) {
			// A pattern error in the container or in any of its attributes drops the whole
			// container, including attribute rules already collected.
			LOG.warn(String.format(Messages.getString("ExtractionRules.4"), key, ex.getMessage())); //$NON-NLS-1$
		}
	}

	private void addHeaderPattern(String headerPattern, String key) {
		if (StringUtils.isEmpty(headerPattern)) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.6"), key)); //$NON-NLS-1$
			return;
		}
		try {
			// The field is assigned only after construction succeeds, so a pattern that fails
			// keeps the previous header rule.
			Rule rule = new Rule(headerPattern);
			headerDetectionRule = rule;
		} catch (PatternSyntaxException pex) {
			LOG.warn(String.format(Messages.getString("ExtractionRules.4"), key, pex.getMessage())); //$NON-NLS-1$
		}
	}

	/**
	 * Collects the custom attribute rules for paragraph rule num. It returns null when none are
	 * valid, so callers must handle null. Keys of a paragraph rule with a longer number are
	 * skipped, so num "1" does not pick up keys for paragraph "10".
	 */
	private List<CustomAttributeRule> getCustomTranslatableAttributeRules(Properties config, String key, String num) {
		// Stays null until the first valid attribute is found, so "none" is returned as null
		// rather than as an empty list.
		List<CustomAttributeRule> result = null;
		Enumeration<Object> it = config.keys();
		while (it.hasMoreElements()) {
			String customkey = (String) it.nextElement();
			// The prefix test alone would also accept keys of paragraph "10" for num "1"; the
			// second condition filters those out.
			if (customkey.startsWith(CUSTOM_PARAGRAPH_ATTR_NAME + num)
					&& !isKeyOfLongerParagraphNum(config, customkey, num)) {
				// ext is reused to find the matching prefix and suffix keys, so each name key
				// pairs only with the prefix and suffix of the same extension.
				String ext = getNumberExtension(customkey, CUSTOM_PARAGRAPH_ATTR_NAME + num);
				String name = config.getProperty(customkey);
				String prefix = config.getProperty(CUSTOM_PARAGRAPH_ATTR_PREFIX + num + ext);
				String suffix = config.getProperty(CUSTOM_PARAGRAPH_ATTR_SUFFIX + num + ext);
				if (StringUtils.isEmpty(name)) {
					LOG.warn(String.format(Messages.getString("ExtractionRules.14"), customkey)); //$NON-NLS-1$
					continue;
				}
				// This check uses predefinedTranslatableAttributes, a different list from the one
				// used for header and container attributes.
				if (ArrayUtils.contains(ElementNames.predefinedTranslatableAttributes, name)) {
					LOG.warn(String.format(Messages.getString("ExtractionRules.15"), customkey, name)); //$NON-NLS-1$
					continue;
				}
				if (StringUtils.isEmpty(prefix) || StringUtils.isEmpty(suffix)) {
					LOG.warn(String.format(Messages.getString("ExtractionRules.3"), customkey)); //$NON-NLS-1$
					continue;
				}
				if (result == null) {
					result = new ArrayList<>();
				}
				// Paragraph attributes are built without rewrite pattern or replacement.
				result.add(new CustomAttributeRule(name, prefix, suffix, null, null));
			}
		}
		return result;
	}

	/**
	 * Tells whether a custom attribute key belongs to a paragraph rule whose number starts with
	 * num and is longer, e.g. "paragraphCustomAttrName10" for num "1" when paragraphPrefix10 is
	 * set.
	 */
	private boolean isKeyOfLongerParagraphNum(Properties config, String customkey, String num) {
		// rest is the number part after the bare attribute name, so it starts with num when called
		// from getCustomTranslatableAttributeRules.
		String rest = getNumberExtension(customkey, CUSTOM_PARAGRAPH_ATTR_NAME);
		// Tries each leading part of rest, longest first, down to one character more than num. For
		// rest "123" and num "1" it checks paragraphPrefix123, then paragraphPrefix12. When rest
		// is no longer than num the loop never runs and the answer is false.
		for (int end = rest.length(); end > num.length(); end--) {
			if (config.getProperty(PARAGRAPH_PREFIX + rest.substring(0, end)) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles one configuration key, chosen by the first branch whose name matches. Partner keys
	 * such as paragraphSuffix1 or subSuffix2 match no branch and are ignored here; they are only
	 * read from inside the branch of their prefix key.
	 */
	@Override
	protected void handleConfigKey(String key, Properties config) {
		if (key.startsWith(PARAGRAPH_PREFIX)) {
			String num = getNumberExtension(key, PARAGRAPH_PREFIX);
			String prefix = config.getProperty(key);
			String suffix = config.getProperty(PARAGRAPH_SUFFIX + num);
			String format = config.getProperty(PARAGRAPH_FORMAT + num);
			String type = config.getProperty(PARAGRAPH_TYPE + num);
			String maxlen = config.getProperty(PARAGRAPH_MAXLEN + num);
			String maxlenPrefix = config.getProperty(PARAGRAPH_MAXLENPREFIX + num);
			String maxlenSuffix = config.getProperty(PARAGRAPH_MAXLENSUFFIX + num);
			addRule(paragraphRules, prefix, suffix, format, type, maxlen, maxlenPrefix, maxlenSuffix, config, key, num);
		} else if (key.startsWith(EXTERNALTAG)) {
			String regexp = config.getProperty(key);
			addRule(paragraphBreakRules, regexp, key);
		} else if (key.startsWith(INTERNALTAG)) {
			String regexp = config.getProperty(key);
			addRule(formattingRules, regexp, key);
		} else if (key.startsWith(SUB_PREFIX)) {
			String num = getNumberExtension(key, SUB_PREFIX);
			String prefix = config.getProperty(key);
			String suffix = config.getProperty(SUB_SUFFIX + num);
			addRule(subRules, prefix, suffix, key);
		} else if (key.startsWith(HEADER_PATTERN)) {
			String headerPattern = config.getProperty(key);
			addHeaderPattern(headerPattern, key);
		} else if (key.startsWith(HEADER_LENGTH)) {
			// A headerLength key handled while no header rule exists is skipped silently.
			if (headerDetectionRule != null) {
				String temp = config.getProperty(key);
				try {
					// A missing or non-numeric length is wrapped in a RuntimeException and leaves
					// this method. Other bad values in this class are only logged.
					headerDetectionRule.setHeaderLength(Integer.parseInt(temp));
				} catch (Throwable ex) {
					throw new RuntimeException(ex);
				}
			}
		} else if (key.startsWith(EXTENSION)) {
			String extension = config.getProperty(key);
			fileExtension = extension;
		} else if (key.startsWith(NONTRANSLATABLE_PREFIX)) {
			String num = getNumberExtension(key, NONTRANSLATABLE_PREFIX);
			String prefix = config.getProperty(key);
			String suffix = config.getProperty(NONTRANSLATABLE_SUFFIX + num);
			addRule(nonTranslatableBlockRules, prefix, suffix, key);
		} else if (key.startsWith(CONTAINER_PREFIX)) {
			String num = getNumberExtension(key, CONTAINER_PREFIX);
			String prefix = config.getProperty(key);
			String suffix = config.getProperty(CONTAINER_SUFFIX + num);
			addContainerRule(containerBlockRules, prefix, suffix, config, key, num);
		} else if (key.startsWith(PROPID_PREFIX)) {
			String num = getNumberExtension(key, PROPID_PREFIX);
			String prefix = config.getProperty(key);
			String suffix = config.getProperty(PROPID_SUFFIX + num);
			addRule(propidRules, prefix, suffix, key);
		} else if (key.startsWith(CUSTOM_FILE_ATTRIBUTE)) {
			String num = getNumberExtension(key, CUSTOM_FILE_ATTRIBUTE);
			String name = config.getProperty(key);
			String prefix = config.getProperty(CUSTOM_FILE_ATTRIBUTE_PREFIX + num);
			String suffix = config.getProperty(CUSTOM_FILE_ATTRIBUTE_SUFFIX + num);
			addCustomHeaderAttributeRule(customHeaderAttributeRules, name, prefix, suffix, key);
		} else if (key.startsWith(PARAGRAPHFIX_EMBEDDED_SEARCH)) {
			String num = getNumberExtension(key, PARAGRAPHFIX_EMBEDDED_SEARCH);
			String search = config.getProperty(key);
			String replace = config.getProperty(PARAGRAPHFIX_EMBEDDED_REPLACE + num);
			addFixRule(paragraphFixEmbeddedRules, search, replace, key);
		} else if (key.startsWith(PARAGRAPHFIX_INCLUDED_SEARCH)) {
			String num = getNumberExtension(key, PARAGRAPHFIX_INCLUDED_SEARCH);
			String search = config.getProperty(key);
			String replace = config.getProperty(PARAGRAPHFIX_INCLUDED_REPLACE + num);
			addFixRule(paragraphFixIncludedRules, search, replace, key);
		} else if (key.startsWith(PARAGRAPHFIX_PLAIN_TEXT_SEARCH)) {
			String num = getNumberExtension(key, PARAGRAPHFIX_PLAIN_TEXT_SEARCH);
			String search = config.getProperty(key);
			String replace = config.getProperty(PARAGRAPHFIX_PLAIN_TEXT_REPLACE + num);
			addFixRule(paragraphFixPlainTextRules, search, replace, key);
		} else if (key.equalsIgnoreCase(COLLAPSE_TAGS)) {
			// The comparison is case-sensitive, so "TRUE" or "True" turn collapsing off.
			collapseTags = "true".equals(config.getProperty(key, String.valueOf(collapseTags)));
		} else if (key.equalsIgnoreCase(USETM)) {
			// Stored as the raw string with no validation.
			useTm = config.getProperty(key, useTm);
		} else if (key.equalsIgnoreCase(EXTRACTJAVASCRIPT)) {
			// Same rule as collapseTags: only the exact lowercase "true" enables it.
			extractJavascript = "true".equals(config.getProperty(key, String.valueOf(extractJavascript)));
		}
	}

	/**
	 * Locate the optional replacement rules for this custom attribute on each container.
	 *
	 * @param rule Rule to modify
	 * @param config Configuration properties
	 * @param num Extension for this container rule
	 */
	private void attachReplacementRegexps(CustomAttributeRule rule, Properties config, String num) {
		// For num "1" this collects keys starting with translatableBlockCustomAttrRewriteRegexp1
		// and a dot; for a nested num "1.2" it collects those under 1.2 and a dot.
		String baseRegexpKey = CUSTOM_CONTAINER_ATTR_REWRITE_REGEXP + num + ".";
		String baseReplacementKey = CUSTOM_CONTAINER_ATTR_REWRITE_REPLACEMENT + num + ".";
		Enumeration<Object> it = config.keys();
		while (it.hasMoreElements()) {
			String key = (String) it.nextElement();
			if (key.startsWith(baseRegexpKey)) {
				String num2 = getNumberExtension(key, baseRegexpKey);
				String rewritePattern = config.getProperty(key, null);
				// Each pattern pairs with the replacement key of the same trailing number, which
				// defaults to an empty string when absent.
				String rewriteReplacement = config.getProperty(baseReplacementKey + num2, ""); //$NON-NLS-1$
				// Rewrites are attached in the enumeration order of the Properties keys, not in
				// the order they appear in the file.
				rule.addRewriteRegexp(rewritePattern, rewriteReplacement);
			}
		}
	}

}
