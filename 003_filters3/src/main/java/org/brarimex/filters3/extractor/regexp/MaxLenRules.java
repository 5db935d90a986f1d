package org.brarimex.filters3.extractor.regexp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.InvalidXPathException;

/**
 * Maxlen rules created based on config keys.
 *
 */
public class MaxLenRules extends AbstractRules {
    /**
     * Returned when no maxlen specs are given.
     */
    static private final Map<String, Integer> s_emptyMap = Collections.EMPTY_MAP;

    /** This config key holds the XPath expression */
    public static final String ELEMENT_XPATH = "maxlenXpath";
    public static final String ELEMENT_XPATH_INTERPRETATION = "maxlenXpath.interpretation";
    public static final String ELEMENT_IS_XML = "maxlenIsXML";
    /** This config key holds the name of the maxlen control attribute */
    public static final String ELEMENT_MAXLEN_ATTR = "maxlenAttr";
    /**
     * This config key holds the maxlen value.
     */
    public static final String ELEMENT_MAXLEN_CHARS = "maxlenSpecs";
    /**
     * This config key holds the maxlen value for bytes.
     */
    public static final String ELEMENT_MAXLEN_BYTES = "maxlenByteSpecs";
    /** This config key holds the verbatim CDATA flag */
    public static final String ELEMENT_VERBATIM_CDATA = "maxlenVerbatimCdata";

    /**
     * Reserved name for the FIGS category.
     */
    public static final String MAXLEN_FIGS = "FIGS";
    /**
     * Reserved name for the FE category.
     */
    public static final String MAXLEN_FE = "FE";

    /**
     * XPath interpretation value for text and xpath
     */
    public static final String INTERPRETATION_XML = "xml";

    /**
     * XPath interpretation value for text in resulting XML
     */
    public static final String INTERPRETATION_TEXT = "text";

    /**
     * XPath interpretation value for text in given HTML code
     */
    public static final String INTERPRETATION_HTML_INCLUDED = "html-included";

    /**
     * XPath interpretation value for HTML translatable included as embedded
     * content in resulting XML
     */
    public static final String INTERPRETATION_HTML_EMBEDDED = "html-embedded";

    /**
     * Valid values of the interpretation attribute
     */
    public static String[] s_interpretations = { INTERPRETATION_TEXT,
            INTERPRETATION_XML, INTERPRETATION_HTML_INCLUDED,
            INTERPRETATION_HTML_EMBEDDED };

    private ArrayList<ValidationRule> elementRules = new ArrayList<ValidationRule>();

    public MaxLenRules() {
    }

    @Override
    protected void handleConfigKey(String key, Properties config) {
        // The interpretation key also starts with "maxlenXpath", so it must be excluded here or it
        // would be read as a second XPath rule.
        if (key.startsWith(ELEMENT_XPATH)
                && !key.startsWith(ELEMENT_XPATH_INTERPRETATION)) {
            // The suffix after the prefix ties together the companion keys of one rule, e.g.
            // "maxlenXpath3" pairs with "maxlenAttr3" and "maxlenSpecs3".
            String num = getNumberExtension(key, ELEMENT_XPATH);
            String xpath = config.getProperty(key);
            // With no interpretation key for this suffix, the rule defaults to "xml".
            String interpretation = config.getProperty(
                    ELEMENT_XPATH_INTERPRETATION + num, INTERPRETATION_XML);
            // Only the exact string "true" enables the flag; "TRUE", "yes" or a missing key all
            // leave it false.
            boolean containsXml = "true"
                    .equals(config.getProperty(ELEMENT_IS_XML + num, "false"));
            boolean verbatimCdata = "true".equals(
                    config.getProperty(ELEMENT_VERBATIM_CDATA + num, "false"));
            String maxlenAttr = config.getProperty(ELEMENT_MAXLEN_ATTR + num);
            String charMaxlens = config
                    .getProperty(ELEMENT_MAXLEN_CHARS + num);
            String byteMaxlens = config
                    .getProperty(ELEMENT_MAXLEN_BYTES + num);
            addElementRule(elementRules, xpath, interpretation, containsXml,
                    verbatimCdata, maxlenAttr, charMaxlens, byteMaxlens, key);
        }
    }

    /**
     * Add a rule to the given list of xPath rules.
     */
    private void addElementRule(ArrayList<ValidationRule> rules, String xpath,
            String interpretation, boolean containsXml, boolean verbatimCdata,
            String maxlenAttr, String charMaxlen, String byteMaxlen,
            String key) {
        // Compiling the expression only validates it; an InvalidXPathException propagates so a bad
        // config key fails at load time instead of during extraction.
        try {
            DocumentHelper.createXPath(xpath);
        } catch (InvalidXPathException ex) {
            throw ex;
        }
        // Interpretation is checked against the same list that ValidationRule.setInterpretation
        // uses, so both paths accept the same values.
        if (!ArrayUtils.contains(s_interpretations, interpretation)) {
            throw new RuntimeException("Invalid interpretation value "
                    + interpretation + ", expecting one of "
                    + ArrayUtils.toString(s_interpretations));
        }
        // Either spec may be blank; each then becomes the shared empty map, never null.
        Map<String, Integer> charMaxlens = convertMaxlenArray(charMaxlen, key);
        Map<String, Integer> byteMaxlens = convertMaxlenArray(byteMaxlen, key);
        rules.add(new ValidationRule(xpath, interpretation, containsXml,
                verbatimCdata, maxlenAttr, charMaxlens, byteMaxlens));
    }

    /**
     * Converts the provided maxlen (with possible multiple categories) for the
     * xpath rule into a map so that accessing whichever category maxlen is
     * available whatever the desired unit.
     *
     * @param maxlen
     *            Format: "FIGS=123,FE=456"
     */
    private Map<String, Integer> convertMaxlenArray(String maxlen, String key) {
        // The shared empty map is immutable, so callers must not add to a map returned for a blank
        // spec.
        if (StringUtils.isBlank(maxlen)) {
            return s_emptyMap;
        }
        Map<String, Integer> result = new HashMap<String, Integer>();
        // each value looks like "FIGS=123"
        String[] maxlenArray = maxlen.split("\\s*,\\s*");
        for (String oneMaxlen : maxlenArray) {
            // A value like "FIGS=1=2" yields three parts and is rejected below, as is "FIGS=" with
            // no number.
            String[] keyValue = oneMaxlen.split("=");
            if (keyValue.length == 2) {
                keyValue[0] = keyValue[0].trim();
                keyValue[1] = keyValue[1].trim();
            }
            // Only the FIGS and FE category names are accepted; any other name or non-digit value
            // aborts configuration with a RuntimeException.
            if (keyValue.length != 2 || (!MAXLEN_FIGS.equals(keyValue[0])
                    && !MAXLEN_FE.equals(keyValue[0]))
                    || !StringUtils.isNumeric(keyValue[1])) {
                throw new RuntimeException(
                        "Invalid maxlen value for key " + key + ", use syntax "
                                + "`" + MAXLEN_FIGS + "=123,"
                                + MAXLEN_FE + "=456'.");
            }
            // A repeated category keeps the last value, e.g. "FIGS=5,FIGS=9" stores FIGS=9.
            result.put(keyValue[0], Integer.parseInt(keyValue[1], 10));
        }
        return result;
    }

    /**
     * @return the elementRules
     */
    public ArrayList<ValidationRule> getMaxLenRules() {
        // The live list is returned; changes by the caller alter this object's rules.
        return elementRules;
    }

    /**
     * @param elementRules
     *            the elementRules to set
     */
    public void setElementRules(ArrayList<ValidationRule> elementRules) {
        this.elementRules = elementRules;
    }

}
