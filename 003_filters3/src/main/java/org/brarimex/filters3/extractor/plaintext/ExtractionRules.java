/*
 * Holds the plaintext extractor's settings: two line-break flags read from Properties, and a fixed
 * table that maps form feed, LF, CR, tab and no-break space to inline tag types. ExtractionHandler
 * reads the flags to decide how line breaks split or stay inside segments, and TmxTagGenerator
 * looks up the table one character at a time.
 */
package org.brarimex.filters3.extractor.plaintext;

import java.util.HashMap;
import java.util.Properties;

/**
 * <code>ExtractionRules</code> (line break handling and the mapping of
 * special characters to tags)
 */
public class ExtractionRules {
    public static final String CONFIG_PLAINTEXT_BREAKONEOL = "filters.plaintext.breakoneol"; //$NON-NLS-1$

    public static final String CONFIG_PLAINTEXT_KEEP_CR = "filters.plaintext.keepcr"; //$NON-NLS-1$

    /**
     * These defaults apply when loadRules is never called or its keys are absent.
     */
    private boolean m_breakOnSingleCR = false; // should a Carriage return break
                                               // the string

    private boolean m_keepEmbeddedCR = true; // should an embedded carriage
                                             // return be translated as CR
                                             // when there

    private HashMap<Character, ExtractionRule> m_characterRules;

    public ExtractionRules() {
        m_characterRules = mapCharToRule();
    }

    public void loadRules(Properties rules) {
        // Only the exact string "true" enables a flag, so "TRUE" or "yes" disables it; a missing
        // key keeps the current value, so a later call does not reset earlier settings.
        m_breakOnSingleCR = Boolean
                .valueOf(
                        "true".equals(rules.getProperty(CONFIG_PLAINTEXT_BREAKONEOL, String.valueOf(m_breakOnSingleCR)))).booleanValue(); //$NON-NLS-1$
        m_keepEmbeddedCR = Boolean
                .valueOf(
                        "true".equals(rules.getProperty(CONFIG_PLAINTEXT_KEEP_CR, String.valueOf(m_keepEmbeddedCR)))).booleanValue(); //$NON-NLS-1$
    }

    /**
     * Every rule has all its position flags false, so makeTmxTags returns false for each of these
     * characters at any position and the character is written as plain translatable text.
     */
    private HashMap<Character, ExtractionRule> mapCharToRule() {
        HashMap<Character, ExtractionRule> h = new HashMap<Character, ExtractionRule>();
        h.put('\f', new ExtractionRule('\f', "x-formfeed", false, //$NON-NLS-1$
                false, false, false, false, false));
        h.put('\n', new ExtractionRule('\n', "lb", false, false, false, false, //$NON-NLS-1$
                false, false));
        h.put('\r', new ExtractionRule('\r', "lb", false, false, false, false, //$NON-NLS-1$
                false, false));
        h.put('\t', new ExtractionRule('\t', "x-tab", false, false, //$NON-NLS-1$
                false, false, false, false));
        h.put('\u00A0', new ExtractionRule('\u00A0', "x-nbsp", false, false, //$NON-NLS-1$
                false, false, false, false));
        return h;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Configuration

    public boolean isBreakOnSingleCR() {
        return m_breakOnSingleCR;
    }

    public boolean isKeepEmbeddedCR() {
        return m_keepEmbeddedCR;
    }

    /**
     * Returns null for any character not in the table.
     */
    public ExtractionRule getRule(char ch) {
        return m_characterRules.get(ch);
    }

}
