/*
 * Handles Java properties files for the translation pipeline: createXliffDocument runs a Converter
 * over the source to build an XLIFF document, and align runs a Merger to write the translated
 * document back out. initializeContentDetection picks the javaprop datatype from a configured
 * subtype label through the two switch-based mappers. createXliffDocument, getDatatype and
 * getPossibleConfigurations all read that datatype field. The extension list, the pretty-name list
 * and the map pairing them start with the single properties entry and can be replaced from
 * configuration. supports accepts a file by content alone and reports the maximum score.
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
import org.brarimex.foundation3.core.utils.LinkedProperties;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

public class JavaPropFilterServiceImplOld extends AbstractFilterService {
	
	/**
	 * Base datatype. The other three datatypes add the suffixes -html, -msg and -text to it, as
	 * the two mappers at the end show.
	 */
	private static final String DATATYPE = "javaprop";
	private static final String EXTENSION_PROPERTIES = "properties";
	private static final String PRETTY_NAME_PROPERTIES = "Java Properties (*.properties)";
	
	/**
	 * Configuration key javaprop.datatype. Its value must be one of the four subtype labels below.
	 */
	public static final String CONFIG_JAVAPROP_SUBTYPE = DATATYPE + ".datatype";

	public static final String SUBTYPE_JAVAPROP = "Standard Java Properties";
	public static final String SUBTYPE_JAVAPROP_HTML = "Properties are HTML";
	public static final String SUBTYPE_JAVAPROP_MSG = "Properties are MessageFormat";
	public static final String SUBTYPE_JAVAPROP_TEXT = "Properties are plain text";
	
	/**
	 * The four subtype labels, in this order, offered as the allowed values of the subtype
	 * setting.
	 */
	public static final ArrayList<String> _subtypes;
	
	private final Map<String, String> prettyNamesExtensionMap;
	/**
	 * prettyNames and extensions are kept in step: entry i of one belongs to entry i of the other,
	 * and getPrettyName relies on this.
	 */
	private final List<String> prettyNames;
	private final List<String> extensions;
	
	/**
	 * Empty and unmodifiable, so this filter offers no system-level settings.
	 */
	private static Map<String, ConfigurationValueHolder> _systemConfiguration;
			
	private Configuration _configuration; 

	/**
	 * Starts as javaprop and is replaced by initializeContentDetection. createXliffDocument passes
	 * it to the Converter, so it decides which flavour of extraction runs.
	 */
	private String _datatype;
	
	static {
		_subtypes = new ArrayList<String>();
		_subtypes.add(SUBTYPE_JAVAPROP);
		_subtypes.add(SUBTYPE_JAVAPROP_HTML);
		_subtypes.add(SUBTYPE_JAVAPROP_MSG);
		_subtypes.add(SUBTYPE_JAVAPROP_TEXT);
		
		_systemConfiguration = Collections.unmodifiableMap(new LinkedHashMap<>());
	}
	
	public JavaPropFilterServiceImplOld() {
		super(new JavaPropDocumentWriterOld(), new JavaPropDocumentAlignerOld());
		
		_configuration = new BaseConfiguration();
		_datatype = DATATYPE;
		prettyNamesExtensionMap = new HashMap<>();
		prettyNames = new ArrayList<>();
		extensions = new ArrayList<>();
		
		prettyNames.add(PRETTY_NAME_PROPERTIES);
		extensions.add(EXTENSION_PROPERTIES);

		prettyNamesExtensionMap.put(PRETTY_NAME_PROPERTIES, EXTENSION_PROPERTIES);
	}

	/**
	 * Writes the translated document through a Merger in UTF-8, wrapped in start-save and end-save
	 * notifications to the given listener.
	 */
	public void align(File sourceFile, XliffDocument xliffDocument,
			File targetFile, Configuration config,
			XliffNotificationListener listener)
			throws XliffNotificationException, FilterServiceException {
		XliffNotificationSupport xn = new XliffNotificationSupport();
		xn.registerListener(listener);
		XliffNotificationUtils.notifyStartSave(xn);

		try {
			Merger merger = new Merger();
			merger.setXliffNotificationListener(listener);
			merger.setConfiguration(config);
			merger.writeDocument(xliffDocument, targetFile.getAbsolutePath(),
					"UTF-8");
		} catch (Throwable e) {
			// Throwable is caught, so any failure, Errors included, removes the partly written
			// target before being rethrown as FilterServiceException.
			FileUtils.deleteQuietly(targetFile);
			throw new FilterServiceException(Messages.getString("FilterError.0"), e);
		} finally {
			// Runs on success and on failure, so the listener always gets the end event and is
			// then unregistered.
			XliffNotificationUtils.notifyEndSave(xn);
			xn.unregisterListener(listener);
		}
	}

	/**
	 * Extracts the source into an XLIFF document. The Converter gets the current _datatype, so the
	 * subtype chosen in initializeContentDetection (for example javaprop-html) shapes the result.
	 */
	public XliffDocument createXliffDocument(File sourceFile,
			File targetXliffFile, Locale sourceLocale, Locale targetLocale,
			Configuration configuration, Integer paragraphsPerPage,
			XliffNotificationListener listener)
			throws XliffNotificationException, FilterServiceException {
		XliffNotificationSupport xn = new XliffNotificationSupport();
		xn.registerListener(listener);
		XliffNotificationUtils.notifyStart(xn);

		try {
			final Converter converter = new Converter();
			converter.setXliffNotificationListener(listener);
			converter.setConfiguration(configuration);

			converter.setInputFile(sourceFile.getPath());
			converter.setLocale(sourceLocale);
			converter.setTargetLocale(targetLocale);

			// No extra rules are passed for javaprop
			Properties props = new LinkedProperties();
			converter.setRules(props);
			converter.setDatatype(_datatype);
			converter.setParagraphsPerPage(paragraphsPerPage);
			converter.setTargetXliffFile(targetXliffFile);

			return converter.extract();
		} catch (Throwable e) {
			// Removes any partial XLIFF output before the error is wrapped.
			FileUtils.deleteQuietly(targetXliffFile);
			throw new FilterServiceException(Messages.getString("FilterError.0"), e);
		} finally {
			XliffNotificationUtils.notifyEnd(xn);
			xn.unregisterListener(listener);
		}
	}

	public Configuration getContentDetectionConfiguration() {
		return _configuration;
	}
	
	public String getDatatype() {
		return XliffDatatypeEnum.normalizeDatatype(_datatype);
	}

	public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();
		// Single entry keyed by CONFIG_JAVAPROP_SUBTYPE. Its current value is the label for
		// _datatype; for example, javaprop-msg gives Properties are MessageFormat.
		ConfigurationValueHolder temp = new ConfigurationValueHolder(
				ConfigurationTypesEnum.STRING, "Property format", _subtypes,
				dataTypeToSubType(_datatype), true, false);
		result.put(CONFIG_JAVAPROP_SUBTYPE, temp);
		return result;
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
		setClone(true);
	
		_configuration = configuration;
		
		// A missing key falls back to the standard label, which maps to javaprop. A label outside
		// the four makes subTypeToDataType throw.
		String subtype = configuration.getString(CONFIG_JAVAPROP_SUBTYPE, SUBTYPE_JAVAPROP);
		_datatype = subTypeToDataType(subtype);
		
		// Commons Configuration returns an empty array for an absent key. The list is then empty
		// and the defaults are kept.
		List<String> configuredExtensions = Arrays.stream(configuration.getStringArray("converter.extractor.extension"))
												  .collect(Collectors.toList());
		
		if (CollectionUtils.isNotEmpty(configuredExtensions)) {
			// All three collections are cleared together so they stay in step while being
			// refilled.
			this.extensions.clear();
			this.prettyNames.clear();
			this.prettyNamesExtensionMap.clear();
			
			for (String extension : configuredExtensions) {
				
				if (extension == null) {
					throw new RuntimeException(Messages.getString("FilterService.1"));
				}
				
				// Duplicates are rejected; for example, properties listed twice fails on the
				// second entry.
				if (this.extensions.contains(extension)) {
					throw new RuntimeException(String.format(Messages.getString("FilterService.2"), extension));
				}
				
				// For example, the extension props gives the pretty name Java Properties
				// (*.props).
				String prettyName = "Java Properties (*."+extension+")";
				extensions.add(extension);
				prettyNames.add(prettyName);
				prettyNamesExtensionMap.put(prettyName, extension);
				
			}
		}
	}
	
	public boolean isClonable() {
		return true;
	}

	public ContentDetectorInfo<FilterService> supports(File file, List<File> subRules) {
		// Lower-cased with the root locale, so the later list lookup does not depend on the
		// default locale; for example, Foo.PROPERTIES gives properties.
		String extension = FilenameUtils.getExtension(file.getName()).toLowerCase(java.util.Locale.ROOT);
		// Acceptance rests on content detection alone. The extension only fills in the display
		// fields of the result.
		if (!ContentDetectionJavaProp.supports(file)) {
			return null;
		}
		
		// Maximum score and no rule file.
		ContentDetectorInfo<FilterService> result = new ContentDetectorInfo<FilterService>(Integer.MAX_VALUE, null, this);
		result.setExtension(StringUtils.defaultIfBlank(extension, "(no extension)"));
		result.setPrettyName(getPrettyName(extension));

		return result;
	}
	
	private String getPrettyName(String extension) {
		int index = this.extensions.indexOf(extension);
		// An extension that is not in the list, such as txt, gets the default properties pretty
		// name. The size check guards the lookup into the parallel list.
		if ((index < 0) || (index >= this.prettyNames.size())) {
			return PRETTY_NAME_PROPERTIES;
		} else {
			return this.prettyNames.get(index);
		}
	}
	
	static String dataTypeToSubType(String datatype) {
		// Reverse of subTypeToDataType. Anything other than the four datatypes throws.
		switch (datatype) {
		case DATATYPE:
			return SUBTYPE_JAVAPROP;
		case DATATYPE+"-html":
			return SUBTYPE_JAVAPROP_HTML;
		case DATATYPE+"-msg":
			return SUBTYPE_JAVAPROP_MSG;
		case DATATYPE+"-text":
			return SUBTYPE_JAVAPROP_TEXT;
		default:
			throw new RuntimeException("Unrecognized Javaprop data type `" + datatype + "'");
		}
	}
	
	static String subTypeToDataType(String subtype) {
		switch (subtype) {
		case SUBTYPE_JAVAPROP:
			return DATATYPE;
		case SUBTYPE_JAVAPROP_HTML:
			return DATATYPE+"-html";
		case SUBTYPE_JAVAPROP_MSG:
			return DATATYPE+"-msg";
		case SUBTYPE_JAVAPROP_TEXT:
			return DATATYPE+"-text";
		default:
			throw new RuntimeException("Unrecognized Javaprop type `" + subtype + "'");
		}
	}

	@Override
	public ContentDetector<FilterService> getNewInstance() {
		// Fresh instance with the default datatype and extensions. Nothing configured on this
		// instance is carried over.
		JavaPropFilterServiceImplOld filter = new JavaPropFilterServiceImplOld();
		return filter;
	}
}
