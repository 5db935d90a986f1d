/*
 * Holds a filters version string per thread and answers how it compares with fixed thresholds; a
 * thread sets it with setFiltersVersion, and DocumentWriter.write resets it to null before
 * iterating, after which every isVersion check returns false.
 */
package org.brarimex.filters3.framemaker2;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * This utility class is used to simplify the way we can use Filters Version
 * customizations into the right context.
 */
public class FiltersVersionUtils {

    /**
     * This is the current enabled filters version
     */
    public static final String CURRENT_FILTERS_VERSION = "7"; //$NON-NLS-1$

    /**
     * In the isVersionUnder checks "beta" counts as older than every numbered threshold, but
     * isVersionFiveFileAligning and isLegacyFiltersVersion treat it as neither five nor legacy.
     */
    public static final String FILTERS_VERSION_BETA = "beta"; //$NON-NLS-1$

    /**
     * Versions below this one are legacy filters versions
     */
    public static final int FILTERS_VERSION_FOUR = 4;

    private static final int FILTERS_VERSION_FIVE = 5;

    private static final int FILTERS_VERSION_SIX = 6;

    private static final int FILTERS_VERSION_SEVEN = 7;

    /**
     * ThreadLocal, so a version set on one thread is not seen by another; each thread starts with
     * null.
     */
    private static final ThreadLocal<String> FILTERS_VERSION = new ThreadLocal<String>();

    public static String getFiltersVersion() {
	return FILTERS_VERSION.get();
    }

    /**
     * Whether or not the specified version is less than {@link #FILTERS_VERSION_FOUR},
     * or null or blank.
     */
    public static boolean isLegacyFiltersVersion(String version) {
	// Blank input counts as legacy; otherwise only an all-digit value below four does, so "3" is
	// legacy while "4" and "beta" are not.
	if (StringUtils.isBlank(version) || NumberUtils.isDigits(version) && Integer.parseInt(version) < FILTERS_VERSION_FOUR) {
	    return true;
	}
	return false;
    }

    public static boolean isVersionBetaFileAligning() {
	String filtersVersion = getFiltersVersion();

	return (filtersVersion != null && filtersVersion.equals(FILTERS_VERSION_BETA)) ? true : false;
    }

    public static boolean isVersionFiveFileAligning() {
	String filtersVersion = getFiltersVersion();

	// isNumeric guards the parse here, so a non-numeric value such as "beta" simply yields false.
	return (filtersVersion != null && StringUtils.isNumeric(filtersVersion)
		&& Integer.parseInt(filtersVersion) == FILTERS_VERSION_FIVE) ? true : false;
    }

    public static boolean isVersionUnderFiveFileAligning() {
	String filtersVersion = getFiltersVersion();

	// The beta check comes first in the or, so "beta" returns true without reaching
	// Integer.parseInt.
	return (filtersVersion != null && (isVersionBetaFileAligning()
		|| Integer.parseInt(filtersVersion) < FILTERS_VERSION_FIVE)) ? true : false;
    }

    public static boolean isVersionUnderFourFileAligning() {
	String filtersVersion = getFiltersVersion();

	return (filtersVersion != null && (isVersionBetaFileAligning()
		|| Integer.parseInt(filtersVersion) < FILTERS_VERSION_FOUR)) ? true : false;
    }

    public static boolean isVersionUnderSevenFileAligning() {
	String filtersVersion = getFiltersVersion();

	return (filtersVersion != null && (isVersionBetaFileAligning()
		|| Integer.parseInt(filtersVersion) < FILTERS_VERSION_SEVEN)) ? true : false;
    }

    public static boolean isVersionUnderSixFileAligning() {
	String filtersVersion = getFiltersVersion();

	return (filtersVersion != null && (isVersionBetaFileAligning()
		|| Integer.parseInt(filtersVersion) < FILTERS_VERSION_SIX)) ? true : false;
    }

    public static void setFiltersVersion(String filtersVersion) {
	FILTERS_VERSION.set(filtersVersion);
    }
}
