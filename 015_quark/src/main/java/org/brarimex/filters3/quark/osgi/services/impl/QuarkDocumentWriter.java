/*
 * Produces XLIFF paragraphs from a source file for a callback. The filter class writes the file
 * into a temporary .txlf file, all paragraphs of the resulting document are collected, and each is
 * passed to the callback together with its neighbours. initializeReader must run before
 * startReader, since startReader uses the file, locale and configuration that it stores;
 * closeReader clears them again.
 */
package org.brarimex.filters3.quark.osgi.services.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.quark.filter.QuarkFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class QuarkDocumentWriter implements XliffParagraphReader
{
	File sourceFile;
	Locale sourceLocale;
	Configuration configuration;

	public void closeReader()
	{
		sourceFile = null;
		sourceLocale = null;
		configuration = null;
	}

	public XliffDocument getXliffDocument()
	{
		return null;
	}

	public void initializeReader(	File file,
	                              Configuration config,
	                              Locale sourceLocale)
	{
		this.sourceFile = file;
		this.sourceLocale = sourceLocale;
		this.configuration = config;
	}

	public void startReader(final XliffParagraphReaderCallback callback)
	{
		File temp = null;
		XliffDocument doc = null;
		try
		{
			QuarkFilter filter = new QuarkFilter();
			filter.setConfiguration(this.configuration);

			temp = File.createTempFile("temptag", ".txlf");
			// The target locale is null and the last argument is 0; the temporary file is deleted
			// and the document disposed in finally whether or not this succeeds.
			doc = filter.write(	sourceFile.getAbsolutePath(),
								temp,
								sourceLocale,
								null,
								0);

			ArrayList<XliffParagraph> paras = new ArrayList<XliffParagraph>();

			final XliffDocument.XliffParagraphIterator it = doc.getParagraphIterator();
			while (it.hasNext())
				paras.add(it.next());

			int max = paras.size();
			for (int i = 0; i < max; i++)
			{
				// The first paragraph gets null as its previous one and the last gets null as its
				// next, so a single paragraph gets null on both sides.
				callback.handleXliffParagraph(getSafely(paras, i - 1),
												paras.get(i),
												getSafely(paras, i + 1));
			}
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
		finally
		{
			if (doc != null)
				doc.dispose();
			FileUtils.deleteQuietly(temp);
		}
	}

	private XliffParagraph getSafely(	ArrayList<XliffParagraph> paras,
	                                 int index)
	{
		return (index >= 0 && index < paras.size()) ? paras.get(index) : null;
	}
}
