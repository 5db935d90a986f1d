/*
 * Feeds a properties source file through Converter with the generic-prop datatype and hands each
 * extracted paragraph to a callback supplied by the caller. initializeReader stores the file,
 * locale and configuration. startReader builds the converter from them and turns every
 * configuration entry into a rule. closeReader clears the stored references. startReader
 * dereferences sourceFile and configuration, so it must run after initializeReader and before
 * closeReader.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.tools.Converter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.LinkedProperties;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * JavaPropDocumentWriter implementation
 *
 */
public class JavaPropDocumentWriter implements XliffParagraphReader {

	private Configuration configuration;
	private File sourceFile;
	private Locale sourceLocale;

	/**
	 * Same value as DATATYPE in JavaPropFilterServiceImpl, so this reader and the filter service
	 * tag their output with the same datatype.
	 */
	private static final String datatype = "generic-prop";

	/**
	 * Document Writer Implementation for JavaProp filter.
	 */
	public JavaPropDocumentWriter() {
	}

	@Override
	public void closeReader() {
		sourceFile = null;
		sourceLocale = null;
		configuration = null;
	}

	@Override
	public XliffDocument getXliffDocument() {
		// Returns null because results reach the caller only through the callback given to
		// startReader.
		return null;
	}

	@Override
	public void initializeReader(File sourceFile, Configuration configuration, final Locale sourceLocale) {
		this.sourceFile = sourceFile;
		this.sourceLocale = sourceLocale;
		this.configuration = configuration;
	}

	/**
	 * Runs the standard Converter over the source file and passes paragraphs to the callback.
	 *
	 * @param handlerCallback
	 */
	@Override
	public void startReader(XliffParagraphReaderCallback handlerCallback) {
		// Settings the input stream (raw document)
		Converter converter = new Converter();
		converter.setInputFile(this.sourceFile.getPath());
		converter.setLocale(sourceLocale);
		converter.setDatatype(datatype);
		converter.setConfiguration(configuration);

		// Every configuration entry is passed to the converter as a rule
		Properties rules = new LinkedProperties();
		// Keys are cast to String, so every key in the configuration must be a String or the cast
		// fails.
		Iterator iKeys = configuration.getKeys();
		while (iKeys.hasNext()) {
			String key = (String) iKeys.next();
			Object propObj = configuration.getProperty(key);
			String propValue;
			// Non-string values are turned into text with String.valueOf, so Boolean.TRUE becomes
			// "true" and a multi-valued Commons Configuration property (a List) becomes its
			// toString form, such as "[a, b]".
			if (propObj instanceof String) {
				propValue = (String) propObj;
			} else {
				if (propObj != null) {
					propValue = String.valueOf(propObj);
				} else {
					propValue = null;
				}
			}
			rules.setProperty(key, propValue);
		}

		converter.setRules(rules);

		// The callback is set before extract so that paragraphs are pushed to it while extraction
		// runs.
		converter.setParagraphCallback(handlerCallback);
		converter.extract();
	}
}
