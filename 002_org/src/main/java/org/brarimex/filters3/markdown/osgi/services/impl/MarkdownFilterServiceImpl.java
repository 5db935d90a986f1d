/*
 * Exposes the Markdown filter as a filter service. It extracts a .md file into an XLIFF document,
 * merges a translated XLIFF document back into Markdown, and describes the options, names and
 * extensions the filter supports. createXliffDocument and align each report start and end
 * notifications to the caller's listener. When the conversion or merge itself fails, both delete
 * the output file and wrap the cause in FilterServiceException. Each instance gets its own reader
 * and aligner, and getNewInstance hands out a fresh service each time.
 */
package org.brarimex.filters3.markdown.osgi.services.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.markdown.Messages;
import org.brarimex.filters3.markdown.filter.MarkdownFilter;
import org.brarimex.filters3.markdown.merge.MarkdownMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

public class MarkdownFilterServiceImpl extends AbstractFilterService {

	/**
	 * supports compares this extension without regard to case, so README.MD is accepted too.
	 */
	public static final String EXTENSION_MARKDOWN = "md";
	public static final String PRETTY_NAME_MARKDOWN = "Markdown file (*.md)";
	private static final String LINE_BREAK_TYPE_LABEL="Soft Line Break Type";
	private static final String TABLE_HEADER_LABEL="Extract table headers";
	private static final String IMAGE_ALT_TEXT_LABEL="Extract Image Alt Text";
	private static final String IMAGE_LINK_VALUE_LABEL="Extract Image Link Value";
	private static final String IMAGE_TITLE_LABEL="Extract Image Title";
	private static final String HREF_LINK_URL_VALUE_LABEL="Extract Href Link URL Value";
	private static final String HREF_LINK_URL_TITLE_LABEL="Extract Href Link URL Title";

	/**
	 * Set once in the constructor to an empty, unmodifiable map and returned as is by
	 * getPossibleSystemConfigurations.
	 */
	private Map<String, ConfigurationValueHolder> _systemConfiguration;

	private Map<String, ConfigurationValueHolder> _configuration;

	/**
	 * Filled once in the static block with the single pretty name and its extension, and returned
	 * by getPrettyNameExtensionPairs.
	 */
	private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();

	static {
		PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_MARKDOWN, EXTENSION_MARKDOWN);
	}

	public MarkdownFilterServiceImpl() {
		// The aligner holds the skeleton and queue of a run in fields, so each service instance
		// builds its own aligner and reader rather than sharing that state.
		super(new MarkdownDocumentWriter(),new MarkdownDocumentAligner());
		_systemConfiguration = Collections.unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());
		_configuration = Collections.unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

	}

	@Override
	public void align(File sourceFile, XliffDocument xliffDocument, File target, Configuration configuration, XliffNotificationListener notificationLogger)
			throws XliffNotificationException, FilterServiceException {

		// Null inputs are rejected before any notification is sent, so listeners see no start
		// event for them.
		if (xliffDocument == null) {
			throw new FilterServiceException("null xliff file");
		}
		if (target == null) {
			throw new FilterServiceException("null target file");
		}
		// Only documents that use hidden segments are accepted. Anything else fails with an
		// IllegalArgumentException carrying a message from Messages, not with a
		// FilterServiceException.
		if (!xliffDocument.useHiddenSegments()) {
			throw new IllegalArgumentException(Messages.getString("MarkdownAligner.0"));
		}
		XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
		xliffNotificationSupport.registerListener(notificationLogger);
		// The end-save notification and the listener removal in the finally block pair with this
		// start, whether the merge succeeds or throws.
		XliffNotificationUtils.notifyStartSave(xliffNotificationSupport);
		try {
			// Merging is done by a new MarkdownMerger configured with the caller's configuration
			// and listener.
			MarkdownMerger merger=new MarkdownMerger();
			merger.setConfiguration(configuration);
			merger.setXliffNotificationListener(notificationLogger);
			merger.align(xliffDocument, target);
		} catch (Throwable ex) {
			// Any Throwable, errors included, removes a partly written target before the cause is
			// wrapped.
			FileUtils.deleteQuietly(target);
			throw new FilterServiceException(ex);
		} finally {
			XliffNotificationUtils.notifyEndSave(xliffNotificationSupport);
			xliffNotificationSupport.unregisterListener(notificationLogger);
		}
	}

	@Override
	public XliffDocument createXliffDocument(File sourceFile, File targetXliffFile, Locale sourceLocale,
			Locale targetLocale, Configuration configuration, Integer paragraphPerPagesLimition,
			XliffNotificationListener xliffNotificationLogger) throws XliffNotificationException, FilterServiceException {
		// A single progress step of 1 out of 1 is reported right after start; this method sends no
		// finer progress.
		XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
		xliffNotificationSupport.registerListener(xliffNotificationLogger);
		XliffNotificationUtils.notifyStart(xliffNotificationSupport);
		XliffNotificationUtils.notifyPercentage(xliffNotificationSupport, 1, 1);
		
		if (sourceFile == null) {
			throw new FilterServiceException("null source file"); 
		}
		if (targetXliffFile == null) {
			throw new FilterServiceException("null output file");
		}
		if (sourceLocale == null) {
			throw new FilterServiceException("null source locale"); 
		}
		
		// The filter receives its settings through setters; the paragraphs-per-page limit is
		// passed through unchanged, null included.
		MarkdownFilter markdownFilter = new org.brarimex.filters3.markdown.filter.MarkdownFilter();
		markdownFilter.setConfiguration(configuration);
		markdownFilter.setSourceLocale(sourceLocale);
		markdownFilter.setTargetLocale(targetLocale);
		markdownFilter.setParagraphsPerPage(paragraphPerPagesLimition);
		markdownFilter.setListener(xliffNotificationLogger);
		try {
			// The converted document is returned as is. On any Throwable the partly written XLIFF
			// file is deleted and the cause is wrapped.
			return markdownFilter.convertDocument(sourceFile.getAbsolutePath(), targetXliffFile);
		} catch (Throwable ex) {
			FileUtils.deleteQuietly(targetXliffFile);
			throw new FilterServiceException(ex);
		} finally {
			XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
			xliffNotificationSupport.unregisterListener(xliffNotificationLogger);
		}
	}

	@Override
	public String getDatatype() {
		// Takes the datatype reported by MarkdownFilter and passes it through XliffDatatypeEnum
		// normalization.
		return XliffDatatypeEnum.normalizeDatatype(MarkdownFilter.getDatatype());
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		// A new map is built on each call, so changing it does not affect later calls.
		// LinkedHashMap keeps the options in the order they are added below.
		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();
		// Soft line breaks can be handled as tag, break or none, with tag as the default. Table
		// headers default to true, while the five image and link options below default to false.
		ConfigurationValueHolder holder = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING, LINE_BREAK_TYPE_LABEL, Arrays.asList("tag","break","none"), "tag", false, false);
		result.put("filter.markdown.softLineBreakType", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, TABLE_HEADER_LABEL, Arrays.asList(true,false), true, false, false);
		result.put("filter.markdown.extractTableHeader", holder);

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, IMAGE_ALT_TEXT_LABEL, Arrays.asList(true,false), false, false, false);
		result.put("filter.markdown.extract.imageAltText", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, IMAGE_LINK_VALUE_LABEL, Arrays.asList(true,false), false, false, false);
		result.put("filter.markdown.extract.imageLinkValue", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, IMAGE_TITLE_LABEL, Arrays.asList(true,false), false, false, false);
		result.put("filter.markdown.extract.imageTitle", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, HREF_LINK_URL_VALUE_LABEL, Arrays.asList(true,false), false, false, false);
		result.put("filter.markdown.extract.urlValue", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, HREF_LINK_URL_TITLE_LABEL, Arrays.asList(true,false), false, false, false);
		result.put("filter.markdown.extract.urlTitle", holder);
    	return result;
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
		return _systemConfiguration;
	}

	@Override
	public List<String> getPrettyNames() {
		// Built new on each call and holds only the Markdown pretty name; getSupportedExtensions
		// does the same with the md extension.
		List<String> prettyNames = new ArrayList<String>();
		prettyNames.add(PRETTY_NAME_MARKDOWN);
		return prettyNames;
	}

	@Override
	public List<String> getSupportedExtensions() {
		List<String> extensions = new ArrayList<String>();
		extensions.add(EXTENSION_MARKDOWN);
		return extensions;
	}

	@Override
	public Map<String, String> getPrettyNameExtensionPairs() {
		return PRETTY_NAME_EXTENSION_PAIRS;
	}

	@Override
	public XliffDocument getXliffDocument() {
		// Always returns null; documents reach the caller through the return value of
		// createXliffDocument.
		return null;
	}

	@Override
	public boolean hasDefaultConfiguration() {
		return false;
	}

	@Override
	public boolean isClonable() {
		return false;
	}

	@Override
	public ContentDetectorInfo<FilterService> supports(File file, List<File> subRules) {
		ContentDetectorInfo<FilterService> result = null;
		if (FilenameUtils.getExtension(file.getName()).equalsIgnoreCase(EXTENSION_MARKDOWN)) {
			result = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
			result.setPrettyName(PRETTY_NAME_MARKDOWN);
			result.setExtension(EXTENSION_MARKDOWN);
		}
		return result;
	}

	@Override
	public ContentDetector<FilterService> getNewInstance() {
		// Because isClonable returns false, a fresh service is built through the constructor
		// instead of copying this one.
		MarkdownFilterServiceImpl filter = new MarkdownFilterServiceImpl();
		return filter;
	}
}
