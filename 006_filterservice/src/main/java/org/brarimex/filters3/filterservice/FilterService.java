package org.brarimex.filters3.filterservice;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

/**
 * Interface describing bare functionality of any filter.
 */
public interface FilterService extends ContentDetector<FilterService>, XliffParagraphReader, XliffAligner {
	
	/**
     * Write aligned document.
     * 
     * @param sourceFile
     *                doc file to process.
     *                
	 * @param xliffDoc
     *                Xliff document to align with skeleton.
     * 
     * @param outputFile
     *                File path and name for aligned output.
     * 
     * @param config
     *                Filter configuration (optional)
     * 
     * @param listener
     *                Error listener (optional)
     * 
     * @throws org.brarimex.foundation3.xliff.notification.XliffNotificationException
     * @throws org.brarimex.filters3.filterservice.FilterServiceException
     */
	@Deprecated
	public void align(File sourceFile, XliffDocument xliffDoc, File outputFile, Configuration config,
			XliffNotificationListener listener) throws XliffNotificationException,
			FilterServiceException;

    /**
     * Write aligned document.
     *
     * @param sourceFile
     *                doc file to process.
     *
     * @param xliffDoc
     *                Xliff document to align with skeleton.
     *
     * @param outputFile
     *                File path and name for aligned output.
     *
     * @param listener
     *                Error listener (optional)
     *
     * @throws org.brarimex.foundation3.xliff.notification.XliffNotificationException
     * @throws org.brarimex.filters3.filterservice.FilterServiceException
     */
	default void align(File sourceFile, XliffDocument xliffDoc, File outputFile,
                    XliffNotificationListener listener) throws XliffNotificationException,
			                                                   FilterServiceException {
		// Default does nothing and reports no error, so a filter that does not override it
		// silently writes no output.
		return;
    }

	
    /**
     * Multi-document alignment is unsupported unless a filter overrides this; the unchecked
     * exception escapes the declared checked ones.
     */
    default void align(File inFile, List<XliffDocument> xliffs, File output, XliffNotificationListener listener)
	                                                                                                 throws XliffNotificationException,
	                                                                                                 FilterServiceException {
		throw new UnsupportedOperationException();
	}
		
	/**
	 * Create preview of asset with highlighted strings.
	 * 
	 * @param skeletonFile
	 *            - IN - pointer to skeleton file.
	 * @param xliffDoc
	 *            - IN - xliff content.
	 * @param previewOutputFile
	 *            - IN - OUT - location to write preview in PDF format.
	 * @param config
	 *            - IN - filter configuration.
	 * @param listener
	 *            - IN - error listener.
	 * @throws XliffNotificationException
	 * @throws FilterServiceException
	 */
	@Deprecated
	public void createPdfPreview(File skeletonFile, XliffDocument xliffDoc, File previewOutputFile,
                    Configuration config, XliffNotificationListener listener) throws XliffNotificationException,
                                                                              FilterServiceException;

    /**
     * Create preview of asset with highlighted strings.
     *
     * @param skeletonFile
     *                - IN - pointer to skeleton file.
     * @param xliffDoc
     *                - IN - xliff content.
     * @param previewOutputFile
     *                - IN - OUT - location to write preview in PDF format.
     * @param listener
     *                - IN - error listener.
     * @throws XliffNotificationException
     * @throws FilterServiceException
     */
    void createPdfPreview(File skeletonFile, XliffDocument xliffDoc, File previewOutputFile,
            XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException;

	/**
	 * Write Xliff document from source file.
	 * 
	 * @param sourceFile
	 *            - IN - doc file to process.
	 * @param xliffFile
	 *            - IN - OUT - location to write created XLIFF document, null if it is not to be written.
	 * @param sourceLocale
	 *            - IN - source locale.
	 * @param targetLocale
	 *            - IN - target locale.
	 * @param config
	 *            - IN - filter configuration (optional)
	 * @param paragraphsPerPage
	 *            - IN - optional.
	 * @param listener
	 *            - IN - error listener (optional)
	 * @throws XliffNotificationException
	 * @throws FilterServiceException
	 */
	public XliffDocument createXliffDocument(File sourceFile, File xliffFile, Locale sourceLocale, Locale targetLocale,
			Configuration config, Integer paragraphsPerPage, XliffNotificationListener listener)
			throws XliffNotificationException, FilterServiceException;

    /**
     * Multi-target extraction throws by default; filters supporting it should also return true
     * from isExtractionMultilingual.
     */
    default XliffDocument createXliffDocument(File sourceFile, File xliffFile, Configuration config,
            Locale sourceLocale, List<Locale> targetLocales, Integer paragraphsPerPage,
            XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException {
        throw new UnsupportedOperationException();
    }

    /**
     * Null means the filter cannot read locales from the file.
     */
    default FileInfo getFileInfo(File sourceFile) throws FilterServiceException {
        return null;
    }

    /**
     * False by default, matching the throwing multi-target createXliffDocument.
     */
    default boolean isExtractionMultilingual(Configuration config) throws FilterServiceException {
        return false;
    }

    /**
	 * Get the configuration used for filter execution
	 * @return Map - filter/content detector configuration used for extraction / alignment
	 */
	Map<String, ConfigurationValueHolder> getPossibleConfigurations();

	/**
	 * Get the system configuration used by the filter
	 * @return Map - filter/content detector configuration
	 */
	Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations();

	/**
	 * Whether this filter should run with input configuration parameters or use default (minimum supported) configuration.
	 * @return boolean: true - use supplied parameters, false - use default.
	 */	
	boolean hasDefaultConfiguration();
	
	/**
	 * Whether this filter can be cloned.
	 * 
	 * @return boolean: true the filter can be cloned, false otherwise.
	 */
	boolean isClonable();
	
	/**
     * Whether this filter is an exact duplicate of other filter (copy, not reference).
     * 
     * @return boolean: true the filter is a duplicate, false otherwise.
     */
	boolean isClone();
	
	/**
     * Whether this filter supports preview generation.
     * 
     * @return boolean: true - this filter supports PDF preview generation; false - other than that.
     */
	boolean supportsPdfPreview();
}
