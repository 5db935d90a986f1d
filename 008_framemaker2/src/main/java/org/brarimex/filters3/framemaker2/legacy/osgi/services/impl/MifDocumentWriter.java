/*
 * Reads a MIF file into an XLIFF document through FramemakerFilter and hands its paragraphs to a
 * callback one at a time, each with its neighbours. initializeReader must run first, because
 * getXliffDocument, startReader and closeReader all act on the filter and stream it creates;
 * closeReader releases both.
 */
package org.brarimex.filters3.framemaker2.legacy.osgi.services.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.framemaker.FramemakerFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class MifDocumentWriter implements XliffParagraphReader {
	InputStream sourceInputStream;
	FramemakerFilter mifFilter;
	
	public void closeReader() {
		if(sourceInputStream != null){
			IOUtils.closeQuietly(sourceInputStream);
		}
		if(mifFilter != null){
			mifFilter.dispose();
		}
	}

	public XliffDocument getXliffDocument() {
		if(mifFilter != null){
			return mifFilter.getXliffDocument();
		}
		return null;
	}

	public void initializeReader(File sourceFile, Configuration config, Locale sourceLocale) {
		try{
			sourceInputStream = new FileInputStream(sourceFile);
			// No target locale is given, and write runs here, before any paragraph is read out in
			// startReader.
			mifFilter = new FramemakerFilter(config, sourceFile.getAbsolutePath(), sourceInputStream, sourceLocale, null);
			mifFilter.write();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void startReader(XliffParagraphReaderCallback callback) {
		
		// All paragraphs are collected first so that each callback can see the paragraph before
		// and after it; for three paragraphs p0, p1 and p2 the calls are (null, p0, p1), (p0, p1,
		// p2) and (p1, p2, null).
		ArrayList<XliffParagraph> paras = new ArrayList<XliffParagraph>();
			try{
			XliffDocument doc = this.getXliffDocument();
			if(doc != null){
				XliffDocument.XliffParagraphIterator it = doc.getParagraphIterator();
				while(it.hasNext()){
					paras.add(it.next());
				}
				
				int max = paras.size();
				for(int i = 0; i < max; i ++){
					callback.handleXliffParagraph(getSafely(paras, i -1), paras.get(i), getSafely(paras, i + 1));
				}
			}
		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Returns null for an index outside the list, which stands for the missing neighbour of the
	 * first and last paragraph.
	 */
	private XliffParagraph getSafely(ArrayList<XliffParagraph> paras, int index){
		if(index >= 0 && index < paras.size()){
			return paras.get(index);
		}
		return null;
	}

}
