/*
 * Collects unknown elements per schema identifier and turns them into one report when finish runs.
 * For each schema, the report lists the schema's current element rules sorted by path and value,
 * followed by one guessed rule for each distinct guess among its unknown elements. handle only
 * buffers elements, so nothing reaches the listener before finish, and finish stays silent if
 * nothing was collected. getReport rebuilds the text on every call and reads the validation rules,
 * so those must be set before it or finish is called.
 */
package org.brarimex.filters3.validator.rules.xmlrules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.filters3.extractor.xml2.XmlValidationRule;
import org.brarimex.filters3.validator.rules.PathUtil;

class ReportUnknownElementHandler extends UnknownElementHandler {

    private static final String INDENT = "    ";

    /**
     * Keyed by schema identifier; the LinkedHashMap keeps schemas in the order their first unknown
     * element arrived, so the report follows that order.
     */
    private HashMap<String, ArrayList<Element>> m_unknownElements = new LinkedHashMap<String, ArrayList<Element>>();

    /**
     * {@inheritDoc}
     */
    public void handle(String schemaIdentifier, Element element) {
        ArrayList<Element> unknownElements = m_unknownElements
            .get(schemaIdentifier);
        // The first unknown element for a schema creates its list; later ones are appended,
        // repeated elements included.
        if (unknownElements == null) {
            unknownElements = new ArrayList<Element>();
            m_unknownElements.put(schemaIdentifier, unknownElements);
        }
        unknownElements.add(element);
    }

    /**
     * {@inheritDoc}
     */
    public void finish() {
        if (m_unknownElements.size() == 0) {
            return;
        }
        speak(getReport());
    }

    public String getReport() {
        StringBuffer message = new StringBuffer();
        HashSet<XmlValidationRule> inferedRules;
        XmlValidationRule guessedRule;

        Set<String> schemas = m_unknownElements.keySet();
        for (String schema : schemas) {
            appendCurrentRules(message, schema);

            message.append(INDENT);
            message.append("<!-- Guessed rules for schema \"").append(schema)
                .append("\"").append(" -->");
            message.append(EOL);

            // A fresh set for each schema, so the same guess can still appear under two different
            // schemas.
            inferedRules = new HashSet<XmlValidationRule>();
            ArrayList<Element> unknownElements = m_unknownElements.get(schema);
            for (Element element : unknownElements) {
                // see if we can guess a rule
                guessedRule = guessRule(schema, element);
                // Uses XmlValidationRule equality: a guess equal to one already printed for this
                // schema is skipped.
                if (inferedRules.contains(guessedRule)) {
                    continue;
                }

                inferedRules.add(guessedRule);

                outputRule(message, guessedRule);
            }
            message.append(EOL);
            message.append(EOL);
        }
        return message.toString();
    }

    private void appendCurrentRules(StringBuffer message, String schema) {
        message.append(INDENT);
        message.append("<!-- Validation rules for schema \"").append(schema)
            .append("\" -->");
        message.append(EOL);
        message.append(INDENT);
        message.append("<!-- Generated on ").append(new Date())
            .append(". -->");
        message.append(EOL);

        List<XmlValidationRule> rules = getValidationRules().getElementRules(
            schema);
        // The list returned by getElementRules is sorted in place before printing.
        Collections.sort(rules, new XmlValidationRuleComparator());

        for (XmlValidationRule rule : rules) {
            outputRule(message, rule);
        }
    }

    private void outputRule(StringBuffer message, XmlValidationRule rule) {
        message.append(INDENT);
        message.append("<").append("element").append(' ');
        message.append("path")
            .append("=\"").append(rule.getXpath());
        // A non-blank value is folded into the path attribute, e.g. xpath a/@type with value x
        // prints path="a/@type='x'".
        if (StringUtils.isNotBlank(rule.getValue())) {
            message.append("='").append(rule.getValue()).append("'");
        }
        message.append("\" ");
        if (StringUtils.isNotBlank(rule.getExtractAs())) {
            message.append("extractas").append("=\"")
                .append(rule.getExtractAs()).append("\" ");
        }
        message.append("/>").append(EOL);
    }

    /**
     * Generate guessed rule for element in specified ruleset.
     * 
     * @param schemaIdentifier
     * @param element
     * @return new guessed rule.
     */
    private XmlValidationRule guessRule(String schemaIdentifier, Element element) {
        // Starts from the element's own path with an empty value and translate false, which is the
        // guess when no attribute or text rule matches.
        XmlValidationRule result = new XmlValidationRule(
            PathUtil.getPath(element), StringUtils.EMPTY, false);
        XmlValidationRule rule = null;
        List<Attribute> attributes = element.attributes();
        int max = attributes.size();
        // The first attribute whose path has an any-element rule wins: its path and value become
        // the guess, and translatability is copied from that rule.
        for (int i = 0; i < max; i++) {
            Attribute attr = attributes.get(i);
            String path = PathUtil.getPath(attr);
            String value = attr.getValue();

            // find a rule for any element with this name
            rule = getValidationRules()
                .getAnyElementRule(schemaIdentifier, path);
            if (rule != null) {
                result.setXpath(path);
                result.setValue(value);
                result.setTranslate(rule.isTranslate());
                break;
            }
        }

        // Text is tried only when no attribute matched, and only for an element whose single
        // content node is text.
        if (rule == null && element.isTextOnly() && element.content().size() == 1) {
            Node node = element.content().get(0);
            String path = PathUtil.getPath(node);
            String value = node.getText();

            // find a rule for any element with this name
            rule = getValidationRules()
                .getAnyElementRule(schemaIdentifier, path);
            if (rule != null) {
                result.setXpath(path);
                result.setValue(value);
                result.setTranslate(rule.isTranslate());
            }
        }

        return result;
    }
}
