/*
 * Builds the abbreviations of a language by merging a built-in table with values read from the
 * configuration. Both lookups use only the lowercased language code, so "en_US" and "en" get the
 * same list. The merged list becomes one Abbreviations pattern, and a language with nothing found
 * yields null, not an empty object.
 */
package org.brarimex.foundation3.abbreviations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;

/**
 * Gives the abbreviations of a language: a few common ones built in, plus those the configuration
 * lists under "abbreviations.&lt;language&gt;" (for example abbreviations.en = approx., dept.).
 */
public class AbbreviationFactory {
    private static final String CONFIG_PREFIX = "abbreviations.";

    /**
     * Keyed by bare language code. It is filled once in the static block, and the fixed-size lists
     * are copied into a new list on each call, never changed.
     */
    private static final Map<String, List<String>> BUILT_IN = new HashMap<>();

    static {
        BUILT_IN.put("en", Arrays.asList("e.g.", "i.e.", "etc.", "vs.", "Mr.", "Mrs.", "Ms.", "Dr.", "Prof.",
                "Inc.", "Ltd.", "No.", "approx.", "Fig."));
        BUILT_IN.put("de", Arrays.asList("z.B.", "d.h.", "usw.", "bzw.", "ca.", "Nr.", "Dr.", "Hr.", "Fr.",
                "Abb.", "vgl."));
        BUILT_IN.put("fr", Arrays.asList("p.ex.", "etc.", "M.", "Mme.", "Mlle.", "Dr.", "env.", "n°."));
        BUILT_IN.put("es", Arrays.asList("p.ej.", "etc.", "Sr.", "Sra.", "Dr.", "núm."));
        BUILT_IN.put("it", Arrays.asList("ad es.", "ecc.", "Sig.", "Dott.", "n."));
    }

    /**
     * @return the abbreviations of the locale's language, or null if there are none
     */
    public Abbreviations getAbbreviations(Locale locale, Configuration configuration) {
        if (locale == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        List<String> builtIn = BUILT_IN.get(locale.getLanguage());
        if (builtIn != null) {
            result.addAll(builtIn);
        }
        if (configuration != null) {
            // The key is "abbreviations." plus the language, for example "abbreviations.de".
            // Values are trimmed and blank ones dropped, and duplicates of built-in entries are
            // kept.
            for (String value : configuration.getStringArray(CONFIG_PREFIX + locale.getLanguage())) {
                if (!value.trim().isEmpty()) {
                    result.add(value.trim());
                }
            }
        }
        // For example, "ja" with nothing configured gives null, so callers must check for it
        // before using the result.
        return result.isEmpty() ? null : new Abbreviations(result);
    }
}
