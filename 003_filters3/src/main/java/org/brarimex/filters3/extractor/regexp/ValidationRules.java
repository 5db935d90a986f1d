/*
 * Holds the rules that decide whether an element's content is translated. They are read from
 * numbered configuration keys, and a fixed table of HTML tag rules is added as a fallback.
 * handleConfigKey reads each key: an elementLocation key plus its matching elementHandling and
 * elementIsXML keys are checked and turned into a ValidationRule appended to elementRules. The
 * lookup methods scan that list in insertion order and return the first match, so for duplicate
 * paths the rule configured first wins. Only the single-argument getElementRule consults the
 * static HTML table, and only while includeHtml is true.
 */
package org.brarimex.filters3.extractor.regexp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class ValidationRules extends AbstractRules {

    /**
     * Key prefixes; the location, handling and isXML keys share a numeric suffix that ties one
     * rule's settings together.
     */
    public static final String ELEMENT_LOCATION = "elementLocation";
    public static final String ELEMENT_HANDLING = "elementHandling";
    public static final String ELEMENT_ISXML = "elementIsXML";
    public static final String ELEMENT_INCLUDE_HTML = "elementIncludeHtml";

    /**
     * The only two action strings addElementRule accepts, compared case-sensitively.
     */
    public static final String TRANSLATE = "translate";
    public static final String DONTTRANSLATE = "dont-translate";

    /**
     * Shared by every instance and filled once by the static block below, keyed by upper-case tag
     * name. Tags such as B, EM and SPAN pass true as the third argument, the slot addElementRule
     * fills with the translate flag; block-level tags such as DIV, P and TABLE pass false.
     */
    private static HashMap<String, ValidationRule> htmlRules = new HashMap<String, ValidationRule>();
    static {
        ValidationRule rule = new ValidationRule("A", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("ABBR", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("ACRONYM", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("ADDRESS", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("APPLET", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("AREA", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("B", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("BASE", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("BASEFONT", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("BDO", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("BIG", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("BLOCKQUOTE", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("BODY", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("BR", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("BUTTON", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("CAPTION", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("CENTER", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("CITE", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("CODE", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("COL", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("COLGROUP", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("DD", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("DEL", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("DFN", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("DIR", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("DIV", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("DL", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("DT", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("EM", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("FIELDSET", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("FONT", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("FORM", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("FRAME", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("FRAMESET", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("H1", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("H2", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("H3", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("H4", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("H5", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("H6", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("HEAD", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("HR", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("HTML", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("I", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("IFRAME", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("IMG", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("INPUT", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("INS", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("ISINDEX", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("KBD", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("LABEL", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("LEGEND", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("LI", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("LINK", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("MAP", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("MENU", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("META", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("NOBR", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("NOFRAMES", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("NOSCRIPT", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("OBJECT", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("OL", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("OPTGROUP", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("OPTION", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("P", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("PARAM", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("PRE", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("Q", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("S", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("SAMP", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("SCRIPT", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("SELECT", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("SMALL", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("SPAN", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("STRIKE", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("STRONG", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("STYLE", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("SUB", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("SUP", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("TABLE", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("TBODY", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("TD", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("TEXTAREA", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("TFOOT", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("TH", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("THEAD", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("TITLE", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("TR", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("TT", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("U", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("UL", "", false);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("VAR", "", true);
        htmlRules.put(rule.getXpath(), rule);
        rule = new ValidationRule("WBR", "", true);
        htmlRules.put(rule.getXpath(), rule);
    }

    /**
     * Rules in the order their keys were handled; duplicates are kept, and lookups see only the
     * first.
     */
    private ArrayList<ValidationRule> elementRules = new ArrayList<ValidationRule>();
    /**
     * Off by default, so getElementRule ignores the HTML table unless the configuration or
     * setIncludeHtml turns it on.
     */
    private boolean includeHtml = false;

    @Override
    protected void handleConfigKey(String key, Properties config) {
    	// Matched with startsWith and case-sensitively, unlike the include-HTML key below, which
    	// ignores case.
    	if (key.startsWith(ELEMENT_LOCATION)) {
    		// The suffix is appended to the other prefixes: if it yields "3", the companion keys
    		// are elementHandling3 and elementIsXML3.
    		String num = getNumberExtension(key, ELEMENT_LOCATION);
    		String xpath = config.getProperty(key);
    		// A missing handling key gives null here, which makes addElementRule throw rather than
    		// skip the rule.
    		String translate = config.getProperty(ELEMENT_HANDLING + num);
    		// A missing isXML key gives null, which addElementRule treats as false.
    		String isXml = config.getProperty(ELEMENT_ISXML + num);
    		addElementRule(elementRules, xpath, translate, isXml, key);
    	} else if (key.equalsIgnoreCase(ELEMENT_INCLUDE_HTML)) {
    		// Only the exact lower-case string "true" enables the table; "TRUE" or "yes" disables
    		// it. The default matters only if the key has no value.
    		includeHtml = "true".equals(config.getProperty(key,
					String.valueOf(includeHtml)));
    	}
    }

    /**
     * Throws a RuntimeException for a missing or unknown action, so one bad numbered key stops
     * configuration. A null xpath fails at the first trim.
     */
    private void addElementRule(ArrayList<ValidationRule> rules, String xpath, String translate, String isXml, String key) {
        // Without an '=', the whole trimmed string is the path and the value stays empty.
        String path = xpath.trim();
        String value = "";
        boolean translateFlag = false;
        boolean isXmlFlag = "true".equals(isXml);
        // The split is at the first '=': "title = Intro" gives path "title" and value "Intro", and
        // "a=b=c" gives value "b=c". An '=' at position 0 is not split, so "=x" stays a path with
        // an empty value.
        int pos = xpath.indexOf('=');
        if (pos > 0) {
            path = xpath.substring(0, pos).trim();
            value = xpath.substring(pos + 1).trim();
        }
        // Catches both null and "", but not whitespace; " translate" reaches the check below and
        // is rejected there.
        if (StringUtils.isEmpty(translate)) {
            throw new RuntimeException("Missing action for key " + key);
        } else {
            // Case-sensitive, so "Translate" is invalid; "dont-translate" passes but leaves
            // translateFlag false.
            if (translate.equals(TRANSLATE) || translate.equals(DONTTRANSLATE)) {
                if (TRANSLATE.equals(translate)) {
                    translateFlag = true;
                }
            } else {
                throw new RuntimeException("Invalid action value `" + translate
                        + "' for key " + key + ", use `translate' or `dont-translate'.");
            }
        }
        
        // The value is trimmed, so a rule written without a value or with only spaces after '='
        // has an empty value, which the blank test in getElementRule relies on.
        rules.add(new ValidationRule(path, value, translateFlag, isXmlFlag));
    }

    /**
     * Returns the first rule for this exact path that carries a non-empty value, or null. It never
     * consults the HTML table, and a null path throws.
     */
    public ValidationRule getAnyTextElementRule(String path) {
        for (ValidationRule rule : elementRules) {
            if (path.equals(rule.getXpath()) && StringUtils.isNotEmpty(rule.getValue())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Returns the first rule whose path matches, with or without a value. The HTML table is not
     * consulted here.
     */
    public ValidationRule getAnyElementRule(String path) {
        for (ValidationRule rule : elementRules) {
            if (path.equals(rule.getXpath())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Returns the first configured rule for the path that has no value. Only if none exists and
     * includeHtml is set does it fall back to the HTML table. For example, "div" with no
     * configured rule and includeHtml true becomes "DIV" and finds the DIV entry. A tag missing
     * from the table still yields null.
     */
    public ValidationRule getElementRule(String path) {
        for (ValidationRule rule : elementRules) {
            if (path.equals(rule.getXpath())) {
                // Rules that carry a value are skipped, so they are reachable only through the
                // two-argument overload or getAnyElementRule.
                if (StringUtils.isBlank(rule.getValue())) {
                    return rule;
                }
            }
        }
        if (includeHtml) {
            // Locale.ROOT keeps the upper-casing independent of the default locale, so a
            // lower-case "i" still maps to "I".
            return htmlRules.get(path.toUpperCase(Locale.ROOT));
        }
        return null;
    }

    /**
     * Requires an exact, case-sensitive match of both path and value, and has no HTML fallback. A
     * null value throws once a path matches.
     */
    public ValidationRule getElementRule(String path, String value) {
        for (ValidationRule rule : elementRules) {
            if (path.equals(rule.getXpath())) {
                if (value.equals(rule.getValue())) {
                    return rule;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live list, so changes a caller makes to it change what the lookups find.
     */
    public ArrayList<ValidationRule> getElementRules() {
        return elementRules;
    }

    /**
     * Replaces the list reference; rules handled from configuration afterwards are appended to the
     * list passed in.
     */
    public void setElementRules(ArrayList<ValidationRule> elementRules) {
        this.elementRules = elementRules;
    }

    public boolean isIncludeHtml() {
        return includeHtml;
    }

    /**
     * Turns the HTML-table fallback in getElementRule on or off directly, overriding the
     * configured value.
     */
    public void setIncludeHtml(boolean includeHtml) {
        this.includeHtml = includeHtml;
    }

}
