/*
 * Acts as the paragraph reader for this filter. It converts the source file with XliffConverter,
 * then hands every paragraph to a callback together with its previous and next neighbours. Call
 * initializeReader first, then startReader; closeReader clears the stored inputs. getXliffDocument
 * always returns null, so paragraphs reach callers only through the callback.
 */
package org.brarimex.filters3.xliff.osgi.services.impl;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.xliff.filter.XliffConverter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.DefaultXliffBuilder;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * Xliff reader implementation which is hooked to the OSGI services manager
 */
public class XliffDocumentWriter implements XliffParagraphReader {

	/**
	 * Configuration information to convert document
	 */
	private Configuration configuration;
	/**
	 * File that handled previously by initializeReader
	 */
	private File sourceFile;
	/**
	 * Source locale of the document
	 */
	private Locale sourceLocale;
	/**
	 * Paragraphs per page
	 */
	private int paraPerPage = 0;

	@Override
	public void closeReader() {
		// After this, startReader fails on the null source file until initializeReader is called
		// again.
		configuration = null;
		sourceFile = null;
		sourceLocale = null;
	}

	@Override
	public XliffDocument getXliffDocument() {
		return null;
	}

	@Override
	public void initializeReader(File originalFile, Configuration config, Locale srcLocale) {
		this.configuration = config;
		this.sourceFile = originalFile;
		this.sourceLocale = srcLocale;
	}

  @Override
  public void startReader(final XliffParagraphReaderCallback callback) {
  	final XliffConverter filter = new XliffConverter();
    filter.setConfiguration(configuration);
    filter.setParaPerPage(paraPerPage);
    filter.setProjectSrcLocale(sourceLocale);

    // The built document is saved next to the source with ".txlf" appended, e.g. /data/a.sdlxliff
    // becomes /data/a.sdlxliff.txlf. It is removed in the finally block.
    final DefaultXliffBuilder builder = filter.convertDocument(sourceFile.getAbsolutePath());
    File tempFile = new File(sourceFile.getAbsoluteFile() + ".txlf");
    builder.save(tempFile);
    final XliffDocument doc = builder.getXliffDocument();

    try {
      // All paragraphs are collected first so each callback can be given the following paragraph;
      // memory grows with the paragraph count.
      final ArrayList<XliffParagraph> paras = new ArrayList<XliffParagraph>();
      final XliffDocument.XliffParagraphIterator it = doc.getParagraphIterator();
      while (it.hasNext()) {
        paras.add(it.next());
      }
      final int max = paras.size();
      // For paragraphs A, B, C the calls are (null, A, B), (A, B, C) and (B, C, null); one
      // paragraph gives (null, A, null), and none gives no calls.
      for (int i = 0; i < max; ++i) {
        callback.handleXliffParagraph(getSafely(paras, i - 1), paras.get(i), getSafely(paras, i + 1));
      }
    } finally {
      // The document is disposed and the temp file deleted even when a callback throws.
      doc.dispose();
      FileUtils.deleteQuietly(tempFile);
    }
  }

	/**
	 * Returns null for any index outside the list, which is how the first and last paragraphs get
	 * missing neighbours.
	 */
	private XliffParagraph getSafely(ArrayList<XliffParagraph> paras, int index) {
		if (index < 0 || index >= paras.size()) {
			return null;
		}
		return paras.get(index);
	}

	/**
	 * Must be called before startReader to take effect; otherwise the converter receives the
	 * default of 0.
	 */
	public void setParaPerPage(int paraPerPage) {
  	this.paraPerPage = paraPerPage;
  }
}
