/*
 * Reads the XML rules file through the parent class, then turns the validation-rules/element
 * entries of each ruleset into XmlValidationRule lists. The lists are kept in a map keyed by the
 * ruleset's identifier XPath, with an empty string for a ruleset that has none.
 * getElementRulesIdentifier picks that key for a document, and the getElement* methods search the
 * list stored under it. loadRules must run before any lookup, because the map is only filled
 * there.
 */
package org.brarimex.filters3.extractor.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.filters3.common.ExtractorException;

/**
 * Same as {@link XmlRules} except that the validation rules of each ruleset
 * are collected as well.
 *
 * <pre>
 *   &lt;!--
 *     Schema non-validation rules - define the XPaths that are to be
 *     identified as schema structure, as opposed to user content.
 *     Each rule specifies the following:
 *
 *       * path: XPath to evaluate, optionally followed by "=value"
 *         giving the value to match
 *       * extractas: "xml-cdata" marks the content as XML and not to be
 *         recursed into, "html-included" marks it not to be recursed into
 *   --&gt;
 *  &lt;!ELEMENT validation-rules (element*) &gt;
 *
 *  &lt;!ELEMENT element EMPTY &gt;
 *
 *  &lt;!ATTLIST element
 *      path CDATA #REQUIRED
 *      extractas CDATA #IMPLIED
 *      &gt;
 * </pre>
 *
 *
 */
@Deprecated
public class XmlValidationRules extends XmlRules {

    /**
     * Schema rules, by ruleset identifier.
     */
    private HashMap<String, ArrayList<XmlValidationRule>> schemaRules = new HashMap<String, ArrayList<XmlValidationRule>>();

    public XmlValidationRules() {
        super();
    }

    /**
     * The parent call comes first because it parses the rule document and checks its root, and
     * buildSchemaRules reads that document through getRuleDocument.
     */
    @Override
    public void loadRules(final Properties config) throws ExtractorException {
        super.loadRules(config);
        buildSchemaRules();
    }

    /**
     * schemaRules is never cleared, so calling this again after loadRules finds every identifier
     * already present and throws. Two rulesets without an identifier both map to "" and also
     * throw.
     */
    public void buildSchemaRules() throws ExtractorException {
        if (getRuleDocument() == null)
            throw new ExtractorException("No xmlrules defined.");

        // Collect element rules
        final List<Element> rulesets =
                                     getRuleDocument().getRootElement()
                                                      .elements(ELEMENT_RULESET);
        for (final Element ruleset : rulesets) {
            // The XPath is relative to the ruleset, so only element children of its
            // validation-rules child are collected, not element nodes placed directly under the
            // ruleset.
            final List<Element> elements =
                                         (List<Element>) (List<?>) ruleset.selectNodes(ELEMENT_VALIDATIONRULES
                                                             + "/"
                                                             + ELEMENT_ELEMENT);
            final String identifier =
                                    ruleset.attributeValue(ATTR_IDENTIFIER, "");
            final ArrayList<XmlValidationRule> elementRules =
                                                            buildElementRules(elements);
            if (this.schemaRules.containsKey(identifier))
                throw new ExtractorException("Duplicate schema identifier `"
                                             + identifier + "'");
            this.schemaRules.put(identifier, elementRules);
        }
    }

    private ArrayList<XmlValidationRule>
        buildElementRules(final List<Element> elements) {
        final ArrayList<XmlValidationRule> result =
                                                  new ArrayList<XmlValidationRule>();
        for (final Element element : elements) {
            result.add(createElementRule(element));
        }
        return result;
    }

    /**
     * The path attribute must be present, since indexOf is called on it.
     */
    private XmlValidationRule createElementRule(final Element element) {
        final String xpath = element.attributeValue(ATTR_PATH);
        String path = xpath;
        String value = "";
        // The split happens at the first '=' only. For "@kind = note" the path is "@kind" and the
        // value is "note". A string with no '=', or with '=' at position 0, keeps the whole string
        // as the path and "" as the value.
        final int pos = xpath.indexOf('=');
        if (pos > 0) {
            path = xpath.substring(0, pos).trim();
            value = xpath.substring(pos + 1).trim();
        }

        boolean isXmlFlag = false;
        boolean dontRecurseFlag = false;
        final String extractas =
                               element.attributeValue(ATTR_EXTRACTAS);
        // xml-cdata sets both the XML flag and the no-recursion flag, while html-included sets
        // only no-recursion. Any other extractas value is stored without flags.
        if (EXTRACTAS_XML_CDATA.equals(extractas)) {
            isXmlFlag = true;
            dontRecurseFlag = true;
        } else if (EXTRACTAS_HTML_INCLUDED.equals(extractas)) {
            dontRecurseFlag = true;
        }

        return new XmlValidationRule(path, value, extractas,
                                     false, isXmlFlag, dontRecurseFlag);
    }

    /**
     * Rulesets are tried in file order, as in findRulesetForDocument. The first one with no
     * identifier, or whose identifier selects a node, wins. Its identifier, possibly "", is the
     * map key, and null means no match.
     */
    public String getElementRulesIdentifier(final Document toBeExtracted) {
        final List<Element> rulesets =
                                     getRuleDocument().getRootElement()
                                                      .elements(ELEMENT_RULESET);
        for (final Element ruleset : rulesets) {
            final String identifier =
                                    ruleset.attributeValue(ATTR_IDENTIFIER, "");
            if (!StringUtils.isEmpty(identifier)) {
                final Node checkNode =
                                     toBeExtracted.selectSingleNode(identifier);
                if (checkNode == null) {
                    continue;
                }
            }
            return identifier;
        }
        return null;
    }

    public List<XmlValidationRule> getElementRules(final String identifier) {
        return this.schemaRules.get(identifier);
    }

    /**
     * The identifier must be one stored by buildSchemaRules. Otherwise the list is null and the
     * loop throws NullPointerException. The first rule with an equal path is returned, whatever
     * its value.
     */
    public XmlValidationRule getAnyElementRule(final String identifier,
                                               final String path) {
        final ArrayList<XmlValidationRule> elementRules =
                                                        this.schemaRules.get(identifier);
        for (final XmlValidationRule rule : elementRules) {
            if (path.equals(rule.getXpath()))
                return rule;
        }
        return null;
    }

    public XmlValidationRule getElementRule(final String identifier,
                                            final String path) {
        final ArrayList<XmlValidationRule> elementRules =
                                                        this.schemaRules.get(identifier);
        for (final XmlValidationRule rule : elementRules) {
            // Only rules defined without "=value" can match here.
            if (path.equals(rule.getXpath())
                && StringUtils.isBlank(rule.getValue()))
                return rule;
        }
        return null;
    }

    public XmlValidationRule getElementRule(final String identifier,
                                            final String path,
                                            final String value) {
        final ArrayList<XmlValidationRule> elementRules =
                                                        this.schemaRules.get(identifier);
        for (final XmlValidationRule rule : elementRules) {
            // The value must be equal exactly; passing "" finds the rules that have no value.
            if (path.equals(rule.getXpath()) && value.equals(rule.getValue()))
                return rule;
        }
        return null;
    }

}
