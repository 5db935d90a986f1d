/*
 * Stores the filters version for the current thread as a string and answers whether it equals a
 * given version or is below one. setFiltersVersion puts the value in a ThreadLocal, and each check
 * reads it back through getFiltersVersion and parses it with Integer.parseInt. Every check returns
 * false while no version is set on the thread. Any value that is neither "x" nor a decimal integer
 * makes parseInt throw NumberFormatException in any check that reaches it.
 */
package org.brarimex.filters3.msoffice.common;

public class FiltersVersion {

	/**
	 * Version numbers open to callers; the ones from thirteen up are private, so only this class's
	 * checks can use them.
	 */
	public static final int FILTERS_VERSION_THREE   	= 3;
	public static final int FILTERS_VERSION_FOUR   		= 4;
	public static final int FILTERS_VERSION_FIVE   		= 5;
	public static final int FILTERS_VERSION_SIX   		= 6;
	public static final int FILTERS_VERSION_SEVEN   	= 7;
	public static final int FILTERS_VERSION_EIGHT   	= 8;
	public static final int FILTERS_VERSION_NINE   		= 9;
	public static final int FILTERS_VERSION_TEN   		= 10;
	public static final int FILTERS_VERSION_ELEVEN		= 11;
	public static final int FILTERS_VERSION_TWELVE		= 12;
	private static final int FILTERS_VERSION_THIRTEEN	= 13;
	private static final int FILTERS_VERSION_FOURTEEN	= 14;
	private static final int FILTERS_VERSION_FIFTEEN	= 15;
	private static final int FILTERS_VERSION_SIXTEEN	= 16;
	private static final int FILTERS_VERSION_SEVENTEEN	= 17;
	private static final int FILTERS_VERSION_EIGHTEEN	= 18;
    private static final int FILTERS_VERSION_NINETEEN   = 19;
    private static final int FILTERS_VERSION_TWENTY     = 20;
	private static final int FILTERS_VERSION_TWENTY_ONE   = 21;
	private static final int FILTERS_VERSION_TWENTY_TWO   = 22;
	private static final int FILTERS_VERSION_TWENTY_THREE   = 23;
	private static final int FILTERS_VERSION_TWENTY_FOUR   = 24;
	private static final int FILTERS_VERSION_TWENTY_FIVE   = 25;
	/**
	 * The newest version number, 25.
	 */
	public static final int CURRENT_FILTERS_VERSION     =
			FILTERS_VERSION_TWENTY_FIVE;
	
	/**
	 * Non-numeric version value. Every check tests for it: the under-version checks count it as
	 * older than those versions, and the exact-version checks match no version.
	 */
	public static final String FILTERS_VERSION_X   	= "x";	
	 
	/**
	 * Holds the version string for each thread; it is null until setFiltersVersion runs on that
	 * thread, and a value set on one thread is not seen by another.
	 */
	private static final ThreadLocal<String> _filtersVersion = new ThreadLocal<String>();		
		
	public static String getFiltersVersion() {
		return _filtersVersion.get();
	}

	/**
	 * True only when the value parses to exactly 8: "8" gives true, and "7" or "9" give false.
	 */
	public static boolean isVersionEightFileAligning() {
	    String filtersVersion = getFiltersVersion();
        // "x" is tested before parsing, so it is no exact version and does not reach parseInt.
        return (filtersVersion != null && !filtersVersion.equals(FILTERS_VERSION_X) && Integer.parseInt(filtersVersion) == FILTERS_VERSION_EIGHT);
    }

    /**
     * The same exact test as the version-eight check, for 9.
     */
    public static boolean isVersionNineFileAligning() {
	    String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && !filtersVersion.equals(FILTERS_VERSION_X) && Integer.parseInt(filtersVersion) == FILTERS_VERSION_NINE);
    }

    /**
     * The same exact test, for 7.
     */
    public static boolean isVersionSevenFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && !filtersVersion.equals(FILTERS_VERSION_X) && Integer.parseInt(filtersVersion) == FILTERS_VERSION_SEVEN);
    }

    /**
     * The same exact test, for 6.
     */
    public static boolean isVersionSixFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && !filtersVersion.equals(FILTERS_VERSION_X) && Integer.parseInt(filtersVersion) == FILTERS_VERSION_SIX);
    }

    /**
     * The same exact test, for 10.
     */
    public static boolean isVersionTenFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && !filtersVersion.equals(FILTERS_VERSION_X) && Integer.parseInt(filtersVersion) == FILTERS_VERSION_TEN);
    }

    /**
     * True for "x" and for any value below 18, so "17" gives true and "18" gives false. The ||
     * stops parseInt from running when the value is "x".
     */
    public static boolean isVersionUnderEightennFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && (filtersVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filtersVersion) < FILTERS_VERSION_EIGHTEEN));
    }

    /**
     * Below 8: "7" gives true and "8" gives false.
     */
    public static boolean isVersionUnderEightFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null
                && (filtersVersion.equals(FILTERS_VERSION_X) || Integer
                        .parseInt(filtersVersion) < FILTERS_VERSION_EIGHT));
    }

    /**
     * Below 11: "10" gives true and "11" gives false.
     */
    public static boolean isVersionUnderElevenFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && (filtersVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filtersVersion) < FILTERS_VERSION_ELEVEN));
    }

    /**
     * Below 15: "14" gives true and "15" gives false.
     */
    public static boolean isVersionUnderFifteenFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && (filtersVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filtersVersion) < FILTERS_VERSION_FIFTEEN));
    }

    /**
     * Below 14: "13" gives true and "14" gives false.
     */
    public static boolean isVersionUnderFourteenFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && (filtersVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filtersVersion) < FILTERS_VERSION_FOURTEEN));
    }

    /**
     * Below 19: "18" gives true and "19" gives false.
     */
    public static boolean isVersionUnderNineteenFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && (filtersVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filtersVersion) < FILTERS_VERSION_NINETEEN));
    }

    /**
     * Below 7: "6" gives true and "7" gives false.
     */
    public static boolean isVersionUnderSevenFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null
                && (filtersVersion.equals(FILTERS_VERSION_X) || Integer
                        .parseInt(filtersVersion) < FILTERS_VERSION_SEVEN));
    }

    public static boolean isVersionUnderSeventeenFileAligning() {
        String filtersVersion = getFiltersVersion();
        // Tests "x" first with the constant on the left, so a null version just fails the test.
        // The outcome matches the other under-version checks, including false for null.
        if (FILTERS_VERSION_X.equals(filtersVersion)) return true;
        return (filtersVersion != null && Integer.parseInt(filtersVersion) < FILTERS_VERSION_SEVENTEEN);	
    }

    /**
     * Below 6: "5" gives true and "6" gives false.
     */
    public static boolean isVersionUnderSixFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null
                && (filtersVersion.equals(FILTERS_VERSION_X) || Integer
                        .parseInt(filtersVersion) < FILTERS_VERSION_SIX));
    }

    /**
     * Below 16: "15" gives true and "16" gives false.
     */
    public static boolean isVersionUnderSixteenFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && (filtersVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filtersVersion) < FILTERS_VERSION_SIXTEEN));
    }

    /**
     * Below 10: "9" gives true and "10" gives false.
     */
    public static boolean isVersionUnderTenFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && (filtersVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filtersVersion) < FILTERS_VERSION_TEN));
    }

    /**
     * Below 13: "12" gives true and "13" gives false.
     */
    public static boolean isVersionUnderThirteenFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && (filtersVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filtersVersion) < FILTERS_VERSION_THIRTEEN));
    }

    /**
     * Below 12: "11" gives true and "12" gives false.
     */
    public static boolean isVersionUnderTwelveFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && (filtersVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filtersVersion) < FILTERS_VERSION_TWELVE));
    }
	
    /**
     * Below 20: "19" gives true and "20" gives false.
     */
    public static boolean isVersionUnderTwentyFileAligning() {
        String filtersVersion = getFiltersVersion();
        return (filtersVersion != null && (filtersVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filtersVersion) < FILTERS_VERSION_TWENTY));
    }
    
    /**
     * Below 21: "20" gives true and "21" gives false.
     */
    public static boolean isVersionUnderTwentyOneFileAligning() {
        String filterVersion = getFiltersVersion();
        return ( filterVersion != null && (filterVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filterVersion) < FILTERS_VERSION_TWENTY_ONE) );
    }

    /**
     * Below 22: "21" gives true and "22" gives false.
     */
    public static boolean isVersionUnderTwentyTwoFileAligning() {
        String filterVersion = getFiltersVersion();
        return ( filterVersion != null && (filterVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filterVersion) < FILTERS_VERSION_TWENTY_TWO) );
    }

	/**
	 * Below 23: "22" gives true and "23" gives false.
	 */
	public static boolean isVersionUnderTwentyThreeFileAligning() {
		String filterVersion = getFiltersVersion();
		return (filterVersion != null && (filterVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filterVersion) < FILTERS_VERSION_TWENTY_THREE));
	}

	/**
	 * Below 24: "23" gives true and "24" gives false; the current version, 25, gives false.
	 */
	public static boolean isVersionUnderTwentyFourFileAligning() {
		String filterVersion = getFiltersVersion();
		return (filterVersion != null && (filterVersion.equals(FILTERS_VERSION_X) || Integer.parseInt(filterVersion) < FILTERS_VERSION_TWENTY_FOUR));
	}
    
    /**
     * Stores the string unchecked, so parsing happens only inside the checks, and a non-numeric
     * value other than "x" throws there rather than here. Setting null makes every check return
     * false again on this thread.
     */
    public static void setFiltersVersion(String filtersVersion) {
		_filtersVersion.set(filtersVersion);
	}	
}
