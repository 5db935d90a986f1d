/*
 * Holds the XLIFF converter's settings together with the attribute values collected during a
 * conversion. setConfiguration replaces every setting from a Configuration. Lists and maps are
 * rebuilt, so settings from an earlier call do not linger. addMemoQInternalTagRules appends the
 * memoQ tag patterns to the formatting rules once until the next setConfiguration. While a file is
 * converted, callers fill the two extracted-attribute maps and flip each AttributeRule's used
 * flag, and resetTransUnitAttributesUsedStatus clears that flag between units. The getters return
 * the stored lists and maps themselves, so changes a caller makes to them change this object's
 * state.
 */
package org.brarimex.filters3.xliff.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * Extraction settings of the XLIFF converter, read from a Configuration, and the attribute values
 * collected while a file is converted.
 */
public class ExtractionRules {

	/**
	 * Each resname key may hold several values. getStringArray returns them all, and an absent key
	 * gives an empty list.
	 */
	public static final String CONFIG_GROUP_RESNAMES_EXTRACT = "filter.xliff.group.resnames.extract";
	public static final String CONFIG_GROUP_RESNAMES_DONTEXTRACT = "filter.xliff.group.resnames.dontextract";
	public static final String CONFIG_TRANSUNIT_RESNAMES_EXTRACT = "filter.xliff.transunit.resnames.extract";
	public static final String CONFIG_TRANSUNIT_RESNAMES_DONTEXTRACT = "filter.xliff.transunit.resnames.dontextract";
	public static final String CONFIG_HANDLE_EKTRON_REQUIRED = "filter.xliff.handle.ektron-required";
	public static final String CONFIG_HANDLE_EMC_SID = "filter.xliff.handle.emc-sid";
	public static final String CONFIG_SOURCE_AS_HTML = "filter.xliff.source.extractas.html";
	public static final String CONFIG_CONTENT_AS_HTML = "filter.xliff.content.extractas.html";
	public static final String CONFIG_EXTRACT_SUB = "filter.xliff.extract.subsegments";
	public static final String CONFIG_PRESERVE_MRK = "filter.xliff.preserve.mrk";
	public static final String CONFIG_SKIP_INVALID_UNIT = "filter.xliff.skip.invalid-units";
	public static final String CONFIG_PAIRED_TAGS_AS_ISOLATED = "filter.xliff.extract.paired-tags-as-isolated";
	/**
	 * The value is compiled as a regular expression into maxLengthAttriNamePattern.
	 */
	public static final String CONFIG_MAXLEN_ATTRIBUTE_NAME = "filter.xliff.maxlen.attribute-name";
	/** Each key under the prefix is one regexp, e.g. filter.xliff.formatting.regexp.1 */
	public static final String CONFIG_FORMATTING_REGEXP = "filter.xliff.formatting.regexp";
	/** The attribute name follows the prefix; the value is the name it is stored under (blank: the same). */
	public static final String CONFIG_HEADER_ATTRIBUTE = "filter.xliff.header.attribute";
	public static final String CONFIG_TRANSUNIT_ATTRIBUTE = "filter.xliff.transunit.attribute";
	public static final String CONFIG_GROUP_ATTRIBUTE = "filter.xliff.group.attribute";
	/** Attribute rules: path.N and name.N, with optional rewrite.regexp.N and rewrite.replacement.N */
	public static final String CONFIG_ATTRIBUTE_PATH = "filter.xliff.attribute.path";
	public static final String CONFIG_ATTRIBUTE_NAME = "filter.xliff.attribute.name";
	public static final String CONFIG_ATTRIBUTE_REWRITE_REGEXP = "filter.xliff.attribute.rewrite.regexp";
	public static final String CONFIG_ATTRIBUTE_REWRITE_REPLACEMENT = "filter.xliff.attribute.rewrite.replacement";

	/** memoQ numbered tags: group 1 "{1>" opens tag 2, group 3 "<1}" closes tag 4. */
	private static final Pattern MQ_NUM_TAG_PATTERN = Pattern.compile("(\\{(\\d+)>)|(<(\\d+)\\})");

	/** memoQ standalone numbered tag "{1}". */
	private static final String MQ_ISOLATED_TAG_REGEXP = "\\{\\d+\\}";

	/** Memsource formatting: group 1 "{b>" opens letters 2, group 3 "<b}" closes letters 4. */
	private static final Pattern MEMSOURCE_TEXT_FORMATTING_PATTERN = Pattern
			.compile("(\\{([a-zA-Z_^]+)>)|(<([a-zA-Z_^]+)\\})");

	private List<String> whitelistGroupResnames = new ArrayList<>();
	private List<String> blacklistGroupResnames = new ArrayList<>();
	private List<String> whitelistTransUnitResnames = new ArrayList<>();
	private List<String> blacklistTransUnitResnames = new ArrayList<>();
	private boolean handleEktronRequired;
	private boolean handleEmcSid;
	private boolean handleSourceHtml;
	private boolean handleContentHtml;
	/**
	 * Sub-segment extraction is on unless the configuration turns it off, both before and after
	 * setConfiguration.
	 */
	private boolean extractSub = true;
	private boolean preserveMrk;
	private boolean skipInvalidUnit;
	private boolean extractPairedTagsAsIsolated;
	/**
	 * Null when no pattern is configured.
	 */
	private Pattern maxLengthAttriNamePattern;
	private List<Rule> formattingRules = new ArrayList<>();
	/**
	 * Keeps addMemoQInternalTagRules from adding its two rules more than once to the current list.
	 */
	private boolean memoQRulesAdded;
	private Map<String, String> customHeaderAttributes = new LinkedHashMap<>();
	private Map<String, String> customTransUnitAttributes = new LinkedHashMap<>();
	private Map<String, String> customGroupAttributes = new LinkedHashMap<>();
	private List<AttributeRule> attributeRules = new ArrayList<>();

	/**
	 * Filled during conversion and keyed by attribute name. A later put with the same name
	 * replaces the earlier value, and insertion order is kept.
	 */
	private Map<String, CustomAttribute> extractedHeaderAttributes = new LinkedHashMap<>();
	private Map<String, CustomAttribute> extractedTransUnitAttributes = new LinkedHashMap<>();

	/**
	 * A null config leaves every setting as it was.
	 */
	public void setConfiguration(Configuration config) {
		// Returns at once, so defaults or earlier settings remain.
		if (config == null) {
			return;
		}

		// Copying into a new ArrayList gives a list that can grow, which the fixed-size
		// Arrays.asList view cannot.
		whitelistGroupResnames = new ArrayList<>(Arrays.asList(config.getStringArray(CONFIG_GROUP_RESNAMES_EXTRACT)));
		blacklistGroupResnames = new ArrayList<>(Arrays.asList(config.getStringArray(CONFIG_GROUP_RESNAMES_DONTEXTRACT)));
		whitelistTransUnitResnames = new ArrayList<>(
				Arrays.asList(config.getStringArray(CONFIG_TRANSUNIT_RESNAMES_EXTRACT)));
		blacklistTransUnitResnames = new ArrayList<>(
				Arrays.asList(config.getStringArray(CONFIG_TRANSUNIT_RESNAMES_DONTEXTRACT)));

		handleEktronRequired = config.getBoolean(CONFIG_HANDLE_EKTRON_REQUIRED, false);
		handleEmcSid = config.getBoolean(CONFIG_HANDLE_EMC_SID, false);
		handleSourceHtml = config.getBoolean(CONFIG_SOURCE_AS_HTML, false);
		handleContentHtml = config.getBoolean(CONFIG_CONTENT_AS_HTML, false);
		extractSub = config.getBoolean(CONFIG_EXTRACT_SUB, true);
		preserveMrk = config.getBoolean(CONFIG_PRESERVE_MRK, false);
		skipInvalidUnit = config.getBoolean(CONFIG_SKIP_INVALID_UNIT, false);
		extractPairedTagsAsIsolated = config.getBoolean(CONFIG_PAIRED_TAGS_AS_ISOLATED, false);

		String temp = config.getString(CONFIG_MAXLEN_ATTRIBUTE_NAME, null);
		// An empty or absent value leaves no pattern. A value that is not a valid regular
		// expression makes Pattern.compile throw.
		maxLengthAttriNamePattern = StringUtils.isNotEmpty(temp) ? Pattern.compile(temp) : null;

		// The rules are rebuilt from scratch, so the memoQ flag is cleared too and
		// addMemoQInternalTagRules can add its rules to the new list.
		formattingRules = new ArrayList<>();
		memoQRulesAdded = false;
		// Walks every key that starts with the prefix. Keys with an empty value add no rule.
		Iterator<String> keys = config.getKeys(CONFIG_FORMATTING_REGEXP);
		while (keys.hasNext()) {
			temp = config.getString(keys.next());
			if (StringUtils.isNotEmpty(temp)) {
				formattingRules.add(new Rule(temp));
			}
		}

		customHeaderAttributes = readAttributeNames(config, CONFIG_HEADER_ATTRIBUTE);
		customTransUnitAttributes = readAttributeNames(config, CONFIG_TRANSUNIT_ATTRIBUTE);
		customGroupAttributes = readAttributeNames(config, CONFIG_GROUP_ATTRIBUTE);

		attributeRules = new ArrayList<>();
		keys = config.getKeys(CONFIG_ATTRIBUTE_PATH);
		while (keys.hasNext()) {
			String key = keys.next();
			// The suffix keeps its dot, so "filter.xliff.attribute.path.1" gives ".1" and the name
			// is read from "filter.xliff.attribute.name.1". The optional rewrite keys are found
			// the same way.
			String suffix = key.substring(CONFIG_ATTRIBUTE_PATH.length());
			String path = config.getString(key);
			String name = config.getString(CONFIG_ATTRIBUTE_NAME + suffix);
			// A rule needs both a path and a name; otherwise it is dropped. The rewrite values may
			// be null, and then the rule has no rewrite.
			if (StringUtils.isBlank(path) || StringUtils.isBlank(name)) {
				continue;
			}
			attributeRules.add(new AttributeRule(path, name,
					config.getString(CONFIG_ATTRIBUTE_REWRITE_REGEXP + suffix),
					config.getString(CONFIG_ATTRIBUTE_REWRITE_REPLACEMENT + suffix)));
		}
	}

	/**
	 * "prefix.name = rewrite" gives name -> rewrite, or name -> name for a blank rewrite.
	 */
	private static Map<String, String> readAttributeNames(Configuration config, String prefix) {
		// For example, "filter.xliff.header.attribute.version = ver" gives version -> ver. A blank
		// value gives version -> version.
		Map<String, String> result = new LinkedHashMap<>();
		Iterator<String> keys = config.getKeys(prefix);
		while (keys.hasNext()) {
			String key = keys.next();
			// Skips the bare prefix key and a key that ends right after the separator, since
			// neither carries a name.
			if (key.length() <= prefix.length() + 1) {
				continue;
			}
			String name = key.substring(prefix.length() + 1);
			result.put(name, StringUtils.defaultIfBlank(config.getString(key), name));
		}
		return result;
	}

	/**
	 * memoQ and Memsource files carry numbered tags such as {1>, <1} and {1} in their text; these
	 * become placeables. Added once.
	 */
	public void addMemoQInternalTagRules() {
		if (memoQRulesAdded) {
			return;
		}
		// Only the pattern text is stored, as the Rule prefix.
		formattingRules.add(new Rule(MQ_NUM_TAG_PATTERN.pattern()));
		formattingRules.add(new Rule(MQ_ISOLATED_TAG_REGEXP));
		memoQRulesAdded = true;
	}

	public List<String> getWhitelistGroupResnames() {
		return whitelistGroupResnames;
	}

	public List<String> getBlacklistGroupResnames() {
		return blacklistGroupResnames;
	}

	public List<String> getWhitelistTransUnitResnames() {
		return whitelistTransUnitResnames;
	}

	public List<String> getBlacklistTransUnitResnames() {
		return blacklistTransUnitResnames;
	}

	public boolean isHandleEktronRequired() {
		return handleEktronRequired;
	}

	public boolean isHandleEmcSid() {
		return handleEmcSid;
	}

	public boolean isHandleSourceHtml() {
		return handleSourceHtml;
	}

	public boolean isHandleContentHtml() {
		return handleContentHtml;
	}

	public boolean isExtractSub() {
		return extractSub;
	}

	public boolean isPreserveMrk() {
		return preserveMrk;
	}

	public boolean isSkipInvalidUnit() {
		return skipInvalidUnit;
	}

	public boolean isExtractPairedTagsAsIsolated() {
		return extractPairedTagsAsIsolated;
	}

	public Pattern getMaxLengthAttriNamePattern() {
		return maxLengthAttriNamePattern;
	}

	public List<Rule> getFormattingRules() {
		return formattingRules;
	}

	public boolean isFormattingRulesEmpty() {
		return formattingRules.isEmpty();
	}

	public Pattern getMQNumTagPattern() {
		return MQ_NUM_TAG_PATTERN;
	}

	public Pattern getMemsourceTextFormattingPattern() {
		return MEMSOURCE_TEXT_FORMATTING_PATTERN;
	}

	public Map<String, String> getCustomHeaderAttributesMap() {
		return customHeaderAttributes;
	}

	public Map<String, String> getCustomTransUnitAttributesMap() {
		return customTransUnitAttributes;
	}

	public Map<String, String> getCustomGroupAttributesMap() {
		return customGroupAttributes;
	}

	public List<AttributeRule> getAttributeRules() {
		return attributeRules;
	}

	public boolean isAttributeRulesEmpty() {
		return attributeRules.isEmpty();
	}

	/**
	 * Trans-unit rules may apply again to the next unit; file and header rules stay used.
	 */
	public void resetTransUnitAttributesUsedStatus() {
		// A rule with no type, or with a type other than "trans-unit", keeps its used flag.
		for (AttributeRule rule : attributeRules) {
			if ("trans-unit".equals(rule.getType())) {
				rule.setUsed(false);
			}
		}
	}

	public void addExtractedHeaderAttribute(String name, CustomAttribute attribute) {
		// Replaces any value already stored under the same name.
		extractedHeaderAttributes.put(name, attribute);
	}

	public boolean isExtractedHeaderAttributesContainsKey(String name) {
		return extractedHeaderAttributes.containsKey(name);
	}

	public boolean isExtractedHeaderAttributesEmpty() {
		return extractedHeaderAttributes.isEmpty();
	}

	public Map<String, CustomAttribute> getExtractedHeaderAttributes() {
		return extractedHeaderAttributes;
	}

	public CustomAttribute getAttributeFromExtractedHeaderAttributes(String name) {
		return extractedHeaderAttributes.get(name);
	}

	public void addExtractedTransUnitAttribute(String name, CustomAttribute attribute) {
		extractedTransUnitAttributes.put(name, attribute);
	}

	public boolean isExtractedTransUnitAttributesContainsKey(String name) {
		return extractedTransUnitAttributes.containsKey(name);
	}

	public boolean isExtractedTransUnitAttributesEmpty() {
		return extractedTransUnitAttributes.isEmpty();
	}

	public Map<String, CustomAttribute> getExtractedTransUnitAttributes() {
		return extractedTransUnitAttributes;
	}

	public CustomAttribute getAttributeFromExtractedTransUnitAttributes(String name) {
		return extractedTransUnitAttributes.get(name);
	}
}
