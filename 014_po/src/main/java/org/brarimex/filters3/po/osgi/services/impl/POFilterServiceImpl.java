package org.brarimex.filters3.po.osgi.services.impl;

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
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.po.ContentDetectionHelper;
import org.brarimex.filters3.po.Messages;
import org.brarimex.filters3.po.filter.POFilter;
import org.brarimex.filters3.po.merge.POMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

public class POFilterServiceImpl extends AbstractFilterService {
	/**
	 * The pretty name
	 */
	public static final String PRETTY_NAME_PO = "PO files (*.po)";
	/**
	 * The extension
	 */
	public static final String EXTENSION_PO = "po";

	private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS;

	static {
		PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();
		PRETTY_NAME_EXTENSION_PAIRS.put(POFilterServiceImpl.PRETTY_NAME_PO, POFilterServiceImpl.EXTENSION_PO);
	}

	// There are no system wide configuration values.
	private Map<String, ConfigurationValueHolder> _systemConfiguration = Collections
			.unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

	// There are no configuration values.
	private Map<String, ConfigurationValueHolder> _configuration = Collections
			.unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

	/**
	 * The constructor is responsible for setting the PODocumentWriter and PODocumentAligner to be used by the base
	 * class.
	 */
	public POFilterServiceImpl() {
		super(new PODocumentWriter(), new PODocumentAligner());
	}

	/**
	 * Aligns the specified <code>xliffDocument</code> into the <code>targetFile</code>.
	 * 
	 * @param originalXliffFile
	 * @param xliffDocument
	 *            The document to be aligned.
	 * @param targetFile
	 *            The aligned target file.
	 * @param configuration
	 * @param listener
	 *            may be <code>null</code>
	 * @throws org.brarimex.foundation3.xliff.notification.XliffNotificationException
	 * @throws org.brarimex.filters3.filterservice.FilterServiceException
	 */
	@Override
	public void align(File originalXliffFile, XliffDocument xliffDocument, File targetFile, Configuration configuration,
			XliffNotificationListener listener) throws XliffNotificationException, FilterServiceException {
		if (xliffDocument == null) {
			throw new FilterServiceException("null xliff file");
		}

		if (targetFile == null) {
			throw new FilterServiceException("null target file");
		}

		// The PO merge depends on hidden segments in the document, so anything else is rejected
		// before notifications start.
		if (!xliffDocument.useHiddenSegments()) {
			throw new IllegalArgumentException(Messages.getString("POAligner.0"));
		}

		XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();

		xliffNotificationSupport.registerListener(listener);

		// From here on, every start notification is matched by an end notification and the
		// listener is unregistered in the finally block, even when the merge fails.
		XliffNotificationUtils.notifyStartSave(xliffNotificationSupport);

		try {
			POMerger merger = new POMerger();
			merger.setConfiguration(configuration);
			merger.setListener(listener);
			merger.align(xliffDocument, targetFile);
		} catch (Throwable ex) {
			FileUtils.deleteQuietly(targetFile);
			throw new FilterServiceException(ex);
		} finally {
			XliffNotificationUtils.notifyEndSave(xliffNotificationSupport);
			xliffNotificationSupport.unregisterListener(listener);
		}
	}

	@Override
	public XliffDocument createXliffDocument(File sourceFile, File targetXliffFile, Locale sourceLocale, Locale targetLocale,
			Configuration configuration, Integer paragraphsPerPage, XliffNotificationListener listener)
			throws XliffNotificationException, FilterServiceException {
		if (sourceFile == null) {
			throw new FilterServiceException("null source file");
		}

		if (targetXliffFile == null) {
			throw new FilterServiceException("null output file");
		}

		if (sourceLocale == null) {
			throw new FilterServiceException("null source locale");
		}

		XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();

		xliffNotificationSupport.registerListener(listener);

		XliffNotificationUtils.notifyStart(xliffNotificationSupport);

		// Progress is reported as complete before conversion runs; there are no intermediate
		// percentage steps.
		XliffNotificationUtils.notifyPercentage(xliffNotificationSupport, 1, 1);

		try {
			POFilter filter = new POFilter();
			filter.setConfiguration(configuration);
			filter.setSourceLocale(sourceLocale);
			filter.setTargetLocale(targetLocale);
			filter.setParagraphsPerPage(paragraphsPerPage);
			return filter.convertDocument(sourceFile.getAbsolutePath(), targetXliffFile);
		} catch (Throwable ex) {
			FileUtils.deleteQuietly(targetXliffFile);
			throw new FilterServiceException(ex);
		} finally {
			XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
			xliffNotificationSupport.unregisterListener(listener);
		}
	}

	@Override
	public String getDatatype() {
		return XliffDatatypeEnum.normalizeDatatype(POFilter.getDatatype());
	}

	/**
	 * Returns a Map<String, ConfigurationValueHolder instance.
	 * 
	 * @return a Map<String, ConfigurationValueHolder instance.
	 */
	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		final Map<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();

		// The newline strategy may be "none", "tag" or "break", and defaults to "none".
		final List<String> newlineStrategies = Arrays.asList("none", "tag", "break");
		final ConfigurationValueHolder newlineStrategyConfiguration = new ConfigurationValueHolder(
				ConfigurationTypesEnum.STRING, "Newline strategy", newlineStrategies, "none", false, false);
		result.put("po.newline.strategy", newlineStrategyConfiguration);

		return result;
	}

	/**
	 * Returns a Map<String, ConfigurationValueHolder> object which contains the possible system-wide configuration values. For
	 * this POFilterServiceImpl the map is empty since there are no configuration values which can be used.
	 * 
	 * @return a Map<String, ConfigurationValueHolder> object which contains the possible system-wide configuration values.
	 */
	@Override
	public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
		return _systemConfiguration;
	}

	/**
	 * Returns a list of all "pretty names" supported by this implementation.
	 * 
	 * @return a list of all "pretty names" supported by this implementation.
	 */
	@Override
	public List<String> getPrettyNames() {
		List<String> prettyNames = new ArrayList<String>();

		prettyNames.add(POFilterServiceImpl.PRETTY_NAME_PO);

		return prettyNames;
	}

	/**
	 * Returns a list of all extensions supported by this implementation.
	 * 
	 * @return a list of all extensions supported by this implementation.
	 */
	@Override
	public List<String> getSupportedExtensions() {
		List<String> extensions = new ArrayList<String>();

		extensions.add(POFilterServiceImpl.EXTENSION_PO);

		return extensions;
	}

	@Override
	public Map<String, String> getPrettyNameExtensionPairs() {
		// The shared static map is returned directly, so callers can modify it for every instance.
		return POFilterServiceImpl.PRETTY_NAME_EXTENSION_PAIRS;
	}

	@Override
	public XliffDocument getXliffDocument() {
		return null;
	}

	@Override
	public boolean isClonable() {
		return false;
	}

	/**
	 * This method checks if the PO content detector supports the file.
	 * 
	 * @param fileCandidate
	 * @param subRules
	 * @return the detector info, or <code>null</code> if the file is not supported
	 */
	@Override
	public ContentDetectorInfo<FilterService> supports(File fileCandidate, List<File> subRules) {
		ContentDetectorInfo<FilterService> info = null;

		boolean supportsFile = ContentDetectionHelper.poFilterSupports(fileCandidate);

		if (supportsFile) {
			// Integer.MAX_VALUE is passed as the priority value of the match whenever
			// ContentDetectionHelper accepts the file.
			info = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, POFilterServiceImpl.this);

			info.setPrettyName(POFilterServiceImpl.PRETTY_NAME_PO);
			info.setExtension(POFilterServiceImpl.EXTENSION_PO);
		}
		return info;
	}

	public ContentDetector<FilterService> getNewInstance() {
		ContentDetector<FilterService> filter = new POFilterServiceImpl();
		return filter;
	}

}
