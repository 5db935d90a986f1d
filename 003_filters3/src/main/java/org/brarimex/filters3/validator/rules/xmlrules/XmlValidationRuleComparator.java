/*
 * Orders validation rules by xpath, then by value, both compared as strings, to sort a schema's
 * current rules in the report; a null xpath or compared value throws NullPointerException.
 */
package org.brarimex.filters3.validator.rules.xmlrules;

import java.util.Comparator;

import org.brarimex.filters3.extractor.xml2.XmlValidationRule;

public class XmlValidationRuleComparator implements
    Comparator<XmlValidationRule> {
    
    /**
     * Compare by xpath, then by value.
     * 
     * @param one
     * @param two
     * @return
     */
    public int compare(XmlValidationRule one, XmlValidationRule two) {
        int res = one.getXpath().compareTo(two.getXpath());
        if (res == 0) {
            res = one.getValue().compareTo(two.getValue());
        }
        return res;
    }
}
