/*
 * Maps document nodes to their Rule and also stores file-wide settings: entity decoding and
 * replacements, inline and external patterns, default equiv and display text, custom file
 * attributes, and per-target name sets for processing instructions. Every per-node query looks up
 * the node's rule and returns false or null when the node has none, so a caller cannot tell a
 * missing rule from an unset field. Both processing-instruction maps are keyed by target, and each
 * holds a set of names added one at a time.
 */
package org.brarimex.filters3.extractor.xml2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.mydom.Node;

public class RuleSet {

	/**
	 * The field is declared as HashMap but built as a LinkedHashMap, so iterating getRuleMap
	 * follows the order of the first putRule for each node. Keys match by Node's own equals and
	 * hashCode.
	 */
	private HashMap<Node, Rule> ruleMap = new LinkedHashMap<Node, Rule>();

	/**
	 * Entity decoding is on unless it is switched off explicitly.
	 */
	private boolean decodeEntities = true;
	private String propId = null;
	private String previewStrategy = null;

	private Pattern inlinePattern = null;
	private Pattern externalPattern = null;

	private String equivText = null;
	private String displayText = null;

	private Map<String, String> entityReplacements = null;
	private boolean replaceJavaUnicodeEscapes = false;

	/**
	 * Only entries whose name and value are both non-blank get stored. A repeated name replaces
	 * the earlier value.
	 */
	private HashMap<String, String> customFileAttributes = new HashMap<String, String>();

	// target:set<attributes>
	private Map<String, Set<String>> externalProcessingInstructions = new HashMap<String, Set<String>>();
	private Map<String, Set<String>> processingInstructionTranslatableAttributes = new HashMap<String, Set<String>>();

	/**
	 * Returns the live map, so changes made through it affect every later lookup.
	 */
	public Map<Node, Rule> getRuleMap() {
		return ruleMap;
	}

	public Rule getRule(Node node) {
		return ruleMap.get(node);
	}

	/**
	 * Replaces any existing rule for the node outright instead of merging with it, and returns the
	 * replaced rule or null.
	 */
	public Rule putRule(Node node, Rule rule) {
		return ruleMap.put(node, rule);
	}

	public boolean isDecodeEntities() {
		return decodeEntities;
	}

	public void setDecodeEntities(boolean flag) {
		decodeEntities = flag;
	}

	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	public String getPreviewStrategy() {
		return previewStrategy;
	}

	public void setPreviewStrategy(String value) {
		this.previewStrategy = value;
	}

	/**
	 * A node with no rule is not extracted, even though a newly built Rule translates by default.
	 */
	public boolean extracts(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.translates();
		}
		return false;
	}

	public boolean isInline(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.isInline();
		}
		return false;
	}

	public boolean isErasable(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.isErasable();
		}
		return false;
	}

	public String getExtractAs(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.getExtractAs();
		}
		return null;
	}

	public String getType(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.getType();
		}
		return null;
	}

	public String getEquivText(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.getEquivText();
		}
		return null;
	}

	public String getDisplayText(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.getDisplayText();
		}
		return null;
	}

	public String getMaxlen(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.getMaxlen();
		}
		return null;
	}

	public String getNewlineStrategy(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.getNewlineStrategy();
		}
		return null;
	}

	public String getSpaceStrategy(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.getSpaceStrategy();
		}
		return null;
	}

	public String getEntityStrategy(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.getEntityStrategy();
		}
		return null;
	}

	public List<CustomAttributeRule> getCustomAttributeRules(Node node) {
		Rule rule = ruleMap.get(node);
		if (rule != null) {
			return rule.getCustomAttributeRules();
		}
		return null;
	}

	public Pattern getInlinePattern() {
		return inlinePattern;
	}

	public void setInlinePattern(Pattern inlinePattern) {
		this.inlinePattern = inlinePattern;
	}

	public Pattern getExternalPattern() {
		return externalPattern;
	}

	public void setExternalPattern(Pattern externalPattern) {
		this.externalPattern = externalPattern;
	}

	public void setEntityReplacements(Map<String, String> replacements) {
		this.entityReplacements = replacements;
	}

	public Map<String, String> getEntityReplacements() {
		return entityReplacements;
	}

	public void setReplaceJavaUnicodeEscapes(boolean flag) {
		replaceJavaUnicodeEscapes = flag;
	}

	public boolean isReplaceJavaUnicodeEscapes() {
		return replaceJavaUnicodeEscapes;
	}

	public Map<String, String> getCustomFileAttributes() {
		return customFileAttributes;
	}

	public void addCustomFileAttribute(String name, String value) {
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
			customFileAttributes.put(name, value);
		}
	}

	/**
	 * True once the target has been registered through
	 * addProcessingInstructionTranslatableAttribute, whatever names were added for it.
	 */
	public boolean isTranslatableAttributeProcessingInstructionContainsTarget(
			String target) {
		return processingInstructionTranslatableAttributes
				.containsKey(target);
	}

	/**
	 * Example: after adding ("pi", "title"), the pair ("pi", "title") gives true, ("pi", "alt")
	 * gives false, and ("other", "title") gives false without any lookup in a name set.
	 */
	public boolean isProcessingInstructionAttributeTranslatable(
			String target, String name) {
		if (!processingInstructionTranslatableAttributes.containsKey(target)) {
			return false;
		}
		return processingInstructionTranslatableAttributes.get(target).contains(
				name);
	}

	public String getEquivText() {
		return equivText;
	}

	public void setEquivText(String equivText) {
		this.equivText = equivText;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	/**
	 * Creates the set on the first name for a target and reuses it afterwards. For a known target,
	 * the put stores the same set again. Repeated names collapse into one entry.
	 */
	public void addExternalProcessingInstruction(String target, String name) {
		Set<String> names = null;
		if (!externalProcessingInstructions.containsKey(target)) {
			names = new HashSet<String>();
		} else {
			names = externalProcessingInstructions.get(target);
		}
		names.add(name);
		externalProcessingInstructions.put(target, names);
	}

	public boolean isProcessingIntructionExternal(String target, String name) {
		if (!externalProcessingInstructions.containsKey(target)) {
			return false;
		}
		return externalProcessingInstructions.get(target).contains(name);
	}

	/**
	 * Follows the same create-or-reuse pattern as addExternalProcessingInstruction, but fills the
	 * translatable-attribute map.
	 */
	public void addProcessingInstructionTranslatableAttribute(String target,
			String name) {
		Set<String> names = null;
		if (!processingInstructionTranslatableAttributes.containsKey(target)) {
			names = new HashSet<String>();
		} else {
			names = processingInstructionTranslatableAttributes.get(target);
		}

		names.add(name);

		processingInstructionTranslatableAttributes.put(target, names);
	}
}
