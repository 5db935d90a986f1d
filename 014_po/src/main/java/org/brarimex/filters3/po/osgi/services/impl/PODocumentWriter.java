/*
 * Feeds XLIFF paragraphs from a PO file to a callback. initializeReader stores the source file,
 * configuration and source locale. startReader converts the file with POFilter into a temporary
 * XLIFF file, buffers all paragraphs, and passes each one to the callback together with its
 * neighbours. closeReader clears the stored state, so initializeReader must run again before
 * another startReader.
 */
package org.brarimex.filters3.po.osgi.services.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.po.filter.POFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class PODocumentWriter implements XliffParagraphReader
{
	File sourceFile;
	Locale sourceLocale;
	Configuration configuration;
	
	public PODocumentWriter() { }
	
	/* (non-Javadoc)
	 * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#closeReader()
	 */
	@Override
	public void closeReader() 
	{
		this.sourceFile = null;
		this.sourceLocale = null;
		this.configuration = null;
	}
	
	/* (non-Javadoc)
	 * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#getXliffDocument()
	 */
	@Override
	public XliffDocument getXliffDocument() 
	{
		return null;
	}
	
	/* (non-Javadoc)
	 * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#initializeReader(java.io.File, org.apache.commons.configuration.Configuration, org.brarimex.foundation.locale.Locale)
	 */
	@Override
	public void initializeReader(File sourceFile, Configuration configuration, Locale sourceLocale)
	{
		this.sourceFile = sourceFile;
		this.sourceLocale  = sourceLocale;
		this.configuration = configuration;
	}
	
	/* (non-Javadoc)
	 * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#startReader(org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback)
	 */
	@Override
	public void startReader(XliffParagraphReaderCallback paragraphReaderCallback) 
	{
		File tempXliffFile = null;
		XliffDocument xliffDocument = null;
		try
		{
			POFilter filter = new POFilter();
			filter.setConfiguration(this.configuration);
			filter.setSourceLocale(this.sourceLocale);
			// The XLIFF produced here only drives the callbacks and is deleted in finally.
			tempXliffFile = File.createTempFile("temppo", ".txlf");
			xliffDocument = filter.convertDocument(this.sourceFile.getAbsolutePath(), tempXliffFile);			
			
			// Create our paragraphs list.
			ArrayList<XliffParagraph> paragraphs = new ArrayList<XliffParagraph>();
			// All paragraphs are buffered first so that each callback can also be given the
			// following paragraph.
			XliffDocument.XliffParagraphIterator it = xliffDocument.getParagraphIterator();
			while(it.hasNext()) {
				paragraphs.add(it.next());
			}
			
			// Loop through our paragraphs and run the callback in turn.
			int numParagraphs = paragraphs.size();
			for (int i = 0; i < numParagraphs; i++) 
			{
				// With paragraphs p0, p1 and p2 the calls get (null, p0, p1), (p0, p1, p2) and
				// (p1, p2, null).
				paragraphReaderCallback.handleXliffParagraph(getSafely(paragraphs, i-1), paragraphs.get(i), getSafely(paragraphs, i+1));
			}
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
		finally
		{
			// xliffDocument stays null if conversion failed, so it is disposed only after a
			// successful convert; the temp file is deleted in every case, and deleteQuietly also
			// accepts a null file.
			if(xliffDocument != null) {
				xliffDocument.dispose();
			}
			FileUtils.deleteQuietly(tempXliffFile);
		}
	}
	
	private XliffParagraph getSafely(ArrayList<XliffParagraph> paragraphs, int index) {
		// An index outside 0..size-1 yields null, which marks the missing neighbour at either end.
		return (index < 0 || index >= paragraphs.size()) ? null : paragraphs.get(index);
	}
}
