/*
 * Reads a Java properties source file through Converter and passes the paragraphs to a callback,
 * like JavaPropDocumentWriter. Here the datatype comes from configuration and the rule set stays
 * empty. initializeReader reads the javaprop.datatype sub-type and maps it with
 * JavaPropFilterServiceImplOld.subTypeToDataType. startReader needs the stored file and
 * configuration, so it must follow initializeReader. closeReader puts datatype back to "javaprop",
 * so a reused instance does not keep the previous file's sub-type.
 */
package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.File;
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
public class JavaPropDocumentWriterOld implements XliffParagraphReader {

	private Configuration configuration;
	private File sourceFile;
	private Locale sourceLocale;
	/**
	 * Defaults to "javaprop" until initializeReader replaces it with the mapped sub-type.
	 */
	private String datatype = "javaprop";

	/**
	 * Document Writer Implementation for JavaProp filter.
	 */
	public JavaPropDocumentWriterOld() {
	}

	@Override
	public void closeReader() {
		sourceFile = null;
		sourceLocale = null;
		configuration = null;
		datatype = "javaprop";
	}

	@Override
	public XliffDocument getXliffDocument() {
		return null;
	}

	@Override
	public void initializeReader(File sourceFile, Configuration configuration, final Locale sourceLocale) {
		this.sourceFile = sourceFile;
		this.sourceLocale = sourceLocale;
		this.configuration = configuration;

		// configuration
		String dtSubType = configuration.getString("javaprop.datatype", "Standard Java Properties");
		datatype = JavaPropFilterServiceImplOld.subTypeToDataType(dtSubType);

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

		// The rules stay empty, so only the configuration passed to setConfiguration carries
		// settings to the converter.
		Properties rules = new LinkedProperties();
		converter.setRules(rules);
		converter.setParagraphCallback(handlerCallback);
		converter.extract();
	}

}
