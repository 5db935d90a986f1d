package org.brarimex.filters3.filterservice;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * Interface describing bare functionality of Content Detectors. A single Content Detector
 * may correspond to one or more datatypes.
 */
public interface ContentDetector<T extends ContentDetector<T>> {

	/**
	 * Key under which a content detection configuration names the regular expression rules file.
	 */
	public static final String REGEXP_RULES_FILE_NAME_KEY = "rules.file.regexp";

	/**
	 * Key under which a content detection configuration names the XML rules file.
	 */
	public static final String XML_RULES_FILE_NAME_KEY = "rules.file.xml";

	/**
	 * Gets a configuration details used specifically for content detection
	 * 
	 * @return Configuration for content detection with the following keys:
	 * @return    regexpRulePath - String - Regular expression to identify
	 *            datatype as best can be determined from file name or null if
	 *            regexp rules are not used for content detection
	 * @return    xmlRulePath - String - Name of XML file containing strings to
	 *            identify the filter in question or null if XML rules are not
	 *            used for content detection
	 * @return    relationsRulePath - String - Name of the relations file to be
	 *            used for split identification or null if this filter does not
	 *            participate in generation of status files
	 */
	Configuration getContentDetectionConfiguration();

	/**
	 * @return a unique extension or suffix to be assigned to documents
	 *         processed by this datatype
	 */
	String getDatatype();

	/**
	 * @return the pretty name of this datatype, which is documentation-friendly, not all lower-case,
	 *         can contain spaces and hyphens, etc.
	 */
	List<String> getPrettyNames();

	/**
	 * @return list of datatypes supported by this filter in previous versions or <code>null</code> if no
	 *    previous datatypes present
	 */
	default List<String> getPreviousDatatypes() {
		// Null, not an empty list, means no earlier datatypes, so callers must check for null.
		return null;
	}

	/**
	 * @return the list of extensions supported by this datatype. If file names
	 *         contain any of the following extensions (case-insensitive) then
	 *         it is a good indication that this datatype may be appropriate.
	 */
	List<String> getSupportedExtensions();

	/**
	 * Initialize the ContentDetector
	 * @param config -- IN -- Reference to initialized Configuration object. Must be obtained from the instance of the filter itself.
	 */
	void initializeContentDetection(Configuration config);

	/**
	 * Get a new instance of the current ContentDetector
	 * @return newly instantiated ContentDetector
	 */
	ContentDetector<T> getNewInstance();

	/**
	 * Gives pairs of pretty names and corresponding extensions
	 *
	 * @return map of pretty name to extension (for dropdown selection options) or NULL if the filter does not support content detection on its own
	 */
	Map<String, String> getPrettyNameExtensionPairs();

	/**
	 * Determines whether the asset input file can be supported by the filter in question
	 * 
	 * @param file - IN - input asset
	 * @param filterResourcesFiles - IN - list of filter resources (rules file, etc., optional)
	 * 
	 * @return  Object containing confidence score, extension, pretty name, and other parameters
	 */
	ContentDetectorInfo<T> supports(File file, List<File> filterResourcesFiles);
}
