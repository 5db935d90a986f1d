package org.brarimex.filters3.extractor.xml;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;

/**
 * A XmlValidationRule instance contains: - An XPath - A value - features like
 * translatable/extractable/dont-recurse - maximum length per field.
 *
 */
@Deprecated
public class XmlValidationRule {

    /**
     * XPath of rule.
     */
    private String xpath;

    /**
     * If not blank, must match value of XPath for this rule to be applied on
     * XML extraction.
     */
    private String value;

    /**
     * <code>null</code> or a value of {@link XmlRules#ATTR_EXTRACTAS}.
     */
    private String extractas;

    /**
     * Whether the XPath, if found, ends up translatable.
     */
    private boolean translate;

    /**
     * Whether the XPath contains XML.
     */
    private boolean containsXml;

    /**
     * Do not recurse into the content for further validation.
     */
    private boolean dontRecurse;

    /**
     * These are maximum lengths keyed by string. They are set only through the third constructor
     * or setMaxlens, and are otherwise null.
     */
    private Map<String, Integer> maxlens;

    /**
     * A null value is stored as "", so equals and hashCode are safe for instances built this way.
     */
    public XmlValidationRule(final String xpath,
                             final String value,
                             final boolean translate) {
        setXpath(xpath);
        setValue(value);
        this.translate = translate;
    }

    public XmlValidationRule(final String xpath,
                             final String value,
                             final String extractas,
                             final boolean translate,
                             final boolean containsXml,
                             final boolean dontRecurse) {
        this(xpath, value, translate);
        this.extractas = extractas;
        this.containsXml = containsXml;
        this.dontRecurse = dontRecurse;
    }

    /**
     * This constructor skips setXpath and setValue. The xpath may be null and the value stays
     * null, so equals and hashCode throw NullPointerException on such instances.
     */
    public XmlValidationRule(final String xpath,
                             final boolean containsXml,
                             final Map<String, Integer> maxlens) {
        this.xpath = xpath;
        this.containsXml = containsXml;
        this.maxlens = maxlens;
    }

    @Override
    public String toString() {
        final StringBuffer result = new StringBuffer();
        result.append(this.xpath);
        if (StringUtils.isNotBlank(this.value)) {
            result.append("=").append(this.value);
        }
        if (StringUtils.isNotBlank(this.extractas)) {
            result.append(", extracts=").append(this.extractas);
        }
        if (this.translate) {
            result.append(", translatable");
        }
        if (this.containsXml) {
            result.append(", contains XML");
        }
        if (this.dontRecurse) {
            result.append(", dont recurse");
        }
        if (this.maxlens != null) {
            result.append(", " + this.maxlens);
        }

        return result.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        // Null and objects of other types are never equal to a rule.
        // Equality considers only xpath and value.
        if (!(obj instanceof XmlValidationRule)) {
            return false;
        }
        final XmlValidationRule other = (XmlValidationRule) obj;
        return this.xpath.equals(other.xpath)
               && this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, so it hashes the same two fields.
        return this.xpath.hashCode() + (17 * this.value.hashCode());
    }

    /**
     * Gets the XPath of rule.
     *
     * @return XPath of rule.
     */
    public String getXpath() {
        return this.xpath;
    }

    /**
     * Sets the XPath of rule.
     *
     * @param xpath XPath of rule.
     */
    public void setXpath(final String xpath) {
        if (xpath == null)
            throw new InvalidArgumentException("xpath cannot be null");
        this.xpath = xpath;
    }

    /**
     * Gets the value.
     *
     * @return Value.
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Sets the value.
     *
     * @param value Value, <code>null</code> to use empty string.
     */
    public void setValue(String value) {
        // Normalising null to "" lets callers match a rule that has no value by comparing against
        // an empty string.
        if (value == null) {
            value = "";
        }
        this.value = value;
    }

    /**
     * Gets extractas value.
     *
     * @return extractas value, can be <code>null</code>.
     */
    public String getExtractAs() {
        return this.extractas;
    }

    /**
     * Sets extractas value.
     *
     * @param value extractas value. Can be <code>null</code>.
     */
    public void setExtractAs(final String value) {
        this.extractas = value;
    }

    /**
     * Gets whether XPath ends up being translatable.
     *
     * @return <code>true</code> if XPath ends up being translatable.
     */
    public boolean isTranslate() {
        return this.translate;
    }

    /**
     * Sets whether XPath ends up being translatable.
     *
     * @param translate <code>true</code> if XPath ends up being translatable.
     */
    public void setTranslate(final boolean translate) {
        this.translate = translate;
    }

    /**
     * Gets whether XPath contains XML.
     *
     * @return <code>true</code> if XPath contains XML.
     */
    public boolean isContainsXml() {
        return this.containsXml;
    }

    /**
     * Sets whether XPath contains XML.
     *
     * @param containsXml <code>true</code> if XPath contains XML.
     */
    public void setContainsXml(final boolean containsXml) {
        this.containsXml = containsXml;
    }

    /**
     * Gets whether XPath must not recurse.
     *
     * @return <code>true</code> if XPath must not recurse.
     */
    public boolean isDontRecurse() {
        return this.dontRecurse;
    }

    /**
     * Sets whether XPath must not recurse.
     *
     * @param dontRecurse <code>true</code> if XPath must not recurse.
     */
    public void setDontRecurse(final boolean dontRecurse) {
        this.dontRecurse = dontRecurse;
    }

    public Map<String, Integer> getMaxlens() {
        return this.maxlens;
    }

    public void setMaxlens(final Map<String, Integer> maxlens) {
        this.maxlens = maxlens;
    }

}
