/*
 * Picks a replacement font name for a source and target locale, either from the default fonts map
 * keyed by the target locale or from the custom mappings ranked by how precisely each locale
 * matches, and keeps a file kind, a checked flag and a font name per thread. The custom path runs
 * in order: findSourceLocaleMatches scores each source language group, findTargetLocaleMatches
 * scores each mapping's target list, getFontNamesForEachMatchingLevel joins the two by group name
 * into nine precision levels, and getFontNameBasedOnPrecision returns the font at the best level
 * found. The thread-local values are written by initializeFontMappingFileKind and the setters, and
 * are read back by the getters on the same thread only.
 */
package org.brarimex.filters3.msoffice.common;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.common.CustomFontsMap.CustomFontMapping;
import org.brarimex.filters3.msoffice.common.CustomFontsMap.SourceLangGroup;
import org.brarimex.foundation.locale.Locale;

public class FontUtils {

    /**
     * Held per thread, so conversions running on different threads do not see each other's file
     * kind; the value stays null on a thread until setFileKind runs there.
     */
    private static ThreadLocal<FontMappingFile> fileKind = new ThreadLocal<FontMappingFile>();

    private static ThreadLocal<Boolean> fontNameCheckedByMapping = new ThreadLocal<Boolean>();

    private static ThreadLocal<String> fontName = new ThreadLocal<String>();

    private static final String ASTERISK = "*";

    /**
     * How a locale list entry matched, from most to least precise: EXACT on the full code, LANG on
     * the language followed by an asterisk, ALL for a list holding only an asterisk.
     */
    enum LocaleMatchType {
        EXACT, LANG, ALL
    }

    /**
     * Nine ranks for a pair of source and target match kinds, with the source precision weighted
     * first: LEVEL_1 is exact on both sides and LEVEL_9 is the wildcard on both.
     */
    enum MappingMatchLevel {
        LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6, LEVEL_7, LEVEL_8, LEVEL_9
    }

    public enum FontMappingFile {
        WORD, POWERPOINT
    }

    /**
     * Word flags are checked first, so when both Word and PowerPoint flags are true the kind
     * becomes WORD; when no flag is true, the thread's previous kind is left in place. Each
     * containsKey test guards getBoolean, which throws on a missing key in Commons Configuration.
     */
    public static void initializeFontMappingFileKind(Configuration configuration) {
        if (configuration.containsKey("word.defaultFontMapping") && configuration.getBoolean("word.defaultFontMapping") ||
                configuration.containsKey("word.customFontMapping") && configuration.getBoolean("word.customFontMapping")) {
            setFileKind(FontMappingFile.WORD);
        }
        else if (configuration.containsKey("powerpoint.defaultFontMapping") && configuration.getBoolean("powerpoint.defaultFontMapping") ||
                configuration.containsKey("powerpoint.customFontMapping") && configuration.getBoolean("powerpoint.customFontMapping")) {
            setFileKind(FontMappingFile.POWERPOINT);
        }
    }

    /**
     * Returns an empty string when the target is null or when both locales are western. Otherwise
     * it looks the font up by the target code, except that a western target with a non-western
     * source is looked up under Locale.ENGLISH instead. A non-western target always uses its own
     * code. The source must be non-null whenever the target is.
     */
    public static String getFontFromDefaultFontsMap(final Locale sourceLocale, final Locale targetLocale) {
        String fontName = "";
        if (targetLocale != null) {
            String targetLocaleString = targetLocale.toString();
            if (targetLocale.isWesternLocale() && sourceLocale.isWesternLocale()) {
                // do nothing here
            }
            else {
                if (targetLocale.isWesternLocale()) {
                    targetLocaleString = Locale.ENGLISH.toString();
                }
                fontName = getFontsMap().mapFont(targetLocaleString);
            }
        }
        return fontName;
    }

    /**
     * Returns an empty string when either locale is null, and null when both are given but no
     * mapping pairs a matching source group with a matching target list, so callers must handle
     * both results.
     */
    public static String getFontFromCustomFontsMap(final Locale sourceLocale, final Locale targetLocale) {
        String fontName = "";
        if (sourceLocale != null && targetLocale != null) {
            Map<String, LocaleMatchType> foundSourceLocalePositions = findSourceLocaleMatches(sourceLocale);
            Map<CustomFontMapping, LocaleMatchType> foundTargetLocalePositions = findTargetLocaleMatches(targetLocale);

            Map<MappingMatchLevel, String> lastMatches = getFontNamesForEachMatchingLevel(foundSourceLocalePositions,
                    foundTargetLocalePositions);

            fontName = getFontNameBasedOnPrecision(lastMatches);
        }
        return fontName;
    }

    /**
     * Builds an insertion-ordered map from group name to the best match kind found in that group;
     * groups with no matching entry are absent, and groups sharing a name write to one key. With a
     * source language of "de", an entry equal to getCode() gives EXACT and an entry "de*" gives
     * LANG, and a later EXACT entry replaces an earlier LANG.
     */
    private static Map<String, LocaleMatchType> findSourceLocaleMatches(final Locale sourceLocale) {
        Map<String, LocaleMatchType> foundSourceLocalePositions = new LinkedHashMap<String, LocaleMatchType>();

        for (SourceLangGroup group : CustomFontsMap.getSourceLangGroups()) {
            for (String locale : (List<String>) group.getSourceLocales()) {
                if (locale.equalsIgnoreCase(sourceLocale.getCode())) {
                    // Within one group, an exact match is kept even if a later language entry
                    // also matches.
                    foundSourceLocalePositions.put(group.getName(), LocaleMatchType.EXACT);
                }
                else if (locale.equalsIgnoreCase(sourceLocale.getLanguage() + ASTERISK)
                        && foundSourceLocalePositions.get(group.getName()) != LocaleMatchType.EXACT) {
                    foundSourceLocalePositions.put(group.getName(), LocaleMatchType.LANG);
                }
                else if (group.getSourceLocales().size() == 1 && group.getSourceLocales().get(0).equals(ASTERISK)) {
                    foundSourceLocalePositions.put(group.getName(), LocaleMatchType.ALL);
                }
            }
        }

        return foundSourceLocalePositions;
    }

    /**
     * Scores targets the same way findSourceLocaleMatches scores sources, but keys the result by
     * mapping object rather than by group name, so several mappings can match one target.
     */
    private static Map<CustomFontMapping, LocaleMatchType> findTargetLocaleMatches(final Locale targetLocale) {
        Map<CustomFontMapping, LocaleMatchType> foundTargetLocalePositions = new LinkedHashMap<CustomFontMapping, LocaleMatchType>();

        for (CustomFontMapping mapping : CustomFontsMap.getCustomFontMappings()) {
            for (String locale : (List<String>) mapping.getTargetLocales()) {
                if (locale.equalsIgnoreCase(targetLocale.getCode())) {
                    foundTargetLocalePositions.put(mapping, LocaleMatchType.EXACT);
                }
                else if (locale.equalsIgnoreCase(targetLocale.getLanguage() + ASTERISK)
                        && foundTargetLocalePositions.get(mapping) != LocaleMatchType.EXACT) {
                    foundTargetLocalePositions.put(mapping, LocaleMatchType.LANG);
                }
                else if (mapping.getTargetLocales().size() == 1 && mapping.getTargetLocales().get(0).equals(ASTERISK)) {
                    foundTargetLocalePositions.put(mapping, LocaleMatchType.ALL);
                }
            }
        }

        return foundTargetLocalePositions;
    }

    /**
     * Joins the two maps: a mapping counts only when its source group's name is among the matched
     * source groups, and the pair of match kinds picks the level. With EXACT, LANG and ALL ranked
     * 0, 1 and 2, the level is source rank × 3 + target rank + 1; for example, a LANG source with
     * an EXACT target gives 1 × 3 + 0 + 1 = LEVEL_4. When several mappings land on one level, the
     * last one iterated overwrites the others, so the later group and then the later mapping wins.
     */
    private static Map<MappingMatchLevel, String> getFontNamesForEachMatchingLevel(
            final Map<String, LocaleMatchType> foundSourceLocalePositions,
            final Map<CustomFontMapping, LocaleMatchType> foundTargetLocalePositions) {
        Map<MappingMatchLevel, String> lastMatches = new HashMap<MappingMatchLevel, String>();
        for (String sourceLangGroupName : foundSourceLocalePositions.keySet()) {
            for (CustomFontMapping mapping : foundTargetLocalePositions.keySet()) {
                if (sourceLangGroupName.equals(mapping.getSourceLangGroup().getName())) {
                    LocaleMatchType sourceLocaleMatchingValue = foundSourceLocalePositions.get(sourceLangGroupName);
                    LocaleMatchType targetLocaleMatchingValue = foundTargetLocalePositions.get(mapping);

                    if (sourceLocaleMatchingValue == LocaleMatchType.EXACT &&
                            targetLocaleMatchingValue == LocaleMatchType.EXACT) {
                        lastMatches.put(MappingMatchLevel.LEVEL_1, mapping.getFontName());
                    }
                    else if (sourceLocaleMatchingValue == LocaleMatchType.EXACT &&
                            targetLocaleMatchingValue == LocaleMatchType.LANG) {
                        lastMatches.put(MappingMatchLevel.LEVEL_2, mapping.getFontName());
                    }
                    else if (sourceLocaleMatchingValue == LocaleMatchType.EXACT &&
                            targetLocaleMatchingValue == LocaleMatchType.ALL) {
                        lastMatches.put(MappingMatchLevel.LEVEL_3, mapping.getFontName());
                    }
                    else if (sourceLocaleMatchingValue == LocaleMatchType.LANG &&
                            targetLocaleMatchingValue == LocaleMatchType.EXACT) {
                        lastMatches.put(MappingMatchLevel.LEVEL_4, mapping.getFontName());
                    }
                    else if (sourceLocaleMatchingValue == LocaleMatchType.LANG &&
                            targetLocaleMatchingValue == LocaleMatchType.LANG) {
                        lastMatches.put(MappingMatchLevel.LEVEL_5, mapping.getFontName());
                    }
                    else if (sourceLocaleMatchingValue == LocaleMatchType.LANG &&
                            targetLocaleMatchingValue == LocaleMatchType.ALL) {
                        lastMatches.put(MappingMatchLevel.LEVEL_6, mapping.getFontName());
                    }
                    else if (sourceLocaleMatchingValue == LocaleMatchType.ALL &&
                            targetLocaleMatchingValue == LocaleMatchType.EXACT) {
                        lastMatches.put(MappingMatchLevel.LEVEL_7, mapping.getFontName());
                    }
                    else if (sourceLocaleMatchingValue == LocaleMatchType.ALL &&
                            targetLocaleMatchingValue == LocaleMatchType.LANG) {
                        lastMatches.put(MappingMatchLevel.LEVEL_8, mapping.getFontName());
                    }
                    else if (sourceLocaleMatchingValue == LocaleMatchType.ALL &&
                            targetLocaleMatchingValue == LocaleMatchType.ALL) {
                        lastMatches.put(MappingMatchLevel.LEVEL_9, mapping.getFontName());
                    }
                }
            }
        }
        return lastMatches;
    }

    /**
     * Precedence comes from the fixed order of these checks, not from the map, which is a HashMap;
     * the lowest-numbered level present wins, and an empty map yields null.
     */
    private static String getFontNameBasedOnPrecision(final Map<MappingMatchLevel, String> lastMatchesSortedByMatchingLevel) {
        if (!lastMatchesSortedByMatchingLevel.isEmpty()) {
            if (lastMatchesSortedByMatchingLevel.containsKey(MappingMatchLevel.LEVEL_1)) {
                return lastMatchesSortedByMatchingLevel.get(MappingMatchLevel.LEVEL_1);
            }
            else if (lastMatchesSortedByMatchingLevel.containsKey(MappingMatchLevel.LEVEL_2)) {
                return lastMatchesSortedByMatchingLevel.get(MappingMatchLevel.LEVEL_2);
            }
            else if (lastMatchesSortedByMatchingLevel.containsKey(MappingMatchLevel.LEVEL_3)) {
                return lastMatchesSortedByMatchingLevel.get(MappingMatchLevel.LEVEL_3);
            }
            else if (lastMatchesSortedByMatchingLevel.containsKey(MappingMatchLevel.LEVEL_4)) {
                return lastMatchesSortedByMatchingLevel.get(MappingMatchLevel.LEVEL_4);
            }
            else if (lastMatchesSortedByMatchingLevel.containsKey(MappingMatchLevel.LEVEL_5)) {
                return lastMatchesSortedByMatchingLevel.get(MappingMatchLevel.LEVEL_5);
            }
            else if (lastMatchesSortedByMatchingLevel.containsKey(MappingMatchLevel.LEVEL_6)) {
                return lastMatchesSortedByMatchingLevel.get(MappingMatchLevel.LEVEL_6);
            }
            else if (lastMatchesSortedByMatchingLevel.containsKey(MappingMatchLevel.LEVEL_7)) {
                return lastMatchesSortedByMatchingLevel.get(MappingMatchLevel.LEVEL_7);
            }
            else if (lastMatchesSortedByMatchingLevel.containsKey(MappingMatchLevel.LEVEL_8)) {
                return lastMatchesSortedByMatchingLevel.get(MappingMatchLevel.LEVEL_8);
            }
            else if (lastMatchesSortedByMatchingLevel.containsKey(MappingMatchLevel.LEVEL_9)) {
                return lastMatchesSortedByMatchingLevel.get(MappingMatchLevel.LEVEL_9);
            }
        }
        return null;
    }

    /**
     * A new DefaultFontsMap is built on every lookup; nothing is cached here.
     */
    private static DefaultFontsMap getFontsMap() {
        return new DefaultFontsMap();
    }

    public static FontMappingFile getFileKind() {
        return fileKind.get();
    }

    /**
     * The flag must have been set on this thread first, because an unset value is null and
     * unboxing it to boolean throws NullPointerException.
     */
    public static boolean isFontNameCheckedByMapping() {
        return fontNameCheckedByMapping.get();
    }

    /**
     * Null on a thread that has not called setFontName.
     */
    public static String getFontName() {
        return fontName.get();
    }

    public static void setFileKind(final FontMappingFile fileKind) {
        FontUtils.fileKind.set(fileKind);
    }

    public static void setFontNameCheckedByMapping(final boolean customFontMapping) {
        fontNameCheckedByMapping.set(customFontMapping);
    }

    public static void setFontName(final String fontName) {
        FontUtils.fontName.set(fontName);
    }
}
