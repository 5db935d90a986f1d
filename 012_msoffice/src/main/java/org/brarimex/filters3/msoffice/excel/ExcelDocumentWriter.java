/*
 * Turns an Aspose Cells workbook into XLIFF paragraphs, either by adding them to the inherited
 * XliffBuilder or, in reader mode, by handing them to an XliffParagraphReaderCallback.
 * write(Integer) creates an ExcelDocumentIterator that walks the workbook and calls back into the
 * inner ExcelWriterCallbackImpl for progress and for each translatable object. That callback
 * converts the object to content, sets length and type attributes, and routes the resulting
 * paragraph. The workbook, document config, row-or-column total and reader callback are outer
 * fields that the inner class reads. Reader mode needs initializeReader first, then startReader,
 * which sets the callback before running write().
 */
package org.brarimex.filters3.msoffice.excel;

import com.aspose.cells.Cell;
import com.aspose.cells.Workbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.AbstractXliffWriter;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.common.LoggerUtils;
import org.brarimex.filters3.msoffice.excel.config.ExcelConfigurationProvider;
import org.brarimex.filters3.msoffice.excel.config.ExcelDocumentConfig;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.XliffAttribute;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotification;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelDocumentWriter
		extends
		    AbstractXliffWriter
		implements
		    XliffNotification {

	/**
	 * Receives iterator events; besides routing paragraphs it holds the three-slot ring and
	 * first-paragraph flag that reader mode uses to give each paragraph its neighbours.
	 */
	private class ExcelWriterCallbackImpl
			implements
			    ExcelWriterCallback {

		private Pattern _regex;

		private XliffParagraph[] _paragraphs;

		/**
		 * Slot index where the next incoming paragraph is stored; it stays 0, 1 or 2 because it
		 * starts at 0 and only advances modulo 3.
		 */
		private int _paragraphAfter;

		/**
		 * Stays true until the first paragraph enters the ring, so the temp XLIFF save in
		 * addParagraph happens once.
		 */
		private boolean _firstParagraph;

		public ExcelWriterCallbackImpl(final Pattern regex) {
			_regex = regex;
			_paragraphs = new XliffParagraph[3];
			_paragraphAfter = 0;
			_firstParagraph = true;
		}

		/**
		 * Reports the most recently stored paragraph as current, with the one before it as
		 * previous and null as next. Example: after three paragraphs _paragraphAfter is 0, so
		 * current is slot 2 and previous is slot 1.
		 */
		@Override
		public void handleXliffParagraphReaderCallback() {
			XliffParagraphReaderCallback callback = getCallback();
			if (callback != null) {
				int paragraphAfter = getParagraphAfter();
				XliffParagraph[] paragraphs = getParagraphs();
				boolean firstParagraph = isFirstParagraph();
				int currentParagraph = (paragraphAfter + 2) % 3;
				int previousParagraph = (currentParagraph + 2) % 3;
				if (firstParagraph) {
					currentParagraph = (paragraphAfter + 2) % 3;
				}
				callback.handleXliffParagraph(paragraphs[previousParagraph], paragraphs[currentParagraph], null);
			}
		}

		/**
		 * Reports progress as the current row or column against the total computed at setup.
		 */
		@Override
		public void newRowOrColumn(final int currentRowOrColumnNumber) throws XliffNotificationException {
			XliffNotificationSupport notificationSupport = getNotificationSupport();
			boolean continueProcess = false;
			try {
				continueProcess = XliffNotificationUtils.notifyPercentage(notificationSupport, currentRowOrColumnNumber, getRowsOrColumnsNumber());
			} catch (Exception e) {
				_logger.error(Messages.getString("ExcelDocument.0"), e); //$NON-NLS-1$
			}
			// If the notification threw, continueProcess is still false, so interrupt is passed
			// true, the same as when notifyPercentage returns false.
			XliffNotificationUtils.interrupt(!continueProcess);
		}

		/**
		 * Converts one iterator object into translatable content with a fresh writer built from
		 * the config's regex, the source locale and the soft-return strategy, then lets listeners
		 * cancel before the paragraph is added.
		 */
		@Override
		public void write(final ExcelObject excelObject) throws Exception {
			XliffNotificationSupport notificationSupport = getNotificationSupport();
			ExcelTranslatableObjectWriter translatableObjectWriter = new ExcelTranslatableObjectWriter(getRegex(), getSourceLocale(),
					getDocumentConfig().getSoftReturnStrategyType());
			XliffBuilder xliffBuilder = getXliffBuilder();
			translatableObjectWriter.writeTranslatableObject(excelObject);
			TranslatableContentBuilder.TranslatableContent translatableContent = translatableObjectWriter.getTranslatableContent();
			if (_logger.isDebugEnabled()) {
				_logger.debug(String.format(Messages.getString("ExcelDocumentWriter.0"), translatableContent.getContent())); //$NON-NLS-1$
			}
			// The count passed here is the builder's paragraph count before this object is added.
			boolean continueProcess = XliffNotificationUtils.notifyTransaltable(notificationSupport, xliffBuilder.getParagraphCount());
			XliffNotificationUtils.interrupt(!continueProcess);
			addParagraph(translatableContent, excelObject);
		}

		/**
		 * Without a reader callback the paragraph goes straight into the builder; with one it is
		 * built against the temp document and only passed through the ring, so the builder gets
		 * just the empty placeholder.
		 */
		private void addParagraph(final TranslatableContentBuilder.TranslatableContent translatableContent,
				final ExcelObject excelObject) throws XliffNotificationException {
			XliffParagraphReaderCallback callback = getCallback();
			XliffBuilder xliffBuilder = getXliffBuilder();
			if (callback == null) {
				boolean continueProcess = XliffNotificationUtils.notifyTransaltable(getNotificationSupport(), xliffBuilder.getParagraphCount());
				XliffNotificationUtils.interrupt(!continueProcess);
				if (_logger.isDebugEnabled()) {
					LoggerUtils.logWritingContent(_logger, translatableContent);
				}
				XliffParagraph paragraph = xliffBuilder.addParagraph(translatableContent);
				fillParagraphAttributes(excelObject, paragraph);
			} else {
				// On the first paragraph the builder receives one empty paragraph and is saved to
				// the temp file, giving the XliffDocument that later paragraphs are created
				// against; the flag is cleared only in the ring method, so this runs once.
				if (isFirstParagraph()) {
					xliffBuilder.addParagraph(XliffParagraph.createEmptyXliffParagraph());
					xliffBuilder.save(getTempXliffFile());
					setTempXliffDocument(xliffBuilder.getXliffDocument());
				}
				XliffDocument xliffDocument = getTempXliffDocument();
				XliffParagraph paragraph = new XliffParagraph(translatableContent, xliffDocument);
				fillParagraphAttributes(excelObject, paragraph);
				handleXliffParagraphReaderCallback(callback, paragraph);
			}
		}

		/**
		 * Sets extype and maxlen from the object type; object types not listed in the switch get
		 * no attributes.
		 */
		private void fillParagraphAttributes(final ExcelObject excelObject, final XliffParagraph paragraph) {
			switch (excelObject.getObjectType()) {
			case WORKSHEET:
				paragraph.setExtype("sheetname"); //$NON-NLS-1$
				// 31 characters is the length cap applied to worksheet-name paragraphs.
				paragraph.setMaxlen(31);
				break;
			case CELL:
			case CELL_PARAGRAPH:
				Cell lengthRestrictionCell = excelObject.getLengthRestrictionCell();
				if (lengthRestrictionCell != null) {
					// Only a numeric cell value is used as length restriction.
					if (lengthRestrictionCell.getType() == 2) {
						paragraph.setMaxlen(lengthRestrictionCell.getIntValue());
					}
				}
				// Each custom attribute becomes a user attribute holding that cell's string value.
				Map<String, Cell> customAttributes = excelObject.getCustomAttributes();
				if (!customAttributes.isEmpty()) {
					for (Map.Entry<String, Cell> customAttribute : customAttributes.entrySet()) {
						paragraph.addUserAttribute(customAttribute.getKey(), customAttribute.getValue().getStringValue());
					}
				}
				break;
			// Margin content takes both its extype and its maxlen from the margin content handler:
			// its name and its allowed length.
			case MARGIN_CONTENT:
				ExcelMarginContentHandler marginContentHandler = excelObject.getMarginContentHandler();
				String extype = marginContentHandler.getMarginContentName();
				int allowedLength = marginContentHandler.getMarginContent().getAllowedLength();
				paragraph.setExtype(extype);
				paragraph.setMaxlen(allowedLength);
				break;
			}
		}

		private int getParagraphAfter() {
			return _paragraphAfter;
		}

		private XliffParagraph[] getParagraphs() {
			return _paragraphs;
		}

		private Pattern getRegex() {
			return _regex;
		}

		// Paragraphs are kept in a ring of three slots, so the callback gets
		// the previous, current and next paragraph.
		private void handleXliffParagraphReaderCallback(final XliffParagraphReaderCallback callback, final XliffParagraph paragraph) {
			int paragraphAfter = getParagraphAfter();
			XliffParagraph[] paragraphs = getParagraphs();
			boolean firstParagraph = isFirstParagraph();
			// Current is the slot filled by the previous call and previous the one before it, i.e.
			// _paragraphAfter minus 1 and minus 2, modulo 3.
			int currentParagraph = (paragraphAfter + 2) % 3;
			int previousParagraph = (currentParagraph + 2) % 3;
			paragraphs[paragraphAfter] = paragraph;
			if (firstParagraph) {
				setFirstParagraph(false);
			} else {
				// Trace: P0 goes to slot 0 with no call; P1 goes to slot 1 and the callback gets
				// (slot 2 = null, P0, P1); P2 goes to slot 2 and it gets (P0, P1, P2). Each
				// paragraph is reported one step late, once its follower is known.
				callback.handleXliffParagraph(paragraphs[previousParagraph], paragraphs[currentParagraph], paragraphs[paragraphAfter]);
			}
			// Wraps 2 back to 0, so the slot written next overwrites the oldest paragraph.
			setParagraphAfter((paragraphAfter + 1) % 3);
		}

		private boolean isFirstParagraph() {
			return _firstParagraph;
		}

		private void setFirstParagraph(final boolean firstParagraph) {
			_firstParagraph = firstParagraph;
		}

		private void setParagraphAfter(final int paragraphAfter) {
			_paragraphAfter = paragraphAfter;
		}
	}

	private static final Logger _logger = LoggerFactory.getLogger(ExcelDocumentWriter.class);

	/**
	 * Prefix for File.createTempFile and the file name the no-argument constructor passes to the
	 * superclass.
	 */
	private static final String TEMP_XLIFF_FILE_NAME = "tempWorkbookXliffFile"; //$NON-NLS-1$

	protected static String getDatatype() {
		return "ms-excel"; //$NON-NLS-1$
	}

	private ExcelDocumentConfig _documentConfig;

	/**
	 * Total rows or columns to process, used as the denominator for percentage progress.
	 */
	private int _rowsOrColumnsNumber;

	private Workbook _workbook;

	/**
	 * Null in writer mode; set by startReader to switch addParagraph to reader mode.
	 */
	private XliffParagraphReaderCallback _callback;

	/**
	 * Starts with Locale.US; initializeReader later sets the real source locale and loads the
	 * workbook and config.
	 */
	public ExcelDocumentWriter() {
		super(Locale.US, TEMP_XLIFF_FILE_NAME, getDatatype());
	}

	public ExcelDocumentWriter(final Workbook workbook, final ExcelDocumentConfig documentConfig,
			final Locale locale, final String originalFileName) {
		super(locale, originalFileName, getDatatype());
		_workbook = workbook;
		_documentConfig = documentConfig;
		// Counts by column or by row as the config's cell order says, giving the progress total.
		_rowsOrColumnsNumber = ExcelUtils.calculateRowsOrColumnsNumber(workbook.getWorksheets(), documentConfig,
				documentConfig.extractCellOrderByColumn());
		// Only initialized when absent, so a regexp already on the passed config is kept.
		if (documentConfig.getNumberRegexp() == null) {
			documentConfig.initializeNumberRegexp();
		}
	}

	/**
	 * Loads the workbook and config and creates the temp XLIFF file; it must run before
	 * startReader, because this path sets the workbook and document config that write() uses.
	 */
	public void initializeReader(final File inputFile, final Configuration config, final Locale sourceLocale) {
		setSourceLocale(sourceLocale);
		InputStream input = null;

		Workbook workbook;
		try {
			input = new FileInputStream(inputFile);
			workbook = new Workbook(input);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// The stream is closed whether or not loading succeeds; a close failure is only
			// logged, while a load failure is rethrown unchecked.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					_logger.error(e.getMessage(), e);
				}
			}
		}
		setWorkbook(workbook);
		// Merges the caller's config into the Excel configuration that write() later reads
		// numberExtraction from.
		OfficeConfigurationHelper.addConfiguration(getExcelConfiguration(), config);
		String excelDocumentConfigValue = config.getString("excel.documentConfig"); //$NON-NLS-1$
		// The document config is loaded from the excel.documentConfig string of the caller's
		// config.
		ExcelDocumentConfig excelDocumentConfig = ExcelConfigurationProvider.loadExcelConfig(null, excelDocumentConfigValue);
		setRowsOrColumnsNumber(ExcelUtils.calculateRowsOrColumnsNumber(workbook.getWorksheets(), excelDocumentConfig,
				excelDocumentConfig.extractCellOrderByColumn()));
		setDocumentConfig(excelDocumentConfig);
		File tempXliffFile;
		try {
			// A null suffix makes createTempFile use its default .tmp suffix; addParagraph saves
			// the builder here in reader mode.
			tempXliffFile = File.createTempFile(TEMP_XLIFF_FILE_NAME, null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		setTempXliffFile(tempXliffFile);
	}

	/**
	 * Setting the callback first is what routes paragraphs to it instead of the builder;
	 * notification exceptions are rethrown unchecked.
	 */
	public void startReader(final XliffParagraphReaderCallback callback) {
		setCallback(callback);
		try {
			write();
		} catch (XliffNotificationException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void write() throws XliffNotificationException {
		write(null);
	}

	public void write(final Integer paragraphsPerPage) throws XliffNotificationException {
		XliffNotificationSupport notificationSupport = getNotificationSupport();
		try {
			// Failures of the start and end notifications are logged rather than propagated, so
			// they do not stop the conversion.
			XliffNotificationUtils.notifyStart(notificationSupport);
		} catch (Exception e) {
			_logger.error(Messages.getString("ExcelDocument.0"), e); //$NON-NLS-1$
		}
		// A null paragraphsPerPage keeps the builder's current setting.
		if (paragraphsPerPage != null) {
			getXliffBuilder().setParagraphsPerPage(paragraphsPerPage);
		}
		ExcelDocumentConfig documentConfig = getDocumentConfig();
		Configuration excelConfiguration = getExcelConfiguration();
		// numberExtraction is copied from the Excel configuration into the document config on
		// every run, before the config is serialized below.
		documentConfig.setNumberExtraction(excelConfiguration.getBoolean("numberExtraction")); //$NON-NLS-1$
		Workbook workbook = getWorkbook();

		FiltersVersion.setFiltersVersion(null);
		// The iterator gets a new callback each run, so the ring and first-paragraph flag start
		// fresh.
		ExcelDocumentIterator iterator = new ExcelDocumentIterator(documentConfig, new ExcelWriterCallbackImpl(documentConfig.getRegex()),
				getSourceLocale(), excelConfiguration);
		// The serialized document config is stored in the XLIFF as the filter-configuration
		// attribute.
		String configurationString = ExcelConfigurationProvider.saveExcelConfig(documentConfig);
		BaseConfiguration configuration = new BaseConfiguration();
		// Delimiter parsing is off so the serialized string is stored as one value rather than
		// split at list delimiters.
		configuration.setDelimiterParsingDisabled(true);
		configuration.addProperty(XliffAttribute.FILTER_CONFIGURATION.attribute(), configurationString);
		getXliffBuilder().addFiltersConfiguration(configuration, null);
		try {
			iterator.iterate(workbook);
		} catch (XliffNotificationException e) {
			// On cancellation the builder's temporary data is removed before the notification
			// exception propagates; any other failure is wrapped in a RuntimeException.
			getXliffBuilder().removeTemporaryData();
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(Messages.getString("ExcelDocumentWriter.1"), e); //$NON-NLS-1$
		}
		try {
			XliffNotificationUtils.notifyEnd(notificationSupport);
		} catch (Exception e) {
			_logger.error(Messages.getString("ExcelDocument.0"), e); //$NON-NLS-1$
		}
	}

	private XliffParagraphReaderCallback getCallback() {
		return _callback;
	}

	private ExcelDocumentConfig getDocumentConfig() {
		return _documentConfig;
	}

	private int getRowsOrColumnsNumber() {
		return _rowsOrColumnsNumber;
	}

	private Workbook getWorkbook() {
		return _workbook;
	}

	private void setCallback(final XliffParagraphReaderCallback callback) {
		_callback = callback;
	}

	private void setDocumentConfig(final ExcelDocumentConfig documentConfig) {
		_documentConfig = documentConfig;
	}

	private void setRowsOrColumnsNumber(final int rowsNumber) {
		_rowsOrColumnsNumber = rowsNumber;
	}

	private void setWorkbook(final Workbook workbook) {
		_workbook = workbook;
	}
}
