package org.brarimex.filters3.pdf.bcl;

//####################################################################################################################
//	CLASSES
//####################################################################################################################
public class BclMediator {

	// ================================================================================================================
	//	STATIC FIELD VALUES
	// ================================================================================================================
	/**
	 * The BCL extraction path.
	 */
	private static String _bclExtractionPath;
	/**
	 * The BCL licence key.
	 */
	private static String _bclLicenceKey;

	// ================================================================================================================
	//	GETTERS AND SETTERS
	// ================================================================================================================
	/**
	 * @return the BCL extraction path.
	 */
	public static String getBclExtractionPath() {

		// Static state shared by every caller in the class loader; returns null until
		// setBclExtractionPath has run, which in this code happens only when a
		// PdfFilterServiceImpl is activated.
		return _bclExtractionPath;
	}

	/**
	 * @return the BCL licence key.
	 */
	public static String getBclLicenceKey() {

		// No setter call is shown here, so this stays null unless some caller sets it; there is no
		// default key.
		return _bclLicenceKey;
	}

	/**
	 * @param bclExtractionPath - the BCL extraction path to be set.
	 */
	public static void setBclExtractionPath(
		String bclExtractionPath ) {

		// Each call overwrites the previous path for all users, and there is no synchronisation,
		// so set it once at activation rather than per request.
		_bclExtractionPath = bclExtractionPath;
	}

	/**
	 * @param bclLicenceKey - the BCL licence key to be set.
	 */
	public static void setBclLicenceKey(
		String bclLicenceKey ) {

		// Stored as given, with no null or empty check, and the last caller wins.
		_bclLicenceKey = bclLicenceKey;
	}

	// ================================================================================================================
	//	CONSTRUCTORS
	// ================================================================================================================
	/**
	 * Private constructor.
	 * Needed to prevent class instantiation.
	 */
	private BclMediator() {

		// Do nothing...
	}
}
