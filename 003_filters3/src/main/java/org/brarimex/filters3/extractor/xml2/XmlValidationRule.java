/*
 * Describes one validation entry: an xpath, an optional required value, an extraction mode, the
 * translate, contains-XML and don't-recurse flags, and optional per-key maximum lengths. Equality
 * and hashing use only the xpath and the value, so rules that differ only in mode, flags or
 * lengths count as equal in sets and maps.
 */
package org.brarimex.filters3.extractor.xml2;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.core.exception.InvalidArgumentException;

public class XmlValidationRule {
	private String xpath;
	private String value;
	private String extractas;
	private boolean translate;
	private boolean containsXml;
	private boolean dontRecurse;

	private Map<String, Integer> maxlens;

	/**
	 * Goes through the setters, so a null xpath throws InvalidArgumentException and a null value
	 * is stored as an empty string.
	 */
	public XmlValidationRule(String xpath, String value, boolean translate) {
		setXpath(xpath);
		setValue(value);

		this.translate = translate;
	}

	public XmlValidationRule(String xpath, String value, String extractas,
			boolean translate, boolean containsXml, boolean dontRecurse) {
		this(xpath, value, translate);

		this.extractas = extractas;
		this.containsXml = containsXml;
		this.dontRecurse = dontRecurse;
	}

	/**
	 * Assigns the fields directly instead of using setXpath and setValue, so neither the null
	 * check on xpath nor the null-to-empty conversion of value applies, and value stays null.
	 */
	public XmlValidationRule(String xpath, boolean containsXml,
			Map<String, Integer> maxlens) {
		this.xpath = xpath;
		this.containsXml = containsXml;
		this.maxlens = maxlens;
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(xpath);
		if (StringUtils.isNotBlank(value)) {
			result.append("=").append(value);
		}
		if (StringUtils.isNotBlank(extractas)) {
			result.append(", extracts=").append(extractas);
		}
		if (translate) {
			result.append(", translatable");
		}
		if (containsXml) {
			result.append(", contains XML");
		}
		if (dontRecurse) {
			result.append(", dont recurse");
		}
		if (maxlens != null) {
			result.append(", " + maxlens);
		}
		return result.toString();
	}

	/**
	 * Compares only xpath and value; the extraction mode, flags and maxlens are ignored.
	 */
	public boolean equals(Object obj) {
		XmlValidationRule other = (XmlValidationRule) obj;
		return xpath.equals(other.xpath) && value.equals(other.value);
	}

	/**
	 * Uses the same two fields as equals, weighting the value's hash by 17, so equal rules always
	 * produce equal hashes.
	 */
	public int hashCode() {
		return xpath.hashCode() + 17 * value.hashCode();
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		if (xpath == null) {
			throw new InvalidArgumentException("xpath cannot be null");
		}
		this.xpath = xpath;
	}

	public String getValue() {
		return value;
	}

	/**
	 * A null value is stored as an empty string, so later equals calls and blank checks see an
	 * empty value.
	 */
	public void setValue(String value) {
		if (value == null) {
			value = "";
		}
		this.value = value;
	}

	public String getExtractAs() {
		return extractas;
	}

	public void setExtractAs(String value) {
		this.extractas = value;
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

	public boolean isDontRecurse() {
		return dontRecurse;
	}

	public void setDontRecurse(boolean flag) {
		this.dontRecurse = flag;
	}

	public Map<String, Integer> getMaxlens() {
		return maxlens;
	}

	public void setMaxlens(Map<String, Integer> maxlens) {
		this.maxlens = maxlens;
	}
}
