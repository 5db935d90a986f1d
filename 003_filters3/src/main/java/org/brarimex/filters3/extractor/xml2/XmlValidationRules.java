/*
 * Builds validation rules from the rule document supplied by XmlRules. After the base class loads
 * its configuration, each ruleset's validation-rules/element children become XmlValidationRule
 * objects, grouped under the ruleset's identifier attribute. getElementRulesIdentifier chooses a
 * ruleset for a document by evaluating identifiers as XPath. The lookup methods then search that
 * identifier's list by path, and optionally by value. Lookups only work after loadRules or
 * buildSchemaRules has filled schemaRules.
 */
package org.brarimex.filters3.extractor.xml2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.brarimex.filters3.common.ExtractorException;

public class XmlValidationRules extends XmlRules {

	/**
	 * Keyed by ruleset identifier, with an empty string for rulesets that have none. Each list
	 * keeps the document order of its elements.
	 */
	private HashMap<String, ArrayList<XmlValidationRule>> schemaRules = new HashMap<String, ArrayList<XmlValidationRule>>();

	@Override
	public void loadRules(Properties config) throws ExtractorException {
		super.loadRules(config);
		buildSchemaRules();
	}

	/**
	 * Throws when no rule document has been loaded. The map is never cleared, so a second run over
	 * the same document finds its identifiers already present and throws at the first ruleset.
	 */
	public void buildSchemaRules() throws ExtractorException {
		if (getRuleDocument() == null) {
			throw new ExtractorException("No xmlrules defined.");
		}

		@SuppressWarnings("unchecked")
		List<Element> rulesets = getRuleDocument().getRootElement()
				.elements("ruleset");

		for (Element ruleset : rulesets) {
			List<Element> elements = (List<Element>) (List<?>) ruleset
					.selectNodes("validation-rules/element");
			String identifier = ruleset.attributeValue("identifier", "");

			ArrayList<XmlValidationRule> elementRules = buildElementRules(elements);

			// Two rulesets without an identifier also collide here, because both map to the empty
			// string. Rulesets processed before the duplicate remain in the map.
			if (schemaRules.containsKey(identifier)) {
				throw new ExtractorException("Duplicate schema identifier `"
						+ identifier + "'");
			}

			schemaRules.put(identifier, elementRules);
		}
	}

	private ArrayList<XmlValidationRule> buildElementRules(
			List<Element> elements) {
		ArrayList<XmlValidationRule> result = new ArrayList<XmlValidationRule>();
		for (Element element : elements) {
			result.add(createElementRule(element));
		}

		return result;
	}

	/**
	 * The path attribute may use path=value syntax and is split at its first '='. Example: "status
	 * = draft" gives path "status" and value "draft". Because the split needs pos > 0, a leading
	 * '=' is not split, and the whole string becomes the path with an empty value.
	 */
	private XmlValidationRule createElementRule(Element element) {
		String xpath = element.attributeValue("path");
		String path = xpath;
		String value = "";

		// see if the path uses the xpath=value syntax
		int pos = xpath.indexOf('=');
		if (pos > 0) {
			path = xpath.substring(0, pos).trim();
			value = xpath.substring(pos + 1).trim();
		}

		// see if the extract mode indicates cdata
		boolean isXmlFlag = false;
		boolean dontRecurseFlag = false;
		String extractas = element.attributeValue("extractas");
		if ("xml-cdata".equals(extractas)) {
			isXmlFlag = true;
			dontRecurseFlag = true;
		} else if ("html-included".equals(extractas)) {
			dontRecurseFlag = true;
		}

		return new XmlValidationRule(path, value, extractas, false, isXmlFlag, dontRecurseFlag);
	}

    /**
     * Walks the rulesets in document order and returns the first one whose identifier XPath
     * selects a node in the document. A ruleset with an empty identifier matches any document, so
     * it hides every ruleset after it. Returns null when nothing matches.
     */
    public String getElementRulesIdentifier(Document toBeExtracted) {
        // now find the appropriate set of rules to use
        @SuppressWarnings("unchecked")
		List<Element> rulesets = getRuleDocument().getRootElement().elements("ruleset");

        for (Element ruleset : rulesets) {
            String identifier = ruleset.attributeValue("identifier", "");
            if (!StringUtils.isEmpty(identifier) && toBeExtracted.selectSingleNode(identifier) == null) {
                continue;
            }
            return identifier;
        }

        return null;
    }

	/**
	 * Returns null for an identifier that buildSchemaRules never stored.
	 */
	public List<XmlValidationRule> getElementRules(String identifier) {
		return schemaRules.get(identifier);
	}

	/**
	 * Returns the first rule with this exact path, whether or not it has a value.
	 */
	public XmlValidationRule getAnyElementRule(String identifier, String path) {
		ArrayList<XmlValidationRule> elementRules = schemaRules.get(identifier);
		for (XmlValidationRule rule : elementRules) {
			if (path.equals(rule.getXpath())) {
				return rule;
			}
		}

		return null;
	}

	/**
	 * Matches only rules whose value is blank, meaning the path was written without "=value".
	 */
	public XmlValidationRule getElementRule(String identifier, String path) {
		ArrayList<XmlValidationRule> elementRules = schemaRules.get(identifier);
		for (XmlValidationRule rule : elementRules) {
			if (path.equals(rule.getXpath())
					&& StringUtils.isBlank(rule.getValue())) {
				return rule;
			}
		}

		return null;
	}

	/**
	 * Needs an exact match on both parts, and values were trimmed at load time. Example: an
	 * element with path "status=draft" is found by ("status", "draft") but not by the two-argument
	 * overload.
	 */
	public XmlValidationRule getElementRule(String identifier, String path,
			String value) {
		ArrayList<XmlValidationRule> elementRules = schemaRules.get(identifier);
		for (XmlValidationRule rule : elementRules) {
			if (path.equals(rule.getXpath()) && value.equals(rule.getValue())) {
				return rule;
			}
		}

		return null;
	}
}
