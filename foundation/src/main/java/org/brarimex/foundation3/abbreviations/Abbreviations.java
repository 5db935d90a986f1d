package org.brarimex.foundation3.abbreviations;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * A set of abbreviations ("e.g.", "Dr.", ...) of a language.
 */
public class Abbreviations {
    private final Pattern regexp;

    /**
     * @param abbreviations the abbreviations, each with its final period
     */
    public Abbreviations(Collection<String> abbreviations) {
        StringBuilder alternatives = new StringBuilder();
        for (String abbreviation : abbreviations) {
            if (alternatives.length() > 0) {
                alternatives.append('|');
            }
            // Quoted so that the periods match literally.
            alternatives.append(Pattern.quote(abbreviation));
        }
        // The lookbehind rejects a match that follows a letter or digit, so "No." does not match
        // the end of "Piano.". The pattern is null for an empty collection.
        regexp = alternatives.length() == 0 ? null
                : Pattern.compile("(?<![\\p{L}\\p{N}])(?:" + alternatives + ")$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * @return a pattern that finds an abbreviation at the end of a text, or null for an empty set
     */
    public Pattern getRegexp() {
        return regexp;
    }
}
