/*
 * Converts index-marker text into a list of entries, each holding a list of levels, and converts
 * such a list back into text. Parsing splits the text into entries on semicolons, then splits each
 * entry into levels on colons. Writing joins levels with ':' and entries with ';'. The constructor
 * fixes the entry-splitting regex once per instance from a version check. The default regex skips
 * semicolons preceded by a backslash; the other splits on every semicolon.
 */
package org.brarimex.filters3.framemaker2;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.elements.MarkerEntry;
import org.brarimex.filters3.framemaker2.elements.MarkerEntryLevel;

public class IndexMarkerTextConverter {

    /**
     * A negative lookbehind keeps escaped semicolons, so "a\;b;c" splits into "a\;b" and "c", and
     * the backslash stays in the entry text.
     */
    private static final String MARKER_ENTRY_SEPARATOR_REGEX = "(?<!\\\\);";

    private static final String VERSION_UNDER_FOUR_MARKER_ENTRY_SEPARATOR_REGEX = ";";

    private static final String MARKER_ENTRY_SEPARATOR = ";";

    private static final String MARKER_ENTRY_LEVEL_SEPARATOR = ":";

    private String _markerEntrySeparatorRegex;

    public IndexMarkerTextConverter() {
        _markerEntrySeparatorRegex = initMarkerEntrySeparatorRegex();
    }

    public List<MarkerEntry> createMarkerEntriesFromText(String markerText) {
        List<MarkerEntry> markerEntriesList = new ArrayList<>();
        // Null, empty or whitespace-only text gives an empty list rather than a list holding one
        // empty entry.
        if (StringUtils.isNotBlank(markerText)) {
            // String.split drops trailing empty strings, so "a;b;" gives two entries, while ";a"
            // gives an empty first entry.
            String[] markerEntriesText = markerText.split(getMarkerEntrySeparatorRegex());
            for (String markerEntryText : markerEntriesText) {

                MarkerEntry markerEntry = new MarkerEntry();
                // Level splitting ignores backslashes, so "x\:y" still splits into "x\" and "y".
                String[] markerLevels = markerEntryText.split(MARKER_ENTRY_LEVEL_SEPARATOR);
                for (String markerLevel : markerLevels) {
                    markerEntry.addLevel(new MarkerEntryLevel(markerLevel));
                }

                markerEntriesList.add(markerEntry);
            }
        }
        return markerEntriesList;
    }

    /**
     * Inverse of parsing: entries [[a, b], [c]] become "a:b;c". An empty list gives an empty
     * string, and level values are written as they are.
     */
    public String createMarkerTextFromEntries(List<MarkerEntry> markerEntries) {
        StringBuilder stringBuilder = new StringBuilder();

        if (!markerEntries.isEmpty()) {
            stringBuilder.append(createMarkerEntryFromLevels(markerEntries.get(0).getLevels()));

            for (int i = 1; i < markerEntries.size(); i++) {
                stringBuilder.append(MARKER_ENTRY_SEPARATOR);
                stringBuilder.append(createMarkerEntryFromLevels(markerEntries.get(i).getLevels()));
            }
        }

        return stringBuilder.toString();
    }

    private String createMarkerEntryFromLevels(List<MarkerEntryLevel> levels) {
        StringBuilder stringBuilder = new StringBuilder();

        if (!levels.isEmpty()) {
            stringBuilder.append(levels.get(0).getValue());
            for (int i = 1; i < levels.size(); i++) {
                stringBuilder.append(MARKER_ENTRY_LEVEL_SEPARATOR);
                stringBuilder.append(levels.get(i).getValue());
            }
        }

        return stringBuilder.toString();
    }

    private String getMarkerEntrySeparatorRegex() {
        return _markerEntrySeparatorRegex;
    }

    private String initMarkerEntrySeparatorRegex() {
        return FiltersVersionUtils.isVersionUnderFourFileAligning() ?
                VERSION_UNDER_FOUR_MARKER_ENTRY_SEPARATOR_REGEX :
                MARKER_ENTRY_SEPARATOR_REGEX;
    }
}
