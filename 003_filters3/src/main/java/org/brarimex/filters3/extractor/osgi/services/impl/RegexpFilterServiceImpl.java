/*
 * Filter service for text files whose layout is described by a regexp rules file.
 * createXliffDocument runs a Converter with the regexp datatype and the configured rules file and
 * encodings, and align writes the translation back with a Merger. initializeContentDetection finds
 * the rules file, stores the configuration, registers the file with a ContentDetection and may
 * replace the default xml extension list. supports then requires converter.extractor.rulesfile to
 * name an existing file and asks the detector to score the input, so it returns null until such a
 * configuration has been stored.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.common.ContentDetection;
import org.brarimex.filters3.common.ContentDetectionInfo;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.merger.Merger;
import org.brarimex.filters3.tools.Converter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

/**
 * Text based filter service, driven by a regexp rules file.
 */
public class RegexpFilterServiceImpl extends AbstractFilterService {
	
	private static final String DATATYPE = "regexp";
	private static final String UTF_8 = StandardCharsets.UTF_8.name();
	private static final String EXTENSION_XML = "xml";
	private static final String PRETTY_NAME_XML = "Text based filter (*.xml)";
	
	private final Map<String, String> prettyNamesExtensionMap;
	private final List<String> prettyNames;
	private final List<String> extensions;
	/**
	 * Empty and unmodifiable, so this filter offers no system-level settings.
	 */
	private static Map<String, ConfigurationValueHolder> _systemConfiguration = Collections.unmodifiableMap(new LinkedHashMap<>());
			
	/**
	 * Starts with no rule files; initializeContentDetection adds them.
	 */
	private ContentDetection detector;	

	private Configuration _configuration;
	
	public RegexpFilterServiceImpl() {
		// The writer starts with no rules file name. Its initializeReader takes one from
		// filter.regexp.rules in the configuration, or keeps null.
		super(new RegexpDocumentWriter(null), new RegexpDocumentAligner());
		_configuration = new BaseConfiguration();
		detector = new ContentDetection(new ArrayList<>());
		
		prettyNamesExtensionMap = new HashMap<>();
		prettyNames = new ArrayList<>();
		extensions = new ArrayList<>();
		
		prettyNames.add(PRETTY_NAME_XML);
		extensions.add(EXTENSION_XML);

		prettyNamesExtensionMap.put(PRETTY_NAME_XML, EXTENSION_XML);
	}

	public void align(File sourceFile, XliffDocument xliffDocument,
			File targetFile, Configuration config,
			XliffNotificationListener listener)
			throws XliffNotificationException, FilterServiceException {
		if (xliffDocument == null) {
			throw new FilterServiceException("null xliff file");
		}
		if (targetFile == null) {
			throw new FilterServiceException("null target file");
		}
		// Target documents can only be built from XLIFF that uses hidden segments. This check runs
		// before any notification, so rejected input fires no start-save event.
		if (!xliffDocument.useHiddenSegments()) {
			throw new IllegalArgumentException(Messages.getString("FilterService.3"));
		}

		XliffNotificationSupport xn = new XliffNotificationSupport();
		xn.registerListener(listener);
		XliffNotificationUtils.notifyStartSave(xn);

		try {
			Merger merger = new Merger();
			merger.setXliffNotificationListener(listener);
			merger.setConfiguration(config);
			merger.writeDocument(xliffDocument, targetFile.getAbsolutePath(),
					UTF_8);
		} catch (Throwable e) {
			// Throwable is caught, so any failure removes the partly written target before being
			// wrapped.
			FileUtils.deleteQuietly(targetFile);
			throw new FilterServiceException(Messages.getString("FilterError.0"), e);
		} finally {
			XliffNotificationUtils.notifyEndSave(xn);
			xn.unregisterListener(listener);
		}
	}

	public XliffDocument createXliffDocument(File sourceFile,
			File targetXliffFile, Locale sourceLocale, Locale targetLocale,
			Configuration configuration, Integer paragraphsPerPage,
			XliffNotificationListener listener)
			throws XliffNotificationException, FilterServiceException {
		XliffNotificationSupport xn = new XliffNotificationSupport();
		xn.registerListener(listener);
		XliffNotificationUtils.notifyStart(xn);

		try {
			Converter converter = new Converter();
			converter.setXliffNotificationListener(listener);
			converter.setConfiguration(configuration);

			converter.setInputFile(sourceFile.getPath());
			converter.setLocale(sourceLocale);
			converter.setTargetLocale(targetLocale);

			// Absent encoding keys pass null to the Converter.
			converter.setIanaEncoding(configuration.getString(
					"converter.extractor.encoding", null));

			converter.setTargetEncoding(configuration.getString(
					"converter.extractor.targetencoding", null));

			// Set the extract filter configuration item
			converter.setRules(configuration.getString(
					"converter.extractor.rulesfile"));

			// Std text based filter.
			converter.setDatatype(DATATYPE);
			converter.setParagraphsPerPage(paragraphsPerPage);
			converter.setTargetXliffFile(targetXliffFile);

			return converter.extract();
		} catch (Throwable e) {
			FileUtils.deleteQuietly(targetXliffFile);
			throw new FilterServiceException(Messages.getString("FilterError.0"), e);
		} finally {
			XliffNotificationUtils.notifyEnd(xn);
			xn.unregisterListener(listener);
		}
	}

	public Configuration getContentDetectionConfiguration() {		
		// Returns the configuration stored by initializeContentDetection, or an empty
		// BaseConfiguration before that.
		return getConfiguration();
	}

	public String getDatatype() {
		return XliffDatatypeEnum.normalizeDatatype(DATATYPE);
	}

	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		return RegexpConfigurationHelper.getRegexpConfiguration();
	}
	
	public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
		return _systemConfiguration;
	}
	
	public List<String> getPrettyNames() {
		return prettyNames;
	}
	
	public List<String> getSupportedExtensions() {
		return extensions;
	}
	
	public Map<String, String> getPrettyNameExtensionPairs() {
		return prettyNamesExtensionMap;
	}

	public void initializeContentDetection(Configuration configuration) {
		// content detection config file
		String rulesFileName = configuration.getString("rules.file.regexp", null);
		// rules.file.regexp takes precedence; converter.extractor.rulesfile is the fallback.
		if (StringUtils.isBlank(rulesFileName)) {
			// if not content detection, then check converter
			rulesFileName = configuration.getString("converter.extractor.rulesfile", null);
			// On this early return, the stored configuration, the detector and the extensions stay
			// as they were.
			if (StringUtils.isBlank(rulesFileName)) {
				// if no converter rule file, then exit
				return;
			}
		}
		
		// supports reads converter.extractor.rulesfile from this configuration, not
		// rules.file.regexp. A configuration that gives only rules.file.regexp therefore still
		// makes supports return null.
		setConfiguration(configuration);
		
		// Each call adds another rule file to the detector.
		detector.addRuleFile(new File(rulesFileName));
		setClone(true);
		
		// Empty when the key is absent, in which case the xml default stays.
		List<String> configuredExtensions = Arrays.stream(configuration.getStringArray("converter.extractor.extension"))
				  								  .collect(Collectors.toList());

		if (CollectionUtils.isNotEmpty(configuredExtensions)) {
			this.extensions.clear();
			this.prettyNames.clear();
			this.prettyNamesExtensionMap.clear();
			
			for (String extension : configuredExtensions) {
				
				if (extension == null) {
					throw new RuntimeException(Messages.getString("FilterService.1"));
				}
				
				// Duplicates are rejected; for example, txt, log, txt fails on the third entry.
				if (this.extensions.contains(extension)) {
					throw new RuntimeException(String.format(Messages.getString("FilterService.2"), extension));
				}
				
				// For example, txt gives Text based filter (*.txt).
				String prettyName = "Text based filter (*."+extension+")";
				extensions.add(extension);
				prettyNames.add(prettyName);
				prettyNamesExtensionMap.put(prettyName, extension);
				
			}
		}
	}
	
	public boolean hasDefaultConfiguration() {
		return false;
	}

	public boolean isClonable() {
		return true;
	}

	public ContentDetectorInfo<FilterService> supports(File file, List<File> subRules) {
		String extension = FilenameUtils.getExtension(file.getName()).toLowerCase(java.util.Locale.ROOT);
		
		String ruleFile = getConfiguration().getString("converter.extractor.rulesfile", null);
		// No configured rules file, or one that is missing on disk, means the file is not
		// supported.
		if (!StringUtils.isBlank(ruleFile)) {
			if (!new File(ruleFile).exists()) {
				return null;
			}
		} else {
			return null;
		}
		
		// Copies the caller's list, treating null as empty, before appending the configured rules
		// file, so the caller's list is left untouched.
		ArrayList<File> temp = new ArrayList<>(subRules == null ? Collections.emptyList() : subRules);
		temp.add(new File(ruleFile));

		ContentDetectionInfo info = detector.supports(file, temp);
		if (info == null) {
			return null;
		}

		// The score and the matching rule file come from the detector.
		ContentDetectorInfo<FilterService> result = new ContentDetectorInfo<FilterService>(info.getScore(), info.getRuleFile(), this);
		result.setExtension(StringUtils.defaultIfBlank(extension, "(no extension)"));
		// Always the xml pretty name, whatever the file's extension.
		result.setPrettyName(PRETTY_NAME_XML);

		return result;
	}
	
	private Configuration getConfiguration() {
		return _configuration;
	}

	private void setConfiguration(Configuration configuration) {
		_configuration = configuration;
	}
	
	@Override
	public ContentDetector<FilterService> getNewInstance() {
		// Fresh unconfigured instance, with no rule files and the default extensions.
		RegexpFilterServiceImpl filter = new RegexpFilterServiceImpl();
		return filter;
	}
}
