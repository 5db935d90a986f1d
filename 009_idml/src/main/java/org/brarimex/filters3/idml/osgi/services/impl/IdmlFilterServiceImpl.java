/*
 * Exposes the IDML format to the filter framework: createXliffDocument extracts an IDML file to
 * XLIFF through IDMLFilterHandler, and align merges translated XLIFF back into an IDML file
 * through IDMLMerger. Both operations register the caller's listener for the length of the call
 * and send start and end events around a single progress step. On any failure they delete the
 * partial output and rethrow it wrapped in FilterServiceException. The other methods describe the
 * format: its extension and display name, its user options with their defaults, and content
 * detection.
 */
package org.brarimex.filters3.idml.osgi.services.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.idml.ContentDetectionHelper;
import org.brarimex.filters3.idml.Messages;
import org.brarimex.filters3.idml.v3.IDMLFilter;
import org.brarimex.filters3.idml.v3.IDMLFilterHandler;
import org.brarimex.filters3.idml.v3.IDMLMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

public class IdmlFilterServiceImpl extends AbstractFilterService {

	public static final String EXTENSION_IDML = "idml";
	public static final String PRETTY_NAME_IDML = "Adobe InDesign Markup Language (*.idml)";
	/**
	 * Holds one display-name-to-extension pair, filled once by the static block;
	 * getPrettyNameExtensionPairs returns this same instance to every caller.
	 */
	private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();

	private static Map<String, ConfigurationValueHolder> _systemConfiguration;

	static {
		PRETTY_NAME_EXTENSION_PAIRS.put(PRETTY_NAME_IDML, EXTENSION_IDML);
		// The system configuration is empty and unmodifiable, so this filter offers no
		// system-level options and any attempt to add one throws UnsupportedOperationException.
		_systemConfiguration = Collections.unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());
	}

	/**
	 * Each instance gets its own writer and aligner; apart from these, instances share only the
	 * static maps.
	 */
	public IdmlFilterServiceImpl() {
		super(new IdmlDocumentWriter(), new IdmlDocumentAligner());
	}

	/**
	 * Writes contentToMerge into a copy of inputFile at outputFile. Progress is reported as one
	 * step of one because the merge runs as a single call.
	 */
	public void align(File inputFile, XliffDocument contentToMerge, File outputFile, Configuration configuration,
			XliffNotificationListener notificationListener)
			throws XliffNotificationException, FilterServiceException {
		XliffNotificationSupport notificationSupport = new XliffNotificationSupport();
		notificationSupport.registerListener(notificationListener);

		XliffNotificationUtils.notifyStartSave(notificationSupport);
		XliffNotificationUtils.notifyPercentage(notificationSupport, 1, 1);

		boolean useHiddenSegments = contentToMerge.useHiddenSegments();

		// The hidden-segment check runs before the try block, so its IllegalArgumentException
		// reaches the caller as is, not wrapped in FilterServiceException.
		if (!useHiddenSegments) {
			String msg = Messages.getString("IDMLAligner.0");
			throw new IllegalArgumentException(msg);

		}

		try {
			IDMLMerger merger = new IDMLMerger();
			merger.setConfiguration(configuration);
			merger.setIDMLFile(inputFile.getAbsolutePath());
			merger.writeDocument(contentToMerge, outputFile);

		} catch (Throwable t) {
			FileUtils.deleteQuietly(outputFile);
			throw new FilterServiceException(t);
		} finally {
			XliffNotificationUtils.notifyEndSave(notificationSupport);
			notificationSupport.unregisterListener(notificationListener);
		}
	}

	/**
	 * The handler is given absolute paths, both locales and pagecount; processFile builds the
	 * content and save writes it to outputXliff.
	 */
	public XliffDocument createXliffDocument(File inputFile, File outputXliff, Locale sourceLocale, Locale targetLocale,
			Configuration configuration, Integer pagecount, XliffNotificationListener notificationListener)
			throws XliffNotificationException, FilterServiceException {
		XliffNotificationSupport notificationSupport = new XliffNotificationSupport();
		notificationSupport.registerListener(notificationListener);

		XliffNotificationUtils.notifyStart(notificationSupport);
		XliffNotificationUtils.notifyPercentage(notificationSupport, 1, 1);

		try {
			IDMLFilterHandler filter = new IDMLFilterHandler();
			filter.setConfiguration(configuration);
			filter.setIDMLFile(inputFile.getAbsolutePath());
			filter.setSourceLocale(sourceLocale);
			filter.setTargetLocale(targetLocale);

			filter.setTargetFile(outputXliff.getAbsolutePath());
			filter.setParaPerPage(pagecount);

			filter.processFile();
			filter.save(outputXliff.getAbsolutePath());
			// The handler's in-memory document is disposed, and the caller gets a new
			// XliffDocument read from the saved file instead.
			filter.getXliffDocument().dispose();
			return new XliffDocument(outputXliff);
		} catch (Throwable t) {
			FileUtils.deleteQuietly(outputXliff);
			throw new FilterServiceException(t);
		} finally {
			// The end event and listener removal run on success and on failure.
			XliffNotificationUtils.notifyEnd(notificationSupport);
			notificationSupport.unregisterListener(notificationListener);
		}
	}

	/**
	 * Passes IDMLFilter's datatype through XliffDatatypeEnum so callers see the normalized form.
	 */
	public String getDatatype() {
		String datatype = IDMLFilter.getDatatype();
		return XliffDatatypeEnum.normalizeDatatype(datatype);

	}

	/**
	 * Builds a new map on each call; the LinkedHashMap keeps options in the order they are put
	 * here. Each holder receives a type, a label, a list of allowed values (null for free-form
	 * STRING and FILE options), a default, and two boolean flags.
	 */
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {

		Map<String, ConfigurationValueHolder> ret = new LinkedHashMap<String, ConfigurationValueHolder>();
		ConfigurationValueHolder holder = null;

		List<Boolean> booleanList = new ArrayList<Boolean>();
		booleanList.add(true);
		booleanList.add(false);

		List<String> listTab = new ArrayList<String>();
		listTab.add("none");
		listTab.add("tag");
		listTab.add("break");

		// Same three choices as the tab list but a separate list; the defaults differ, "none" for
		// tabs and "tag" for this option.
		List<String> list2028 = new ArrayList<String>();
		list2028.add("none");
		list2028.add("tag");
		list2028.add("break");

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract locked layers", booleanList, true,
				false, false);
		ret.put("idml.extractLockedLayers", holder);

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract hidden layers", booleanList,
				false, false, false);
		ret.put("idml.extractHiddenLayers", holder);

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING, "Names of extractable hidden layers", null,
				"", false, true);
		ret.put("idml.extractableHiddenLayers", holder);

		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract hidden text", booleanList, false,
				false, false);
		ret.put("idml.extractHiddenText", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract bookmarks", booleanList, false,
				false, false);
		ret.put("idml.extractBookmarks", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract cross reference formats",
				booleanList, false, false, false);
		ret.put("idml.extractCrossReferenceFormats", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract index topics", booleanList, true,
				false, false);
		ret.put("idml.extractIndexTopics", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract index stories", booleanList,
				false, false, false);
		ret.put("idml.extractIndexStories", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Detect index stories", booleanList, true,
				false, false);
		ret.put("idml.detectIndexStories", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Delete leading", booleanList, false,
				false, false);
		ret.put("idml.deleteLeading", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Delete tracking", booleanList, true,
				false, false);
		ret.put("idml.deleteTracking", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Br breaks segment", booleanList, true,
				false, false);
		// This key is the one IDMLXliffConfigurationConverter fills from its "brExternal" entry.
		ret.put("idml.br.set.external", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING, "Tab character handling", listTab, "none",
				false, false);
		ret.put("idml.tab.strategy", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING, "Line separator char handling", list2028,
				"tag", false, false);
		ret.put("idml.2028.strategy", holder);
		// IDMLMerger reads this key with getString to find its font map file.
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.FILE, "Fontmapping file", null, false, false,
				true);
		ret.put("idml.fontmapping.file", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "Extract custom bullet text", booleanList,
				false, false, false);
		ret.put("idml.extractCustomBullets", holder);
		holder = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				"Extract resultText from TextVariableInstance", booleanList, false, false, false);
		ret.put("idml.extractTextVariables", holder);

		return ret;

	}

	/**
	 * Returns the shared empty unmodifiable map built in the static block.
	 */
	public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
		return _systemConfiguration;
	}

	/**
	 * Returns a new one-element list on each call, so callers may change it freely.
	 */
	public List<String> getPrettyNames() {
		List<String> ret = new ArrayList<>();
		ret.add(PRETTY_NAME_IDML);
		return ret;
	}

	public List<String> getSupportedExtensions() {
		List<String> ret = new ArrayList<>();
		ret.add(EXTENSION_IDML);
		return ret;
	}

	public Map<String, String> getPrettyNameExtensionPairs() {
		return PRETTY_NAME_EXTENSION_PAIRS;
	}

	public boolean isClonable() {
		return false;
	}

	/**
	 * Returns null when ContentDetectionHelper rejects the file; otherwise returns info that
	 * carries Integer.MAX_VALUE, this service, and the IDML name and extension.
	 */
	@Override
	public ContentDetectorInfo<FilterService> supports(File file, List<File> relatedFiles) {
		ContentDetectorInfo<FilterService> retval = null;

		boolean supported = ContentDetectionHelper.idmlFilterSupports(file);

		if (supported) {
			retval = new ContentDetectorInfo<>(Integer.MAX_VALUE, null, this);
			retval.setPrettyName(PRETTY_NAME_IDML);
			retval.setExtension(EXTENSION_IDML);
		}

		return retval;
	}

	/**
	 * Each call builds an independent service with a fresh writer and aligner.
	 */
	@Override
	public ContentDetector<FilterService> getNewInstance() {
		IdmlFilterServiceImpl instance = new IdmlFilterServiceImpl();
		return instance;
	}
}
