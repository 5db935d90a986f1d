package org.brarimex.filters3.msoffice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.msoffice.powerpoint.NotesPagesExtractionOrder;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;
import org.brarimex.foundation3.xliff.XliffUtils;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffWriter;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotification;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is abstract and must be extended by the appropriate document type
 * for the information to be written.
 */

public abstract class AbstractXliffWriter implements XliffWriter, XliffParagraphReader, XliffNotification {

	private static final Logger _logger = LoggerFactory.getLogger(AbstractXliffWriter.class);

	private String _datatype;

	private XliffBuilder _xliffBuilder;

	private XliffDocument _tempXliffDocument;

	private XliffDocument _xliffDocument;

	private String _originalFileName;

	private Locale _sourceLocale;

	private Locale _targetLocale;

	private Configuration _wordConfiguration;

	private Configuration _excelConfiguration;

	private Configuration _powerpointConfiguration;

	private XliffNotificationSupport _notificationSupport;

	private XliffConfigurationConverter _configurationConverter;

	private File _tempXliffFile;

	public AbstractXliffWriter(Locale sourceLocale, String originalFileName, String datatype) {

		_sourceLocale = sourceLocale;
		_originalFileName = originalFileName;
		_datatype = datatype;

		_notificationSupport = new XliffNotificationSupport();

		_wordConfiguration = OfficeConfigurationHelper.createDefaultWordConfiguration();
		_excelConfiguration = OfficeConfigurationHelper.createDefaultExcelConfiguration();
		_powerpointConfiguration = OfficeConfigurationHelper.createDefaultPowerPointConfiguration();
	}

	public void addExcelConfiguration(Configuration c) {
		OfficeConfigurationHelper.addConfiguration(getExcelConfiguration(), c);
	}

	public void addPowerPointConfiguration(Configuration c) {
		// The notes page setting is normalised before merging so the stored configuration always
		// holds a recognised extraction order.
		fixPowerPointConfiguration(c);
		OfficeConfigurationHelper.addConfiguration(getPowerpointConfiguration(), c);
	}

	/**
	 * @deprecated Use addPowerPointConfiguration instead
	 * @param c
	 *            - the configuration object
	 */
	@Deprecated
	public void addPptConfiguration(Configuration c) {
		addPowerPointConfiguration(c);
	}

	public void addWordConfiguration(Configuration c) {
		OfficeConfigurationHelper.addConfiguration(getWordConfiguration(), c);
	}

	/**
	 * This method disposes the document and deletes the temporary file.
	 */
	public void closeReader() {
		// The temporary document is disposed before its backing file is deleted.
		XliffDocument document = getTempXliffDocument();
		if (document != null) {
			// Disposes all the resources created for this document.
			document.dispose();
		}

		// Delete and remove all the temporary resources.
		File xliffFile = getTempXliffFile();
		// Deletion failures are rethrown unchecked so a leftover temporary file is not silently
		// ignored.
		if (xliffFile != null && xliffFile.exists()) {
			try {
				FileUtils.forceDelete(xliffFile);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}
	}

	public XliffConfigurationConverter getConfigurationConverter() {
		return _configurationConverter;
	}

	/**
	 * Returns the configuration for Excel documents.
	 * 
	 * @return the configuration object for Excel documents.
	 */
	public Configuration getExcelConfiguration() {
		return _excelConfiguration;
	}

	/**
	 * Returns the support that manage each listener and notifies them.
	 * 
	 * @return the notification support object.
	 */
	public XliffNotificationSupport getNotificationSupport() {
		return _notificationSupport;
	}

	/**
	 * Returns the configuration for PowerPoint documents.
	 * 
	 * @return the configuration object for powerpoint documents.
	 */
	public Configuration getPowerpointConfiguration() {
		return _powerpointConfiguration;
	}

	/**
	 * Returns the configuration for PowerPoint documents.
	 * 
	 * @return the configuration object for powerpoint documents.
	 * @deprecated Use getPowerpointConfiguration instead
	 */
	@Deprecated
	public Configuration getPptConfiguration() {
		return getPowerpointConfiguration();
	}

	/**
	 * Retrieving the source language of source document.
	 * 
	 * @return the source language.
	 */
	public Locale getSourceLocale() {
		return _sourceLocale;
	}

	/**
	 * Retrieving the target language of target document.
	 * 
	 * @return the target language.
	 */
	public Locale getTargetLocale() {
		return _targetLocale;
	}

	/**
	 * Returns the configuration for Word documents.
	 * 
	 * @return the configuration object for Word documents.
	 */
	public Configuration getWordConfiguration() {
		return _wordConfiguration;
	}

	/**
	 * Returns the xliff document set after saving. Until then it returns
	 * <code>null</code>.
	 * 
	 * @return the xliff document, or <code>null</code>.
	 */
	public XliffDocument getXliffDocument() {
		if (_xliffDocument == null)
			_logger.info(org.brarimex.filters3.msoffice.common.Messages.getString("AbstractXliffWriter.0"));

		return _xliffDocument;
	}

	/**
	 * Registers the specified listener.
	 * 
	 * @param listener
	 *            to register.
	 */
	public void registerListener(XliffNotificationListener listener) {
		getNotificationSupport().registerListener(listener);
	}

	/**
	 * Saves the results into the targetFile specified.
	 * 
	 * @param targetFile
	 *            where to save the information.
	 */
	public void save(File targetFile) {
		XliffBuilder builder = getXliffBuilder();

		// If it is not a convert, we need a target locale.
		Locale targetLocale = getTargetLocale();

		// The target locale is optional; without one the builder keeps its own default.
		if (targetLocale != null)
			builder.setTargetLocale(targetLocale);

		// now start the save process.
		builder.save(targetFile);

		// after saving the xliffDocument we need to set the _xliffDocument.
		XliffDocument document = new XliffDocument(targetFile);
		setXliffDocument(document);
	}

	public void setConfigurationConverter(XliffConfigurationConverter xliffConfigurationConverter) {
		_configurationConverter = xliffConfigurationConverter;
	}

	/**
	 * Sets the md5 hex string of the source file into the xliff.
	 * 
	 * @param sourceFile
	 *            from where the md5 will be calculated
	 * @throws IOException
	 */
	public void setMd5Checksum(File sourceFile) throws IOException {
		InputStream istream = new FileInputStream(sourceFile);

		// Requires save to have run first; otherwise the document is null.
		XliffDocument document = getXliffDocument();
		String md5checksum = XliffUtils.getMd5Checksum(istream);
		document.setMd5checksum(md5checksum);
	}

	/**
	 * Sets the source language of source document.
	 * 
	 * @param sourceLocale
	 */
	public void setSourceLocale(Locale sourceLocale) {
		_sourceLocale = sourceLocale;
	}

	/**
	 * Sets the target language of target document.
	 * 
	 * @param targetLocale
	 */
	public void setTargetLocale(Locale targetLocale) {
		_targetLocale = targetLocale;
	}

	/**
	 * Unregisters the specified listener.
	 * 
	 * @param listener
	 *            to unregister.
	 */
	public void unregisterListener(XliffNotificationListener listener) {
		getNotificationSupport().unregisterListener(listener);
	}

	/**
	 * The subclass must implement this method.
	 */
	public abstract void write() throws XliffNotificationException;

	/**
	 * Replaces an unrecognised notes page setting with a valid order value:
	 * "false" becomes NONE, anything else AFTER_EACH_SLIDE.
	 */
	private void fixPowerPointConfiguration(Configuration configuration) {
		// A missing setting defaults to AFTER_EACH_SLIDE, which is valid and therefore left
		// unchanged.
		String notesValue = configuration.getString("powerpoint.translateNotesPage",
				NotesPagesExtractionOrder.AFTER_EACH_SLIDE.value());
		NotesPagesExtractionOrder orderValue = NotesPagesExtractionOrder.getType(notesValue);
		if (orderValue == null) {
			// Only unrecognised values are rewritten: "false" in any case becomes NONE, any other
			// unknown text becomes AFTER_EACH_SLIDE.
			String replacement = notesValue.equalsIgnoreCase("false")
					? NotesPagesExtractionOrder.NONE.value() : NotesPagesExtractionOrder.AFTER_EACH_SLIDE.value();
			configuration.setProperty("powerpoint.translateNotesPage", replacement);
		}
	}

	private String getDatatype() {
		return _datatype;
	}

	private String getOriginalFileName() {
		return _originalFileName;
	}

	/**
	 * Returns the current temporary Xliff document.
	 * 
	 * @return the current temporary files being used inside the writer.
	 */
	protected XliffDocument getTempXliffDocument() {
		return _tempXliffDocument;
	}

	/**
	 * Retrieving the xliff file used to read xliff information.
	 * 
	 * @return the temporary xliff file.
	 */
	protected File getTempXliffFile() {
		return _tempXliffFile;
	}

	protected XliffBuilder getXliffBuilder() {
		// The builder is created lazily once, so the source locale, original file name and
		// datatype set before the first call are the ones used.
		if (_xliffBuilder == null) {
			_xliffBuilder = new DefaultXliffBuilder(getSourceLocale(), getOriginalFileName(), getDatatype());

			// The filters version is recorded in every built xliff.
			_xliffBuilder.addFiltersVersion(Integer.toString(25));

		}

		return _xliffBuilder;
	}

	/**
	 * 
	 * @param xliffDocument
	 *            - the temporary xliff file used for reading.
	 */
	protected void setTempXliffDocument(XliffDocument xliffDocument) {
		_tempXliffDocument = xliffDocument;
	}

	/**
	 * 
	 * @param xliffFile
	 *            - the temporary xliff file used for reading.
	 */
	protected void setTempXliffFile(File xliffFile) {
		_tempXliffFile = xliffFile;
	}

	/**
	 * 
	 * @param xliffDocument
	 *            - the XliffDocument that must be set.
	 */
	protected void setXliffDocument(XliffDocument xliffDocument) {
		_xliffDocument = xliffDocument;
	}

}
