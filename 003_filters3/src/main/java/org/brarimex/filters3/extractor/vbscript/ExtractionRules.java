/*
 * Holds a list of VBScript tokens read from one comma-separated property and answers whether a
 * text exactly matches one of them.
 */
package org.brarimex.filters3.extractor.vbscript;

import java.util.Properties;

import org.apache.commons.lang.ArrayUtils;

/**
 * Class represents extraction rules for VBScript files.
 */
public class ExtractionRules {

    public static final String VBSCRIPT_TOKENS = "vbscript.tokens";

    private String[] tokens = new String[0];

    public void loadRules(Properties rules) {
        String temp = rules.getProperty(VBSCRIPT_TOKENS, "");
        // Splits on commas together with any whitespace around them, so "a , b" yields "a" and
        // "b"; whitespace at the very start or end of the whole value stays on the first or last
        // token.
        tokens = temp.split("\\s*,\\s*");
    }

    public boolean isToken(String text) {
        return ArrayUtils.contains(tokens, text);
    }
}
