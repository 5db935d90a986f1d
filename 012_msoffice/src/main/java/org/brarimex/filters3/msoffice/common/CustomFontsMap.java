/*
 * Parses custom font mapping settings from a flat map of configuration keys to value lists into
 * source language groups and font mappings. It checks them along the way and throws a
 * RuntimeException at the first problem. initialize splits the entries by key prefix, reads group
 * names from the group keys, and builds one SourceLangGroup per name. It then builds one
 * CustomFontMapping per mapping key that starts with a group's target-font prefix. All results
 * live in ThreadLocal fields, so only the thread that called initialize sees them, and it must
 * call initialize before it uses the getters.
 */
package org.brarimex.filters3.msoffice.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.brarimex.foundation.locale.Locale;

public class CustomFontsMap {

    /**
     * Group keys have the form <kind>.customFontMapping.sourceLangGroup.<name>, where <kind> is
     * the lowercased file kind; the key's value lists the group's source locales.
     */
    private static final String SOURCE_LANG_GROUP_KEY_PART_WITH_DOT = ".customFontMapping.sourceLangGroup.";

    /**
     * Mapping keys have the form <kind>.customFontMapping.<group>.targetFont.<Font_Name>; the
     * key's value lists that font's target locales.
     */
    private static final String CUSTOM_MAPPING_KEY_PART_WITH_DOT = ".customFontMapping.";

    private static final String TARGET_FONT_KEY_PART_WITH_DOTS = ".targetFont.";

    /**
     * A bare "*" passes the locale check untouched; a locale ending in "*" is checked without its
     * asterisk.
     */
    private static final String ASTERISK = "*";

    /**
     * A named list of source locales built from one group key and its value list.
     */
    static class SourceLangGroup {

        private String name;

        private LinkedList<String> sourceLocales;

        public SourceLangGroup(String name, LinkedList<String> sourceLocales) {
            this.name = name;
            this.sourceLocales = sourceLocales;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public LinkedList<String> getSourceLocales() {
            return this.sourceLocales;
        }

        public void setSourceLocales(LinkedList<String> sourceLocales) {
            this.sourceLocales = sourceLocales;
        }
    }

    /**
     * Links one source language group to a target font name and to the locales that font serves.
     */
    static class CustomFontMapping {

        private SourceLangGroup sourceLangGroup;

        private String fontName;

        private LinkedList<String> targetLocales;

        public CustomFontMapping(SourceLangGroup sourceLangGroup,
                String fontName, LinkedList<String> targetLocales) {
            this.sourceLangGroup = sourceLangGroup;
            this.fontName = fontName;
            this.targetLocales = targetLocales;
        }

        public SourceLangGroup getSourceLangGroup() {
            return this.sourceLangGroup;
        }

        public void setSourceLangGroup(SourceLangGroup sourceLangGroup) {
            this.sourceLangGroup = sourceLangGroup;
        }

        public String getFontName() {
            return this.fontName;
        }

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        public LinkedList<String> getTargetLocales() {
            return this.targetLocales;
        }

        public void setTargetLocales(LinkedList<String> targetLocales) {
            this.targetLocales = targetLocales;
        }
    }

    /**
     * The group-key entries and all other entries, split by divideConfigEntriesByType; each thread
     * holds its own maps.
     */
    private static ThreadLocal<Map<String, LinkedList<Object>>> SOURCE_LANG_GROUP_ENTRIES = new ThreadLocal<Map<String, LinkedList<Object>>>();

    private static ThreadLocal<Map<String, LinkedList<Object>>> MAPPING_ENTRIES = new ThreadLocal<Map<String, LinkedList<Object>>>();

    /**
     * Group names in the order their keys were met.
     */
    private static ThreadLocal<Set<String>> sourceLangGroupsNames = new ThreadLocal<Set<String>>();

    private static ThreadLocal<LinkedList<SourceLangGroup>> sourceLangGroups = new ThreadLocal<LinkedList<SourceLangGroup>>();

    private static ThreadLocal<LinkedList<CustomFontMapping>> customFontMappings = new ThreadLocal<LinkedList<CustomFontMapping>>();

    /**
     * The order of steps matters because each step reads the ThreadLocal filled by the step before
     * it. Group names must be set before the groups are fetched, and the groups before the
     * mappings, because getLangGroup searches the stored groups. If a check throws, the
     * ThreadLocals from later steps keep whatever they held before.
     */
    public static void initialize(
            Map<String, LinkedList<Object>> customFontMappingConfigEntries) {
        String cfmFileKind = FontUtils.getFileKind().toString().toLowerCase();
        divideConfigEntriesByType(customFontMappingConfigEntries, cfmFileKind);
        sourceLangGroupsNames.set(parseSourceLangGroupsNames(cfmFileKind));
        sourceLangGroups.set(fetchSourceLangGroups(cfmFileKind));
        customFontMappings.set(fetchCustomFontMappings(cfmFileKind));
    }

    /**
     * Each key that starts with this file kind's group prefix goes to the group map. Every other
     * key, including keys for other file kinds, goes to the mapping map and must later match some
     * group's target-font prefix, or checkSlgAndMappingMatching throws. LinkedHashMap keeps the
     * input's iteration order.
     */
    private static void divideConfigEntriesByType(
            Map<String, LinkedList<Object>> customFontMappingConfigEntries,
            String cfmFileKind) {
        Set<String> keys = customFontMappingConfigEntries.keySet();
        Map<String, LinkedList<Object>> slgEntries = new LinkedHashMap<String, LinkedList<Object>>();
        Map<String, LinkedList<Object>> mEntries = new LinkedHashMap<String, LinkedList<Object>>();

        for (String key : keys) {
            if (key.startsWith(cfmFileKind + SOURCE_LANG_GROUP_KEY_PART_WITH_DOT)) {
                slgEntries.put(key,
                        customFontMappingConfigEntries.get(key));
            } else {
                mEntries.put(key,
                        customFontMappingConfigEntries.get(key));
            }
        }

        setSourceLangGroupEntries(slgEntries);
        setMappingEntries(mEntries);
    }

    /**
     * Strips the prefix from each group key to get the name, so
     * <kind>.customFontMapping.sourceLangGroup.cjk1 gives cjk1. Any name holding a character that
     * is not a letter or digit is rejected.
     */
    private static Set<String> parseSourceLangGroupsNames(String cfmFileKind) {
        Set<String> groupNames = new LinkedHashSet<String>();
        String slgName;

        for (String key : getSourceLangGroupEntries().keySet()) {
            slgName = key.substring((cfmFileKind
                    + SOURCE_LANG_GROUP_KEY_PART_WITH_DOT).length());
            checkSourceLangGroupNameValidity(slgName, key);
            groupNames.add(slgName);
        }

        return groupNames;
    }

    /**
     * Rebuilds each name's full key to find its value list, then turns that list into the group's
     * checked source locales.
     */
    private static LinkedList<SourceLangGroup> fetchSourceLangGroups(
            String cfmFileKind) {
        LinkedList<SourceLangGroup> sourceLangGroups = new LinkedList<SourceLangGroup>();
        LinkedList<Object> slgValue;

        for (String name : sourceLangGroupsNames.get()) {
            slgValue = getSourceLangGroupEntries()
                    .get(cfmFileKind + SOURCE_LANG_GROUP_KEY_PART_WITH_DOT
                            + name);
            sourceLangGroups.add(new SourceLangGroup(name,
                    getLocalesFromConfigValues(slgValue)));
        }

        return sourceLangGroups;
    }

    /**
     * For each group, scans every mapping key and keeps those that start with the group's
     * target-font prefix; the rest of the key becomes the font name. Group names hold no dots, so
     * one key cannot match the prefixes of two groups. Each matched key is recorded so that
     * checkMappingValidity can find keys that matched no group.
     */
    private static LinkedList<CustomFontMapping> fetchCustomFontMappings(
            String cfmFileKind) {
        LinkedList<CustomFontMapping> customFontMappings = new LinkedList<CustomFontMapping>();
        LinkedList<String> usedKeys = new LinkedList<String>();
        String currentKeyBeginning;
        SourceLangGroup sourceLangGroup;
        String fontName;
        LinkedList<String> targetLocales;

        for (String groupName : sourceLangGroupsNames.get()) {
            currentKeyBeginning = cfmFileKind + CUSTOM_MAPPING_KEY_PART_WITH_DOT
                    + groupName + TARGET_FONT_KEY_PART_WITH_DOTS;

            for (String currentKey : getMappingEntries().keySet()) {
                if (currentKey.startsWith(currentKeyBeginning)) {
                    // Finds the group in the list that initialize stored just before this step.
                    sourceLangGroup = getLangGroup(groupName);
                    fontName = parseFontName(currentKey, currentKeyBeginning);
                    targetLocales = getTargetLocales(currentKey);
                    customFontMappings.add(new CustomFontMapping(
                            sourceLangGroup, fontName, targetLocales));
                    usedKeys.add(currentKey);
                }
            }
        }

        checkMappingValidity(customFontMappings, usedKeys);

        return customFontMappings;
    }

    /**
     * The message shows the full key rather than the bare name.
     */
    private static void checkSourceLangGroupNameValidity(String slgName,
            String key) {
        char[] slgNameAsCharArray = slgName.toCharArray();

        for (char c : slgNameAsCharArray) {
            if (!Character.isLetterOrDigit(c)) {
                throw new RuntimeException(String.format(
                        Messages.getString("CustomFontsMap.3"), (Object) key));
            }
        }
    }

    /**
     * Linear search by exact, case-sensitive name; returns null when no group has that name.
     */
    private static SourceLangGroup getLangGroup(String groupName) {
        for (SourceLangGroup sourceLangGroup : sourceLangGroups.get()) {
            if (groupName.equals(sourceLangGroup.getName())) {
                return sourceLangGroup;
            }
        }

        return null;
    }

    /**
     * An underscore stands for a space, so a key ending in Times_New_Roman gives the font name
     * Times New Roman.
     */
    private static String parseFontName(String key, String keyBeginning) {
        return key.substring(keyBeginning.length()).replace('_', ' ');
    }

    private static LinkedList<String> getTargetLocales(String key) {
        LinkedList<Object> mappingValue = getMappingEntries().get(key);

        return getLocalesFromConfigValues(mappingValue);
    }

    /**
     * Each value is cast to String, so a value of another type throws ClassCastException. The list
     * is then checked by checkLocalesCorrectness.
     */
    private static LinkedList<String> getLocalesFromConfigValues(
            LinkedList<Object> configValues) {
        LinkedList<String> locales = new LinkedList<String>();
        configValues.forEach(value -> {
            locales.add((String) value);
        });
        checkLocalesCorrectness(locales);

        return locales;
    }

    /**
     * A value passes if it is "*", or if Locale.makeLocale accepts it once everything from its
     * first asterisk on is cut. For example, en* is checked as en. A null result or any exception
     * from makeLocale becomes a RuntimeException that names the value as written.
     */
    private static void checkLocalesCorrectness(LinkedList<String> locales) {
        String formatedForm;
        Locale requestedLocale;

        for (String locale : locales) {
            if (locale.equals(ASTERISK)) {
                continue;
            }
            if (locale.endsWith(ASTERISK)) {
                formatedForm = locale.substring(0, locale.indexOf(ASTERISK));
            } else {
                formatedForm = locale;
            }
            try {
                requestedLocale = Locale.makeLocale(formatedForm);
                if (requestedLocale == null) {

                    throw new RuntimeException(String.format(
                            Messages.getString("CustomFontsMap.4"), locale));
                }
            } catch (Exception e) {
                // This catch also receives the exception thrown just above for a null locale and
                // throws it again with the same message.
                throw new RuntimeException(String.format(
                        Messages.getString("CustomFontsMap.4"), locale));
            }
        }
    }

    /**
     * Runs the coverage check before the duplicate check.
     */
    private static void checkMappingValidity(
            List<CustomFontMapping> customFontMappings,
            LinkedList<String> usedKeys) {
        checkSlgAndMappingMatching(customFontMappings, usedKeys);
        checkTargetLocalesValidity(customFontMappings);
    }

    private static void checkSlgAndMappingMatching(
            List<CustomFontMapping> customFontMappings,
            LinkedList<String> usedKeys) {
        Set<String> mappedSlgs = new HashSet<String>();
        customFontMappings.forEach(mapping -> {
            mappedSlgs.add(mapping.getSourceLangGroup().getName());
        });

        String article;

        // Each group needs at least one mapping, so fewer distinct mapped group names than
        // configured names means some group has none.
        if (sourceLangGroupsNames.get().size() != mappedSlgs.size()) {
            Set<String> configuredSlgs = new HashSet<String>(
                    sourceLangGroupsNames.get());
            // Removing the mapped names leaves only the unmapped groups for the message; two or
            // more of them take the verb "are".
            mappedSlgs.forEach(configuredSlgs::remove);
            article = (configuredSlgs.size() > 1) ? "are" : "is";
            throw new RuntimeException(String.format(
                    Messages.getString("CustomFontsMap.1"), configuredSlgs,
                    article));
        }

        // Every mapping entry must have matched a group prefix. Any leftover key, such as one for
        // another file kind, is listed, with the suffix "s are" or " is" to fit the count.
        if (usedKeys.size() != getMappingEntries().size()) {
            LinkedList<String> configuredMappingKeys = new LinkedList<String>(
                    getMappingEntries().keySet());
            usedKeys.forEach(configuredMappingKeys::remove);
            article = (configuredMappingKeys.size() > 1) ? "s are" : " is";
            throw new RuntimeException(String.format(
                    Messages.getString("CustomFontsMap.2"),
                    configuredMappingKeys, article));
        }
    }

    private static void checkTargetLocalesValidity(
            List<CustomFontMapping> customFontMappings) {
        Map<String, LinkedList<String>> targetLocalesGroupedBySlgName = groupTargetLocalesBySourceLangGroupName(
                customFontMappings);
        checkTargetLocalesDuplicity(targetLocalesGroupedBySlgName);
    }

    /**
     * Merges the target locales of all mappings in a group into one list. The first mapping's own
     * list is stored as it is; each later merge builds a new list, so the lists held by the
     * mappings are never appended to.
     */
    private static Map<String, LinkedList<String>> groupTargetLocalesBySourceLangGroupName(
            List<CustomFontMapping> customFontMappings) {
        Map<String, LinkedList<String>> mappingsGroupedByGroupName = new HashMap<String, LinkedList<String>>();
        String slgName;
        LinkedList<String> targetLocales;
        LinkedList<String> summaryTargetLocaleList;
        LinkedList<String> collectedTargetLocales;

        for (CustomFontMapping fontMapping : customFontMappings) {
            slgName = fontMapping.getSourceLangGroup().getName();
            targetLocales = fontMapping.getTargetLocales();

            if (mappingsGroupedByGroupName.containsKey(slgName)) {
                summaryTargetLocaleList = new LinkedList<String>();
                collectedTargetLocales = mappingsGroupedByGroupName
                        .get(slgName);
                summaryTargetLocaleList.addAll(collectedTargetLocales);
                summaryTargetLocaleList.addAll(targetLocales);
                mappingsGroupedByGroupName.put(slgName,
                        summaryTargetLocaleList);

            } else {
                mappingsGroupedByGroupName.put(slgName, targetLocales);
            }
        }

        return mappingsGroupedByGroupName;
    }

    /**
     * Compares the locales in each group pair by pair, ignoring case, and throws at the first
     * repeat, naming the locale and the group. For example, mappings [en, de] and [DE] in group g
     * merge to [en, de, DE], and i = 1 with j = 2 match. Two "*" entries in one group also count
     * as a repeat. The same locale may appear in different groups.
     */
    private static void checkTargetLocalesDuplicity(
            Map<String, LinkedList<String>> mappingsGroupedByGroupName) {
        LinkedList<String> targetLocales;
        int localesNo;

        for (String key : mappingsGroupedByGroupName.keySet()) {
            targetLocales = mappingsGroupedByGroupName.get(key);
            localesNo = targetLocales.size();
            if (localesNo > 1) {
                for (int i = 0; i < localesNo - 1; i++) {
                    for (int j = i + 1; j < localesNo; j++) {
                        if (targetLocales.get(i)
                                .equalsIgnoreCase(targetLocales.get(j))) {
                            throw new RuntimeException(String.format(
                                    Messages.getString("CustomFontsMap.0"),
                                    targetLocales.get(i), key));
                        }
                    }
                }
            }
        }
    }

    /**
     * These getters and setters read or replace only the current thread's values; before anything
     * is set on a thread, they return null.
     */
    public static Map<String, LinkedList<Object>> getSourceLangGroupEntries() {
        return SOURCE_LANG_GROUP_ENTRIES.get();
    }

    public static Map<String, LinkedList<Object>> getMappingEntries() {
        return MAPPING_ENTRIES.get();
    }

    public static LinkedList<SourceLangGroup> getSourceLangGroups() {
        return sourceLangGroups.get();
    }

    public static LinkedList<CustomFontMapping> getCustomFontMappings() {
        return customFontMappings.get();
    }

    public static Set<String> getSourceLangGroupsNames() {
        return sourceLangGroupsNames.get();
    }

    public static void setSourceLangGroupEntries(
            Map<String, LinkedList<Object>> sourceLangGroupEntries) {
        CustomFontsMap.SOURCE_LANG_GROUP_ENTRIES
                .set(sourceLangGroupEntries);
    }

    public static void setMappingEntries(
            Map<String, LinkedList<Object>> mappingEntries) {
        CustomFontsMap.MAPPING_ENTRIES.set(mappingEntries);
    }

    public static void setSourceLangGroupsNames(Set<String> sourceLangGroupsNames) {
        CustomFontsMap.sourceLangGroupsNames.set(sourceLangGroupsNames);
    }

    public static void setSourceLangGroups(
            LinkedList<SourceLangGroup> sourceLangGroups) {
        CustomFontsMap.sourceLangGroups.set(sourceLangGroups);
    }

    public static void setCustomFontMappings(
            LinkedList<CustomFontMapping> customFontMappings) {
        CustomFontsMap.customFontMappings.set(customFontMappings);
    }
}
