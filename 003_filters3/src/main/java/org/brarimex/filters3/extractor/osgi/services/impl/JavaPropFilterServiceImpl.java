/*
 * Provides the Java properties filter service. createXliffDocument extracts a source file into
 * XLIFF through Converter, and align writes a translated XLIFF document back to a target file
 * through Merger. The constructor registers JavaPropDocumentWriter and JavaPropDocumentAligner
 * with the base class and starts with the single extension "properties".
 * initializeContentDetection may replace that extension and pretty-name set. supports uses the
 * resulting set to label files that ContentDetectionJavaProp accepts. getPossibleConfigurations
 * describes the same keys that extraction copies into converter rules.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.ContentDetectionJavaProp;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.merger.Merger;
import org.brarimex.filters3.tools.Converter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.configuration.ConfigurationHelper;
import org.brarimex.foundation3.core.utils.LinkedProperties;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

/**
 * The Java Properties filter.
 */
public class JavaPropFilterServiceImpl extends AbstractFilterService {

	/**
	 * Datatype handed to the converter during extraction and, after normalization, reported by
	 * getDatatype.
	 */
	private static final String DATATYPE = "generic-prop";

	// --- Property Configuration
	public static final String CONFIG_EXTRACT_CUSTOM_PROPERTYNAME_AS_CONTEXT = "generic.properties.stringid.as.context.attribute";
	/**
	 * Each key is used both as a configuration name and, unchanged, as a rule name when
	 * createXliffDocument copies values into converter rules.
	 */
	public static final String CONFIG_PARSE_HTML = "generic.properties.parse-html";
	public static final String CONFIG_BREAK_ON_ESP_NEWLINE = "generic.properties.esp-newline-chars";
	public static final String CONFIG_BREAK_ON_NEWLINE = "generic.properties.break-on-newline";
	public static final String CONFIG_DECODE_UNICODE = "generic.properties.decode-unicode";
	public static final String CONFIG_INLINE_TAG_REGEX = "generic.properties.inline-tag-regex";
	public static final String CONFIG_EXTERNAL_TAG_REGEX = "generic.properties.external-tag-regex";

	private final Map<String, String> prettyNamesExtensionMap = new HashMap<>();

	/**
	 * Index-aligned with extensions: entry i of prettyNames belongs to entry i of extensions, and
	 * getPrettyName relies on this pairing.
	 */
	private final List<String> prettyNames = new ArrayList<>();

	private final List<String> extensions = new ArrayList<>();

	/**
	 * An empty, unmodifiable map, so callers of getPossibleSystemConfigurations cannot add entries
	 * (put throws UnsupportedOperationException).
	 */
	private static Map<String, ConfigurationValueHolder> _systemConfiguration = Collections
			.unmodifiableMap(new LinkedHashMap<String, ConfigurationValueHolder>());

	/**
	 * Stays an empty BaseConfiguration until initializeContentDetection replaces it.
	 */
	private Configuration _configuration = new BaseConfiguration();

	private String _datatype = DATATYPE;

	private static final String PRETTY_NAME_PROPERTIES = "Java Properties (*.properties)";
	private static final String EXTENSION_PROPERTIES = "properties";

	public JavaPropFilterServiceImpl() {
		super(new JavaPropDocumentWriter(), new JavaPropDocumentAligner());

		prettyNames.add(PRETTY_NAME_PROPERTIES);
		extensions.add(EXTENSION_PROPERTIES);
		prettyNamesExtensionMap.put(PRETTY_NAME_PROPERTIES, EXTENSION_PROPERTIES);
	}

	@Override
	public void align(File xliffFile, XliffDocument xliffDocument, File targetFile, Configuration configuration,
			XliffNotificationListener xliffNotificationListener)
			throws XliffNotificationException, FilterServiceException {
		if (xliffDocument == null) {
			throw new FilterServiceException("null xliff file");
		}

		if (targetFile == null) {
			throw new FilterServiceException("null target file");
		}

		// A document without hidden segments is rejected with IllegalArgumentException rather than
		// FilterServiceException.
		if (xliffDocument.useHiddenSegments() == false) {
			throw new IllegalArgumentException(Messages.getString("FilterService.3"));
		}

		XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
		xliffNotificationSupport.registerListener(xliffNotificationListener);
		XliffNotificationUtils.notifyStartSave(xliffNotificationSupport);

		try {
			final Merger merger = new Merger();
			merger.setXliffNotificationListener(xliffNotificationListener);
			merger.setConfiguration(configuration);
			merger.writeDocument(xliffDocument, targetFile.getAbsolutePath(), "UTF-8");

		} catch (Throwable t) {
			// Any failure, including an Error, deletes the partly written target file and is
			// wrapped in FilterServiceException.
			FileUtils.deleteQuietly(targetFile);

			throw new FilterServiceException(Messages.getString("FilterError.0"), t);
		} finally {
			// Runs on success and on failure, so the listener always gets the end-save event and
			// is then unregistered.
			XliffNotificationUtils.notifyEndSave(xliffNotificationSupport);
			xliffNotificationSupport.unregisterListener(xliffNotificationListener);
		}
	}

	@Override
	public XliffDocument createXliffDocument(final File sourceFile, final File targetXliffFile, Locale sourceLocale, Locale targetLocale,
			Configuration configuration, Integer paragraphsPerPage, XliffNotificationListener xliffNotificationListener)
			throws XliffNotificationException, FilterServiceException {
		// The listener is registered before notifyStart so that it receives the start event. The
		// finally block unregisters it.
		XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
		xliffNotificationSupport.registerListener(xliffNotificationListener);
		XliffNotificationUtils.notifyStart(xliffNotificationSupport);

		try {
			final Converter converter = new Converter();
			converter.setXliffNotificationListener(xliffNotificationListener);
			converter.setConfiguration(configuration);
			converter.setInputFile(sourceFile.getPath());
			converter.setLocale(sourceLocale);
			converter.setTargetLocale(targetLocale);

			// Setting the encoding of the input stream.
			converter.setIanaEncoding(configuration.getString("converter.extractor.encoding", null));
			converter.setTargetEncoding(configuration.getString("converter.extractor.targetencoding", null));

			// A configured rules file takes precedence, and the individual generic.properties keys
			// below are then ignored.
			final String rulesfile = configuration.getString("converter.extractor.rulesfile", null);

			if (rulesfile != null) {
				converter.setRules(rulesfile);

			} else {
				// Copy only the configured properties settings into the rules
				final Properties rules = new LinkedProperties();
				// Only keys that have a value are copied, so unset keys are left out of the rules
				// entirely.
				String temp = configuration.getString(CONFIG_PARSE_HTML, null);
				if (temp != null) {
					rules.setProperty(CONFIG_PARSE_HTML, temp);
				}
				temp = configuration.getString(CONFIG_BREAK_ON_NEWLINE, null);
				if (temp != null) {
					rules.setProperty(CONFIG_BREAK_ON_NEWLINE, temp);
				}
				temp = configuration.getString(CONFIG_DECODE_UNICODE, null);
				if (temp != null) {
					rules.setProperty(CONFIG_DECODE_UNICODE, temp);
				}
				// Multi-valued keys are collapsed into one string by
				// ConfigurationHelper.getStringArrayAsString before they are stored as a rule.
				temp = ConfigurationHelper.getStringArrayAsString(configuration, CONFIG_BREAK_ON_ESP_NEWLINE, null);
				if (temp != null) {
					rules.setProperty(CONFIG_BREAK_ON_ESP_NEWLINE, temp);
				}
				temp = ConfigurationHelper.getStringArrayAsString(configuration, CONFIG_INLINE_TAG_REGEX, null);
				if (temp != null) {
					rules.setProperty(CONFIG_INLINE_TAG_REGEX, temp);
				}
				temp = ConfigurationHelper.getStringArrayAsString(configuration, CONFIG_EXTERNAL_TAG_REGEX, null);
				if (temp != null) {
					rules.setProperty(CONFIG_EXTERNAL_TAG_REGEX, temp);
				}
				temp = ConfigurationHelper.getStringArrayAsString(configuration, CONFIG_EXTRACT_CUSTOM_PROPERTYNAME_AS_CONTEXT,
						null);
				if (temp != null) {
					rules.setProperty(CONFIG_EXTRACT_CUSTOM_PROPERTYNAME_AS_CONTEXT, temp);
				}

				converter.setRules(rules);
			}
			converter.setDatatype(_datatype);
			converter.setParagraphsPerPage(paragraphsPerPage);
			converter.setTargetXliffFile(targetXliffFile);

			return converter.extract();
		} catch (Throwable t) {
			// Removes any partial XLIFF output before the Throwable is wrapped in
			// FilterServiceException.
			FileUtils.deleteQuietly(targetXliffFile);

			throw new FilterServiceException(Messages.getString("FilterError.0"), t);
		} finally {
			XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
			xliffNotificationSupport.unregisterListener(xliffNotificationListener);
		}
	}

	@Override
	public Configuration getContentDetectionConfiguration() {
		return _configuration;
	}

	@Override
	public String getDatatype() {
		// _datatype is never reassigned here, so this always normalizes "generic-prop".
		return XliffDatatypeEnum.normalizeDatatype(_datatype);
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		// Starts from the shared regexp configuration. Each put below adds a filter-specific entry
		// or replaces a base entry that has the same key.
		final Map<String, ConfigurationValueHolder> result = RegexpConfigurationHelper.getBaseRegexpConfiguration();

		// The boolean entries are offered TRUE and FALSE as choices. The ESP entry suggests the
		// single value ".!?:".
		final ArrayList<Boolean> booleanValues = new ArrayList<Boolean>();
		booleanValues.add(Boolean.TRUE);
		booleanValues.add(Boolean.FALSE);

		final ArrayList<String> espValues = new ArrayList<String>();
		espValues.add(".!?:");

		ConfigurationValueHolder temp = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING,
				"extract custom property name as context ID", null, StringUtils.EMPTY, true, true);
		result.put(CONFIG_EXTRACT_CUSTOM_PROPERTYNAME_AS_CONTEXT, temp);

		temp = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "parse HTML tags", booleanValues,
				Boolean.FALSE, true, false);
		result.put(CONFIG_PARSE_HTML, temp);

		temp = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING,
				"list of ESP characters that, when followed by \\n, cause a skeletal break", espValues,
				StringUtils.EMPTY, false, true);
		result.put(CONFIG_BREAK_ON_ESP_NEWLINE, temp);

		temp = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN,
				"treat line continuations as external breaks", booleanValues, Boolean.TRUE, true, false);
		result.put(CONFIG_BREAK_ON_NEWLINE, temp);

		temp = new ConfigurationValueHolder(ConfigurationTypesEnum.BOOLEAN, "decode Java-style Unicode escapes",
				booleanValues, Boolean.TRUE, true, false);
		result.put(CONFIG_DECODE_UNICODE, temp);

		temp = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING, "internal tag regexp", null,
				StringUtils.EMPTY, false, true);
		result.put(CONFIG_INLINE_TAG_REGEX, temp);

		temp = new ConfigurationValueHolder(ConfigurationTypesEnum.STRING, "external tag regexp", null,
				StringUtils.EMPTY, false, true);
		result.put(CONFIG_EXTERNAL_TAG_REGEX, temp);

		return result;
	}

	@Override
	public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
		return _systemConfiguration;
	}

	/**
	 * Returns the live list, not a copy, so callers see later changes made by
	 * initializeContentDetection. The same holds for the two getters below.
	 */
	@Override
	public List<String> getPrettyNames() {
		return prettyNames;
	}

	@Override
	public List<String> getSupportedExtensions() {
		return extensions;
	}

	@Override
	public Map<String, String> getPrettyNameExtensionPairs() {
		return prettyNamesExtensionMap;
	}

	@Override
	public void initializeContentDetection(final Configuration configuration) {
		setClone(true);

		_configuration = configuration;
		// Commons Configuration returns an empty array for a missing key. In that case the default
		// "properties" set is kept.
		List<String> configuredExtensions = Arrays
				.stream(configuration.getStringArray("converter.extractor.extension")).collect(Collectors.toList());

		if (CollectionUtils.isNotEmpty(configuredExtensions)) {
			// All three collections are cleared together so they stay index-aligned. If a null or
			// duplicate entry throws, they are left partly rebuilt.
			extensions.clear();
			prettyNames.clear();
			prettyNamesExtensionMap.clear();
			for (String extension : configuredExtensions) {
				if (extension == null) {
					throw new RuntimeException(Messages.getString("FilterService.1"));
				} else if (extensions.contains(extension)) {
					throw new RuntimeException(String.format(Messages.getString("FilterService.2"), extension));
				}

				// For example, configured extensions "properties" and "txt" produce "Java
				// Properties (*.properties)" and "Java Properties (*.txt)".
				final String prettyName = "Java Properties (*." + extension + ")";
				extensions.add(extension);
				prettyNames.add(prettyName);
				prettyNamesExtensionMap.put(prettyName, extension);
			}
		}
	}

	@Override
	public boolean isClonable() {
		return true;
	}

	@Override
	public ContentDetectorInfo<FilterService> supports(File contentFile, List<File> subRules) {
		// The file name's extension is lowercased with the ROOT locale. Acceptance, however,
		// depends only on ContentDetectionJavaProp, not on the extension.
		String extension = FilenameUtils.getExtension(contentFile.getName()).toLowerCase(java.util.Locale.ROOT);
		if (!ContentDetectionJavaProp.supports(contentFile)) {
			return null;
		}
		ContentDetectorInfo<FilterService> result;
		result = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
		// A file with no extension is labelled "(no extension)".
		result.setExtension(StringUtils.defaultIfBlank(extension, "(no extension)"));
		result.setPrettyName(getPrettyName(extension));

		return result;
	}

	private String getPrettyName(String extension) {
		// The lookup uses the lowercased extension, so a configured extension such as "PROPS"
		// never matches and "x.PROPS" falls back to the default pretty name.
		final int index = extensions.indexOf(extension);
		// The size check guards against prettyNames being shorter than extensions. An unknown
		// extension also falls back to the default.
		if (index >= 0 && index < prettyNames.size()) {
			return prettyNames.get(index);
		}

		return PRETTY_NAME_PROPERTIES;
	}

	@Override
	public ContentDetector<FilterService> getNewInstance() {
		// The new instance has only the default extension set and an empty content-detection
		// configuration, so initializeContentDetection must be called on it again to apply
		// configured extensions.
		final JavaPropFilterServiceImpl filter = new JavaPropFilterServiceImpl();
		return filter;
	}
}
