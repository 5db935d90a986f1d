/*
 * Feeds paragraphs from a Markdown source to a callback by first converting the source into a
 * temporary XLIFF file with MarkdownFilter, then walking every paragraph of the resulting
 * document. initializeReader must store the file, configuration and locale before startReader
 * runs, and closeReader clears them again. Each paragraph is passed along with its neighbours so
 * the callback sees its context.
 */
package org.brarimex.filters3.markdown.osgi.services.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.markdown.filter.MarkdownFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class MarkdownDocumentWriter implements XliffParagraphReader {

	File sourceFile;
	Locale sourceLocale;
	Configuration configuration;

    @Override
    public void closeReader() {
    	sourceFile=null;
    	sourceLocale=null;
    	configuration=null;
    }

    @Override
    public XliffDocument getXliffDocument() {
        // No document is kept after reading, so this always returns null.
        return null;
    }

    @Override
    public void initializeReader(File sourceFile, Configuration configuration, Locale sourceLocale) {
    	this.sourceFile=sourceFile;
    	this.sourceLocale=sourceLocale;
    	this.configuration=configuration;
    }

    @Override
    public void startReader(XliffParagraphReaderCallback xliffParagraphReaderCallback) {
        File temp=null;
        XliffDocument doc=null;
        try {
        	MarkdownFilter markdownFilter = new org.brarimex.filters3.markdown.filter.MarkdownFilter();
        	markdownFilter.setConfiguration(configuration);
        	markdownFilter.setSourceLocale(this.sourceLocale);
        	// The XLIFF output lives only for this call; the finally block disposes the document
        	// and deletes the file even if the conversion or a callback fails.
        	temp=File.createTempFile("tempmd",".txlf");
        	doc=markdownFilter.convertDocument(sourceFile.getAbsolutePath(), temp);
        	// All paragraphs are collected first because each callback also needs the next
        	// paragraph. Example: with three paragraphs the calls are (null, p0, p1), (p0, p1, p2)
        	// and (p1, p2, null).
        	ArrayList<XliffParagraph> paras=new ArrayList<XliffParagraph>();
    		XliffDocument.XliffParagraphIterator it = doc.getParagraphIterator();
    		while (it.hasNext()) {
    			paras.add(it.next());
    		}
    		int max=paras.size();
    		for (int i=0;i<max;i++) {
    			xliffParagraphReaderCallback.handleXliffParagraph(getSafely(paras,i-1), paras.get(i), getSafely(paras,i+1));
    		}

			
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (doc!=null) {
				doc.dispose();
			}
			FileUtils.deleteQuietly(temp);
		}
    }
    
    /**
     * Returns null for any index outside the list, which supplies the missing neighbour at either
     * end.
     */
    private XliffParagraph getSafely(ArrayList<XliffParagraph> paras, int index) {
    	if (index<0 || index>=paras.size()) {
    		return null;
    	}
    	return paras.get(index);
    }

}
