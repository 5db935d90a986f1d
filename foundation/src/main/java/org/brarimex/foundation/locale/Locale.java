/*
 * Parses locale codes into an immutable language, optional script and optional country, and
 * answers questions about the language. Apart from the two constants, makeLocale is the only way
 * to build an instance, and checkLocale just catches its exception. getCode and toString both come
 * from join, with "-" and "_" as separators. equals and hashCode go through getCode, so locales
 * compare by their normalized parts, and "EN_us" equals "en-US".
 */
package org.brarimex.foundation.locale;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A language with an optional script and country, written "en_US" (toString) or "en-US" (getCode).
 * Codes are checked against the ISO 639 languages and ISO 3166 countries the JDK knows.
 */
public final class Locale {
    public static final Locale US = new Locale("en", null, "US");
    public static final Locale ENGLISH = new Locale("en", null, null);

    /**
     * Filled once from the JDK's ISO lists; makeLocale checks language and country against them.
     */
    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList(java.util.Locale.getISOLanguages()));
    private static final Set<String> COUNTRIES = new HashSet<>(Arrays.asList(java.util.Locale.getISOCountries()));
    /**
     * Holds both "he"/"iw" and "yi"/"ji", so either JDK spelling of Hebrew or Yiddish counts as
     * right-to-left.
     */
    private static final Set<String> RTL_LANGUAGES = new HashSet<>(
            Arrays.asList("ar", "he", "iw", "fa", "ur", "yi", "ji", "ps", "sd", "ug", "dv", "ku", "ckb"));

    private final String language;
    private final String script;
    private final String country;

    private Locale(String language, String script, String country) {
        this.language = language;
        this.script = script;
        this.country = country;
    }

    /**
     * @return true when makeLocale accepts the code
     */
    public static boolean checkLocale(String code) {
        try {
            makeLocale(code);
            return true;
        } catch (LocaleException ex) {
            return false;
        }
    }

    /**
     * Parses "ll", "ll_CC", "ll-CC", "ll-Ssss-CC" (case-insensitive; "-" and "_" alike).
     *
     * @throws LocaleException if the code is not a known language/country
     */
    public static Locale makeLocale(String code) {
        if (code == null || code.trim().isEmpty()) {
            throw new LocaleException("Empty locale code");
        }
        // Both separators split alike, so "zh_Hant-TW" gives the parts ["zh", "Hant", "TW"].
        String[] parts = code.trim().split("[-_]");
        String language = parts[0].toLowerCase(java.util.Locale.ROOT);
        String script = null;
        String country = null;
        int i = 1;
        // Only a second part of exactly four letters is a script, title-cased: "zh-hant-tw" gives
        // script "Hant" and country "TW". A two-letter "US" falls through to the country branch.
        if (i < parts.length && parts[i].length() == 4 && parts[i].chars().allMatch(Character::isLetter)) {
            script = Character.toUpperCase(parts[i].charAt(0)) + parts[i].substring(1).toLowerCase(java.util.Locale.ROOT);
            i++;
        }
        if (i < parts.length) {
            country = parts[i].toUpperCase(java.util.Locale.ROOT);
            i++;
        }
        // Any three lowercase ASCII letters are accepted even if the JDK does not list them. The
        // input was already lowercased, so "XYZ" passes as "xyz".
        boolean validLanguage = LANGUAGES.contains(language)
                || (language.length() == 3 && language.chars().allMatch(c -> c >= 'a' && c <= 'z'));
        // A missing country is valid, and so is a three-digit code such as the one in "es-419".
        boolean validCountry = country == null || COUNTRIES.contains(country) || country.matches("\\d{3}");
        // Leftover parts are rejected: in "en-US-POSIX" the five-letter part is neither script nor
        // country, so i stays at 2 of 3 and the code throws.
        if (!validLanguage || !validCountry || i < parts.length) {
            throw new LocaleException("Invalid locale code `" + code + "'");
        }
        return new Locale(language, script, country);
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Gives "" rather than null when there is no country, although join leaves the country out
     * entirely.
     */
    public String getCountry() {
        return country == null ? "" : country;
    }

    /**
     * @return the code with "-" separators, for example "en-US" or "zh-Hant-TW"
     */
    public String getCode() {
        return join('-');
    }

    /**
     * @return the code as TMX writes it, upper case with "-", for example "EN-US"
     */
    public String normalizeTmxLocale() {
        return getCode().toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Built from the hyphenated code, so a script survives. The display methods below name things
     * in the JVM's default display locale.
     */
    public java.util.Locale getJdkLocale() {
        return java.util.Locale.forLanguageTag(getCode());
    }

    public String getDisplayLanguage() {
        return getJdkLocale().getDisplayLanguage();
    }

    public String getDisplayCountry() {
        return getJdkLocale().getDisplayCountry();
    }

    public boolean isRTL() {
        return RTL_LANGUAGES.contains(language);
    }

    public boolean isArabic() {
        return "ar".equals(language);
    }

    public boolean isHebrew() {
        return "he".equals(language) || "iw".equals(language);
    }

    public boolean isThai() {
        return "th".equals(language);
    }

    public boolean isVietnamese() {
        return "vi".equals(language);
    }

    public boolean isGreek() {
        return "el".equals(language);
    }

    public boolean isRussian() {
        return "ru".equals(language);
    }

    public boolean isTurkish() {
        return "tr".equals(language);
    }

    public boolean isHindi() {
        return "hi".equals(language);
    }

    public boolean isFarsi() {
        return "fa".equals(language);
    }

    public boolean isUrdu() {
        return "ur".equals(language);
    }

    public boolean isPashto() {
        return "ps".equals(language);
    }

    public boolean isJapanese() {
        return "ja".equals(language);
    }

    public boolean isKorean() {
        return "ko".equals(language);
    }

    public boolean isChinese() {
        return "zh".equals(language);
    }

    /**
     * An explicit script decides first: "zh-Hant-CN" is not simplified. Plain "zh" with no country
     * is neither simplified nor traditional.
     */
    public boolean isChineseSimplified() {
        return isChinese() && ("Hans".equals(script)
                || (script == null && ("CN".equals(country) || "SG".equals(country))));
    }

    public boolean isChineseTraditional() {
        return isChinese() && ("Hant".equals(script)
                || (script == null && ("TW".equals(country) || "HK".equals(country) || "MO".equals(country))));
    }

    /**
     * @return true for Chinese, Japanese and Korean
     */
    public boolean isFarEast() {
        return isChinese() || isJapanese() || isKorean();
    }

    /**
     * @return true for languages written left to right in an alphabet of the Western kind (not
     *         CJK, not right-to-left, not Thai)
     */
    public boolean isWesternLocale() {
        // Only CJK, the RTL list and Thai are excluded, so Greek, Russian or Hindi still give true
        // here.
        return !isFarEast() && !isRTL() && !isThai();
    }

    /**
     * Parts that are absent are left out along with their separator: "en" stays "en", not "en--".
     */
    private String join(char separator) {
        StringBuilder sb = new StringBuilder(language);
        if (script != null) {
            sb.append(separator).append(script);
        }
        if (country != null) {
            sb.append(separator).append(country);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the joined code, which already holds normalized case, so no further case
        // folding is needed.
        return obj instanceof Locale && getCode().equals(((Locale) obj).getCode());
    }

    @Override
    public int hashCode() {
        return getCode().hashCode();
    }

    /**
     * @return the code with "_" separators, for example "fr_CA"
     */
    @Override
    public String toString() {
        return join('_');
    }
}
