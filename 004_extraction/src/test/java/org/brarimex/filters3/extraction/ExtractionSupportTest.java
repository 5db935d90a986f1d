/*
 * Checks what ExtractionSupport, built by its factory for Locale.US, treats as extractable text.
 * Blank and punctuation-only strings are never extractable. The token setting in the configuration
 * decides whether number-like strings are.
 */
package org.brarimex.filters3.extraction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.configuration.BaseConfiguration;
import org.brarimex.foundation.locale.Locale;
import org.junit.jupiter.api.Test;

class ExtractionSupportTest {

    /**
     * A null argument leaves the token property unset, so the factory's default applies.
     */
    private static ExtractionSupport support(String tokens) {
        BaseConfiguration config = new BaseConfiguration();
        if (tokens != null) {
            config.setProperty(ExtractionSupport.CONFIG_LEVERAGING_EXTRACT_TOKENS, tokens);
        }
        return new ExtractionSupportFactory().getExtractionSupport(Locale.US, null, config);
    }

    @Test
    void extractsTextButNeverBlankOrPunctuation() {
        ExtractionSupport support = support(null);
        assertTrue(support.isExtractable("Hello"));
        assertTrue(support.isExtractable("42"));
        assertFalse(support.isExtractable(" \t"));
        assertFalse(support.isExtractable("...!"));
        assertTrue(support.isBlankOrPunctuationMark("--"));
    }

    @Test
    void tokenSettingDecidesOnNumbers() {
        // "None" and "none" act alike: "1,234.5" is refused, but "Page 5" still passes because it
        // holds a word.
        assertFalse(support("None").isExtractable("1,234.5"));
        assertTrue(support("none").isExtractable("Page 5"));
        assertTrue(support("ALL").isExtractable("15%"));
        // an unknown value keeps the default, which extracts numbers
        assertTrue(support("some").isExtractable("42"));
    }
}
