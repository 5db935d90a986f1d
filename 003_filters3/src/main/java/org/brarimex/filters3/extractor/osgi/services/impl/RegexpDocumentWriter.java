package org.brarimex.filters3.extractor.osgi.services.impl;

import java.io.File;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FilenameUtils;
import org.brarimex.filters3.tools.Converter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * First pass reader that extracts paragraphs with the regexp filter,
 * or with the HTML filter for .htm/.html files.
 */
public class RegexpDocumentWriter implements XliffParagraphReader {

	/**
	 * State set by initializeReader and dropped in closeReader. startReader must run in between.
	 */
	private File sourceFile;
	
	private Locale sourceLocale;
	
	private Configuration configuration;
	
	private String regexpRulesFileName;

	public RegexpDocumentWriter(String regexpRulesFileName) {
		this.regexpRulesFileName = regexpRulesFileName;
	}

	/**
	 * Closes the reader
	 */
	public void closeReader() {
		sourceFile = null;
		sourceLocale = null;
		configuration = null;
	};

	/**
	 * This reader does not build an XliffDocument.
	 * 
	 * @return always null
	 */
	public XliffDocument getXliffDocument() {
		return null;
	};

	/**
	 * Initializes the reader in preparation for reading the given file.
	 * 
	 * @param file
	 *            the document to be read.
	 * @param config
	 *            filter configuration for the document; may override the
	 *            rules file name.
	 * @param sourceLocale
	 *            the source locale of the document.
	 */
	public void initializeReader(File file,
			Configuration config, Locale sourceLocale) {
		this.sourceFile = file;
		this.sourceLocale = sourceLocale;
		this.configuration = config;
		
		// The configured "filter.regexp.rules" wins. Otherwise the name passed to the constructor,
		// or the one from a previous initialization, is kept.
		this.regexpRulesFileName = config.getString(
				"filter.regexp.rules",
				regexpRulesFileName);
	}

	/**
	 * Performs paragraph-by-paragraph callback to read the document.
	 * 
	 * @param callback
	 *            the callback to use for extraction.
	 */
	public void startReader(XliffParagraphReaderCallback callback) {
		// Assumes the file was read in as UTF-8. The extension check ignores case, so ".HTML" also
		// uses the html datatype.
		String filePath = this.sourceFile.getPath();
		String extension = FilenameUtils.getExtension(filePath);
		Converter converter = new Converter();
		converter.setInputFile(filePath);
		converter.setLocale(sourceLocale);
		converter.setIanaEncoding("UTF-8");
		if (extension.equalsIgnoreCase("htm") || extension.equalsIgnoreCase("html")) {
			converter.setDatatype("html");
		} else {
			converter.setDatatype("regexp");
		}
		converter.setConfiguration(this.configuration);
		converter.setRules(regexpRulesFileName);
		converter.setParagraphCallback(callback);
		converter.extract();
	};
}
