/*
 * Keeps an in-memory registry of content detectors indexed four ways: by lower-cased file
 * extension, by pretty name, by datatype, and a merged pretty-name/extension map copied from each
 * detector. Registering or unregistering walks the detector's own extension, pretty-name and
 * datatype lists and updates each index in turn. A file lookup first asks the detectors keyed by
 * the file's extension through supports, and only if that yields nothing asks the detectors under
 * every other key. Scores pick the winner, and a score of Integer.MAX_VALUE ends a search at once.
 * Register, unregister and the datatype and pretty-name lookups are synchronized on this instance,
 * while the file lookups and list getters are not.
 */
package org.brarimex.filters3.filtermanager.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.filtermanager.FilterManagerService;
import org.brarimex.filters3.filtermanager.ValidationCallback;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;

public class FilterManagerImpl<T extends ContentDetector<T>> implements FilterManagerService<T> {

    /**
     * Sorts by descending score.
     */
    private final Comparator<ContentDetectorInfo<T>> s_comparatorByScore = new Comparator<ContentDetectorInfo<T>>() {
        @Override
        public int compare(ContentDetectorInfo<T> o1, ContentDetectorInfo<T> o2) {
            // Swapping the arguments gives descending order: for scores 5 and 9, compare returns a
            // positive value, so the 9 sorts first.
            return Integer.compare(o2.getScore(), o1.getScore());
        }
    };

    /**
     * Regular extensions map
     */
    private Map<String, List<T>> _contentDetectors = new LinkedHashMap<>();

    /**
     * Pretty names extensions map
     */
    private Map<String, List<T>> _prettyExtensionsNames = new LinkedHashMap<>();

    /**
     * Datatype content detector map for easier access to certain content
     * detectors
     */
    private Map<String, T> _datatypeContentDetectors = new LinkedHashMap<>();

    /**
     * Map of pairs pretty names - extensions
     */
    private Map<String, String> _prettyNameExtensionPairs = new HashMap<>();

    @Override
    public ContentDetectorInfo<T> getContentDetector(File sourceFile, List<File> subRules) {
        // A null callback means every candidate detector is asked through supports with no
        // validation step.
        return getContentDetector(sourceFile, subRules, null);
    }

    @Override
    public ContentDetectorInfo<T> getContentDetector(File sourceFile, List<File> subRules, ValidationCallback<T> callback) {
        ContentDetectorInfo<T> result = null;
        // FilenameUtils gives an empty string when the name has no extension, e.g. "README" gives
        // "", so the keyed pass is skipped. "Doc.TXT" gives "txt", which matches the lower-cased
        // keys written by addFilter.
        String extension = FilenameUtils.getExtension(sourceFile.getName()).toLowerCase();
        if (StringUtils.isNotEmpty(extension)) {
            List<T> detectors = findContentDetectorsByExtension(extension);

            result = getBestContentDetector(sourceFile, subRules, detectors, callback);
        }

        // Reached when the file has no extension, no detector is keyed by it, or none of those
        // passed the callback and supports. The fallback skips this extension's key because those
        // detectors were already asked.
        if (result == null) {
            result = findContentDetector(sourceFile, subRules, extension, callback);
        }

        return result;
    }

    @Override
    public synchronized T getContentDetectorByDatatype(String datatype) {
        // Gives null for an unknown datatype. Because registration uses put, the detector
        // registered last for a datatype is the one returned.
        return getDatatypeContentDetectors().get(datatype);
    }

    @Override
    public synchronized T getContentDetectorByPrettyName(String prettyName) {
        T result = null;
        Map<String, List<T>> contentDetectors = getPrettyExtensionsNames();
        List<T> filters = contentDetectors.get(prettyName);
        if (filters != null) {
            // Only the first detector registered under the name is returned, in registration
            // order. The list cannot be empty here, because removeFilterFromMap drops a key once
            // its list empties.
            result = filters.get(0);
        }
        return result;
    }

    @Override
    public List<ContentDetectorInfo<T>> getContentDetectors(File sourceFile, List<File> subRules, ValidationCallback<T> callback) {
        ArrayList<ContentDetectorInfo<T>> result = new ArrayList<ContentDetectorInfo<T>>();
        String extension = FilenameUtils.getExtension(sourceFile.getName()).toLowerCase();
        if (StringUtils.isNotEmpty(extension)) {
            List<T> detectors = findContentDetectorsByExtension(extension);

            result.addAll(getAllContentDetectorInfos(sourceFile, subRules, detectors, callback));
        }

        // As in getContentDetector, the other keys are scanned only when the keyed pass produced
        // no result at all.
        if (result.isEmpty()) {
            result.addAll(findAllContentDetectorInfos(sourceFile, subRules, extension, callback));
        }

        // The sort is stable, so results with equal scores keep the order in which detectors were
        // asked.
        Collections.sort(result, s_comparatorByScore);

        return result;
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleContentDetectorsConfigurations() {
        // This base implementation does not return anything provided by a content detector
        return new HashMap<>();
    }

    @Override
    public Map<String, String> getPrettyNameExtensionPairs() {
        // Returns the internal map itself, so changes made by a caller alter the registry.
        return _prettyNameExtensionPairs;
    }

    @Override
    public List<T> getRegisteredContentDetectors() {
        // A detector listed under several extensions appears once, at its first-seen position.
        // Only the extension index is read, so a detector registered solely through pretty names
        // or a datatype is not listed.
        Set<T> detectors = new LinkedHashSet<>();
        Map<String, List<T>> contentDetectors = getContentDetectors();
        for (List<T> detectorsList : contentDetectors.values()) {
            for (T detector : detectorsList) {
                detectors.add(detector);
            }
        }
        return new ArrayList<>(detectors);
    }

    @Override
    public List<String> getSupportedExtensions() {
        // Keys are lower-cased and come in first-registration order, because the backing map is a
        // LinkedHashMap. The returned list is a copy.
        return new ArrayList<>(getContentDetectors().keySet());
    }

    @Override
    public List<String> getSupportedExtensionsPrettyNames() {
        return new ArrayList<>(getPrettyExtensionsNames().keySet());
    }

    @Override
    public synchronized void registerContentDetector(T contentDetector) {
        List<String> extensions = contentDetector.getSupportedExtensions();
        // A detector returning null here is simply not indexed by extension; the same holds for
        // the pretty-name and previous-datatype lists below.
        if (extensions != null) {
            for (String extension : extensions) {
                addFilter(extension, contentDetector, false);
            }
        }
        List<String> prettyNames = contentDetector.getPrettyNames();
        if (prettyNames != null) {
            for (String prettyName : prettyNames) {
                addFilter(prettyName, contentDetector, true);
            }
        }

        Map<String, T> datatypeContentDetectors = getDatatypeContentDetectors();
        // Each datatype key holds a single detector, so a later detector with the same current or
        // previous datatype replaces the earlier one.
        datatypeContentDetectors.put(contentDetector.getDatatype(), contentDetector);
        List<String> previousDatatypes = contentDetector.getPreviousDatatypes();
        if (previousDatatypes != null) {
            for (String datatype : previousDatatypes) {
                datatypeContentDetectors.put(datatype, contentDetector);
            }
        }

        // Pairs are merged with putAll, so a key already supplied by another detector is
        // overwritten.
        addFiltersPrettyNameExtensionPairsToMap(contentDetector);
    }

    @Override
    public synchronized void unregisterAllContentDetectorOccurences(T contentDetector) {
        removeAllFilterOccurences(contentDetector);
    }

    @Override
    public synchronized void unregisterContentDetector(T filter) {
        List<String> extensions = filter.getSupportedExtensions();
        if (extensions != null) {
            for (String extension : extensions) {
                // The extension is lower-cased here, as in addFilter, to hit the same key. Pretty
                // names below are used as given, again matching registration.
                removeFilterFromMap(extension.toLowerCase(), filter, getContentDetectors());
            }
        }
        List<String> prettyNames = filter.getPrettyNames();
        if (prettyNames != null) {
            for (String prettyName : prettyNames) {
                removeFilterFromMap(prettyName, filter, getPrettyExtensionsNames());
            }
        }

        // Datatype keys are removed by name, whichever detector they currently map to.
        removeFilterFromDatatypeMap(filter);
        removeFiltersPrettyNameExtensionPairsFromMap(filter);
    }

    /**
     * Only extensions are lower-cased, so pretty-name lookups remain case-sensitive.
     */
    private void addFilter(String extension, T filter, boolean prettyName) {
        if (!prettyName) {
            addFilterToMap(extension.toLowerCase(), filter, getContentDetectors());
        } else {
            addFilterToMap(extension, filter, getPrettyExtensionsNames());
        }
    }

    private void addFiltersPrettyNameExtensionPairsToMap(ContentDetector<T> filter) {
        Map<String, String> filtersPrettyNameExtensionPairs = filter.getPrettyNameExtensionPairs();
        if (filtersPrettyNameExtensionPairs != null) {
            getPrettyNameExtensionPairs().putAll(filtersPrettyNameExtensionPairs);
        }
    }

    /**
     * There is no duplicate check, so registering the same detector twice lists it twice under the
     * key.
     */
    private void addFilterToMap(String extension, T filter, Map<String, List<T>> map) {
        List<T> contentDetectors = map.get(extension);
        if (contentDetectors == null) {
            contentDetectors = new ArrayList<>();
            map.put(extension, contentDetectors);
        }
        contentDetectors.add(filter);
    }

    private Collection<? extends ContentDetectorInfo<T>> findAllContentDetectorInfos(File sourceFile, List<File> subRules, String extension, ValidationCallback<T> callback) {
        List<ContentDetectorInfo<T>> contentDetectorInfos = new ArrayList<>();

        Map<String, List<T>> contentDetectors = getContentDetectors();
        for (Map.Entry<String, List<T>> entry : contentDetectors.entrySet()) {
            // Skips the file's own extension, whose detectors the keyed pass already asked. A
            // detector listed under several other keys is asked once per key and can contribute
            // several results.
            if ((entry.getKey().equals(extension))) {
                continue;
            }
            List<T> detectors = entry.getValue();
            contentDetectorInfos.addAll(getAllContentDetectorInfos(sourceFile, subRules, detectors, callback));
        }

        return contentDetectorInfos;
    }

    private ContentDetectorInfo<T> findContentDetector(File sourceFile, List<File> subRules, String extension, ValidationCallback<T> callback) {
        Map<String, List<T>> contentDetectors = getContentDetectors();

        ContentDetectorInfo<T> result = null;
        // Starting at -1 lets a first result that scores 0 win. A result scoring -1 or lower never
        // beats it, so the method returns null when every result is negative.
        int bestScore = -1;

        for (Map.Entry<String, List<T>> entry : contentDetectors.entrySet()) {
            if (entry.getKey().equals(extension)) {
                continue;
            }
            List<T> detectors = entry.getValue();
            ContentDetectorInfo<T> contentDetectorInfo = getBestContentDetector(sourceFile, subRules, detectors, callback);
            if (contentDetectorInfo == null) {
                continue;
            }
            int infoScore = contentDetectorInfo.getScore();
            // Only Integer.MAX_VALUE itself passes this test. The scan stops at the first such
            // result, and the remaining keys are not asked.
            if (infoScore >= Integer.MAX_VALUE) {
                result = contentDetectorInfo;
                break;
            } else if (infoScore > bestScore) {
                bestScore = infoScore;
                result = contentDetectorInfo;
            }
        }

        return result;
    }

    private List<T> findContentDetectorsByExtension(String extension) {
        Map<String, List<T>> contentDetectors = getContentDetectors();
        return contentDetectors.get(extension);
    }

    private Collection<? extends ContentDetectorInfo<T>> getAllContentDetectorInfos(File sourceFile, List<File> subRules, List<T> detectors, ValidationCallback<T> callback) {
        List<ContentDetectorInfo<T>> result = new ArrayList<>();
        // Null comes from findContentDetectorsByExtension when no detector is keyed by the
        // extension.
        if (detectors == null) {
            return result;
        }
        for (ContentDetector<T> detector : detectors) {
            // The callback runs before supports, so a rejected detector is never asked about the
            // file.
            if ((callback != null) && !callback.validate(detector)) {
                continue;
            }

            ContentDetectorInfo<T> info = detector.supports(sourceFile, subRules);
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    private ContentDetectorInfo<T> getBestContentDetector(File sourceFile, List<File> subRules, List<T> detectors, ValidationCallback<T> callback) {

        if (detectors == null) {
            return null;
        }

        ContentDetectorInfo<T> bestInfo = null;
        // With strict greater-than comparison, a tie keeps the earlier detector. For scores 3, 7,
        // 7, the first 7 is chosen.
        int bestScore = -1;

        for (ContentDetector<T> detector : detectors) {
            if ((callback != null) && !callback.validate(detector)) {
                continue;
            }

            ContentDetectorInfo<T> info = detector.supports(sourceFile, subRules);
            if (info == null) {
                continue;
            }

            int infoScore = info.getScore();
            if (infoScore >= Integer.MAX_VALUE) {
                bestInfo = info;
                break;
            } else if (infoScore > bestScore) {
                bestScore = infoScore;
                bestInfo = info;
            }
        }

        return bestInfo;
    }

    private Map<String, List<T>> getContentDetectors() {
        return _contentDetectors;
    }

    private Map<String, T> getDatatypeContentDetectors() {
        return _datatypeContentDetectors;
    }

    private Map<String, List<T>> getPrettyExtensionsNames() {
        return _prettyExtensionsNames;
    }

    private void removeAllFilterOccurences(ContentDetector<T> filter) {
        // REMOVE FROM ALL MAPS
        removeAllFilterOccurencesInMap(filter, getContentDetectors());
        removeAllFilterOccurencesInMap(filter, getPrettyExtensionsNames());

        // REMOVE FROM THE DATATYPE CONTENT DETECTORS MAP
        removeFilterFromDatatypeMap(filter);
        removeFiltersPrettyNameExtensionPairsFromMap(filter);
    }

    private void removeAllFilterOccurencesInMap(ContentDetector<T> filter, Map<String, List<T>> map) {
        // The keys are copied first, because removeFilterFromMap can remove keys during the loop.
        // Iterating the live key set would then throw ConcurrentModificationException.
        Set<String> extensionsSet = new HashSet<String>(map.keySet());
        for (String extension : extensionsSet) {
            removeFilterFromMap(extension, filter, map);
        }
    }

    private void removeFilterFromDatatypeMap(ContentDetector<T> filter) {
        Map<String, T> datatypeContentDetectors = getDatatypeContentDetectors();
        datatypeContentDetectors.remove(filter.getDatatype());

        List<String> previousDatatypes = filter.getPreviousDatatypes();
        if (previousDatatypes != null) {
            for (String datatype : previousDatatypes) {
                datatypeContentDetectors.remove(datatype);
            }
        }
    }

    private void removeFilterFromMap(String extension, ContentDetector<T> filter, Map<String, List<T>> map) {
        List<T> contentDetectors = map.get(extension);
        if (contentDetectors != null) {
            // List.remove drops only the first equal element, so a detector registered twice under
            // one key keeps one entry after this call.
            contentDetectors.remove(filter);
            // Dropping an emptied list keeps getSupportedExtensions from reporting keys with no
            // detectors, and keeps filters.get(0) valid in the pretty-name lookup.
            if (contentDetectors.isEmpty()) {
                map.remove(extension);
            }
        }
    }

    private void removeFiltersPrettyNameExtensionPairsFromMap(ContentDetector<T> filter) {
        Map<String, String> filtersPrettyNameExtensionPairs = filter.getPrettyNameExtensionPairs();
        if (filtersPrettyNameExtensionPairs != null && !filtersPrettyNameExtensionPairs.isEmpty()) {
            // Removal goes by key only, so a pair with the same key that another detector
            // contributed is removed as well.
            getPrettyNameExtensionPairs().keySet().removeAll(filtersPrettyNameExtensionPairs.keySet());
        }
    }
}
