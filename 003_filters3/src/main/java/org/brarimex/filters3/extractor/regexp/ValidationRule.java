/*
 * Describes one rule bound to an XPath expression. It is built either as an xpath/value rule with
 * translate and XML flags, or as a maxlen rule with an interpretation, a maxlen attribute name and
 * per-category character and byte limits. The first constructor routes through setXpath and
 * setValue, which reject a null xpath and turn a null value into "". The maxlen constructor
 * assigns fields directly and skips these checks. Equality and hashing consider only xpath and
 * value.
 */
package org.brarimex.filters3.extractor.regexp;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;

public class ValidationRule {
    private String xpath;
    private String interpretation;
    /**
     * Non-null after the first two constructors or setValue, but left null by the maxlen
     * constructor.
     */
    private String value;
    private boolean translate;
    private boolean containsXml;
    private boolean verbatimCdata;
    // name of the attribute used to store max length in the source xml
    private String maxlenAttr;
    // max length in XLIFF codeunits, per category
    private Map<String, Integer> charMaxlens; 
    // max length in actual bytes
    private Map<String, Integer> byteMaxlens; 

    public ValidationRule(String xpath, String value, boolean translate) {
        setXpath(xpath);
        setValue(value);
        this.translate = translate;
    }

    public ValidationRule(String xpath, String value, boolean translate,
            boolean containsXml) {
        this(xpath, value, translate);
        this.containsXml = containsXml;
    }

    /**
     * No validation happens here: xpath is not null-checked, interpretation is not checked
     * (MaxLenRules.addElementRule validates it before calling), and value stays null.
     */
    public ValidationRule(String xpath, String interpretation,
            boolean containsXml, boolean verbatimCdata, String maxlenAttr,
            Map<String, Integer> charMaxlens, Map<String, Integer> byteMaxlens) {
        this.xpath = xpath;
        this.interpretation = interpretation;
        this.containsXml = containsXml;
        this.verbatimCdata = verbatimCdata;
        this.maxlenAttr = maxlenAttr;
        this.charMaxlens = charMaxlens;
        this.byteMaxlens = byteMaxlens;
    }

    @Override
    public String toString() {
        // Example: xpath "//title", interpretation "text", charMaxlens {FIGS=40} and an empty
        // byteMaxlens give "//title, interpretation=text, {FIGS=40}c, {}b"; a blank value and
        // false flags are omitted.
        StringBuffer result = new StringBuffer();
        result.append(xpath);
        if (StringUtils.isNotBlank(value)) {
            result.append("=").append(value);
        }
        if (translate)
            result.append(", translatable");
        if (containsXml)
            result.append(", contains XML");
        if (verbatimCdata)
            result.append(", verbatim CDATA");
        if (interpretation != null) {
            result.append(", interpretation=").append(interpretation);
        }
        if (maxlenAttr != null) {
            result.append(", maxlenAttr=").append(maxlenAttr);
        }
        if (charMaxlens != null) {
            result.append(", ").append(charMaxlens).append('c');
        }
        if (byteMaxlens != null) {
            result.append(", ").append(byteMaxlens).append('b');
        }
        return result.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Only xpath and value decide equality; translate, interpretation and the maxlen maps are
        // ignored. Both rules need a non-null value, or value.equals throws NullPointerException.
        ValidationRule other = (ValidationRule) obj;
        return xpath.equals(other.xpath) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal rules hash alike; value must be
        // non-null here too.
        return xpath.hashCode() + (17 * value.hashCode());
    }

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        if (xpath == null)
            throw new InvalidArgumentException("xpath cannot be null");
        this.xpath = xpath;
    }

    public String getInterpretation() {
        return interpretation;
    }

    public void setInterpretation(String value) {
        // Accepts only the four MaxLenRules.s_interpretations values, e.g. "html-embedded" passes
        // while "html" or null throws. The maxlen constructor does not run this check.
        if (!ArrayUtils.contains(MaxLenRules.s_interpretations, value)) {
            throw new RuntimeException("Invalid interpretation value " + value
                    + ", expecting one of "
                    + ArrayUtils.toString(MaxLenRules.s_interpretations));
        }
        interpretation = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Normalizing null to "" keeps equals and hashCode from failing on rules built through
        // this setter.
        if (value == null)
            value = "";
        this.value = value;
    }

    public boolean isTranslate() {
        return translate;
    }

    public void setTranslate(boolean translate) {
        this.translate = translate;
    }

    public boolean isContainsXml() {
        return containsXml;
    }

    public void setContainsXml(boolean containsXml) {
        this.containsXml = containsXml;
    }

    public boolean isVerbatimCdata() {
        return verbatimCdata;
    }

    public void setVerbatimCdata(boolean verbatimCdata) {
        this.verbatimCdata = verbatimCdata;
    }

    public String getMaxlenAttr() {
        return maxlenAttr;
    }

    public void setMaxlenAttr(String attr) {
        maxlenAttr = attr;
    }

    /**
     * Keys are "FIGS" or "FE" when filled by MaxLenRules. For a blank spec MaxLenRules passes
     * Collections.EMPTY_MAP, which is immutable, so callers must not modify the returned map.
     */
    public Map<String, Integer> getCharMaxlens() {
        return charMaxlens;
    }

    public void setCharMaxlens(Map<String, Integer> maxlens) {
        charMaxlens = maxlens;
    }

    public Map<String, Integer> getByteMaxlens() {
        return byteMaxlens;
    }

    public void setByteMaxlens(Map<String, Integer> maxlens) {
        byteMaxlens = maxlens;
    }
}
