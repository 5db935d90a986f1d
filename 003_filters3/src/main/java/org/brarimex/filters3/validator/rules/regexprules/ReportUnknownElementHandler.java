package org.brarimex.filters3.validator.rules.regexprules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.brarimex.filters3.extractor.regexp.ValidationRule;
import org.brarimex.filters3.validator.rules.PathUtil;

/**
 * This handler provides the non-filter specific message.
 * 
 */
@SuppressWarnings("unchecked")
class ReportUnknownElementHandler extends UnknownElementHandler {

	/** unknown xml elements */
	private ArrayList<Element> unknownElements = new ArrayList<Element>();
	/** rules already generated for unknowns, so we avoid duplicates */
	private HashSet<ValidationRule> inferedRules = new HashSet<ValidationRule>();

	@Override
	public void handle(Element element) {
		unknownElements.add(element);
	}

	@Override
	public void finish() {
		if (unknownElements.size() == 0)
			return;
		speak(getReport());
	}

	/**
	 * Create a report, in the form of rules
	 */
	public String getReport() {
		// The output uses property-file keys, so it can be reused as a rules file after review.
		final StringBuffer message = new StringBuffer();

		// first list the current rules
		appendCurrentRules(message);

		// add the inferred rules
		// the numbering starts after the current rules
		int index = getValidationRules().getElementRules().size() + 1;
		for (int i = 0, max = unknownElements.size(); i < max; i++) {
			final Element element = unknownElements.get(i);

			final ValidationRule guessedRule = guessRule(element);
			// Several unknown elements can give an equal guessed rule; only the first is written.
			if (inferedRules.contains(guessedRule)) {
				continue;
			}
			inferedRules.add(guessedRule);

			// output
			message.append("elementLocation").append('.').append(index).append('=').append(guessedRule.getXpath());
			if (StringUtils.isNotBlank(guessedRule.getValue())) {
				message.append('=').append(guessedRule.getValue());
			}
			message.append(EOL);

			message.append("elementHandling").append('.').append(index).append('=');
			message.append(guessedRule.isTranslate() ? "translate" : "dont-translate").append(EOL);

			index++;
		}
		// Cleared so that a later getReport call writes the same guesses again instead of dropping
		// them.
		inferedRules.clear();

		return message.toString();
	}

	/**
	 * List all rules and the html status
	 */
	private void appendCurrentRules(StringBuffer message) {
		message.append("# Rules generated ").append(new Date());
		message.append(EOL);
		message.append(EOL);
		message.append("elementIncludeHtml").append('=').append(getValidationRules().isIncludeHtml());
		message.append(EOL);

		message.append(EOL);
		final List<ValidationRule> rules = getValidationRules().getElementRules();
		// Sorts the list returned by the rules object in place, so its order stays changed after
		// the report.
		Collections.sort(rules, new ValidationRuleComparator());
		for (int i = 0, max = rules.size(); i < max; i++) {
			final ValidationRule rule = rules.get(i);
			message.append("elementLocation").append('.').append((i + 1)).append('=').append(rule.getXpath());
			if (StringUtils.isNotBlank(rule.getValue())) {
				message.append('=').append(rule.getValue());
			}
			message.append(EOL);

			message.append("elementHandling").append('.').append((i + 1)).append('=');
			message.append(rule.isTranslate() ? "translate" : "dont-translate").append(EOL);

			// print Xml rule, if set
			if (rule.isContainsXml()) {
				message.append("   ");
				message.append("elementIsXML").append('.').append((i + 1)).append("=true").append(EOL);
			}
		}

		message.append(EOL);
		message.append("# GUESSED RULES - PLEASE VERIFY").append(EOL);
		message.append(EOL);
	}

	/**
	 * Guesses a rule for the given element from any rule on its attributes or
	 * its text; defaults to a dont-translate rule on the element's path.
	 */
	private ValidationRule guessRule(final Element element) {
		// set a default rule
		ValidationRule result = new ValidationRule(PathUtil.getPath(element), "", false);
		ValidationRule rule = null;

		String path = null;
		String value = null;

		// method goes through the following steps:
		// get attribute rule, else
		// get rule for text (taken as the attribute value)

		// get the element attributes and check if any of them has a
		// translatability. If so, we have a match
		final List<Attribute> attributes = element.attributes();
		for (int i = 0, max = attributes.size(); i < max; i++) {
			final Attribute attr = attributes.get(i);
			path = PathUtil.getPath(attr);
			value = attr.getValue();
			// Matches on path only; the guessed rule takes this attribute's value and the matched
			// rule's translate flag.
			rule = getValidationRules().getAnyElementRule(path);
			if (rule != null) {
				// we have one
				result.setXpath(path);
				result.setValue(value);
				result.setTranslate(rule.isTranslate());
				break;
			}
		}

		// if no rule for attribute, then check the text element
		if (rule == null && element.isTextOnly() && element.content().size() == 1) {
			final Node node = element.content().get(0);
			path = PathUtil.getPath(node);
			value = node.getText();
			rule = getValidationRules().getAnyTextElementRule(path);
			if (rule != null) {
				// we have one
				result.setXpath(path);
				result.setValue(value);
				result.setTranslate(rule.isTranslate());
			}
		}

		return result;
	}
}
