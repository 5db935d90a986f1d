package org.brarimex.filters3.validator.rules.regexprules;

import java.util.Comparator;

import org.brarimex.filters3.extractor.regexp.ValidationRule;

/**
 * Ensures rules are ordered by xpath and value
 * 
 */
public class ValidationRuleComparator implements Comparator<ValidationRule> {
	/**
	 * Orders by xpath and value
	 */
	@Override
	public int compare(ValidationRule one, ValidationRule two) {
		int res = one.getXpath().compareTo(two.getXpath());
		if (res == 0) {
			res = one.getValue().compareTo(two.getValue());
		}
		return res;
	}
}
