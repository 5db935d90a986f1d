/*
 * Supplies source paragraphs to a callback by running the JSON filter on the source file.
 * initializeReader stores the file, configuration and locale, startReader converts the file into a
 * temporary XLIFF file and hands each paragraph to the callback together with its neighbours, and
 * closeReader clears the stored state. getXliffDocument always returns null, because the converted
 * document is disposed inside startReader.
 */
package org.brarimex.filters3.json.osgi.services.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.json.filter.JSONFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class JSONDocumentWriter implements XliffParagraphReader {

	File				sourceFile;
	Locale	sourceLocale;
	Configuration		configuration;

	public JSONDocumentWriter() {
	}

	@Override
	public void closeReader() {
		sourceFile = null;
		sourceLocale = null;
		configuration = null;
	}

	@Override
	public XliffDocument getXliffDocument() {
		return null;
	}

	@Override
	public void initializeReader(final File file, final Configuration config, final Locale sourceLocale) {
		sourceFile = file;

		this.sourceLocale = sourceLocale;

		configuration = config;
	}

	@Override
	public void startReader(final XliffParagraphReaderCallback callback) {

		File temp = null;
		XliffDocument doc = null;

		try {

			JSONFilter filer = new JSONFilter();
			filer.setConfiguration(configuration);
			filer.setSourceLocale(sourceLocale);

			// Convert into a temporary XLIFF file that is deleted afterwards.
			temp = java.io.File.createTempFile("tempjson", ".txlf");

			// The XLIFF goes to a temporary file, which the finally block deletes after the
			// document is disposed, whether or not conversion succeeded.
			doc = filer.convertDocument(sourceFile.getAbsolutePath(), temp);
			
			ArrayList<XliffParagraph> paras = new ArrayList<XliffParagraph>();
			XliffDocument.XliffParagraphIterator it = doc.getParagraphIterator();
			while (it.hasNext())
				paras.add(it.next());
			
			int max = paras.size();
			for(int i = 0 ; i < max; i++)
				callback.handleXliffParagraph(getSafely(paras, i - 1), paras.get(i), getSafely(paras, i + 1));
			
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {

			if (doc != null)
				doc.dispose();

			FileUtils.deleteQuietly(temp);
		}

	}

	private XliffParagraph getSafely(final ArrayList<XliffParagraph> paras, final int index) {
		return (index >= 0 && index < paras.size()) ? paras.get(index) : null;
	}
	
}
