/*
 * XliffParagraphReader that produces paragraphs by running TxmlConverter on the source TXML and
 * handing each paragraph, with its neighbours, to a callback. initializeReader must come first to
 * set the file, configuration and locale. startReader then converts into a temporary .txlf file
 * and removes it afterwards, and closeReader clears the stored state.
 */
package org.brarimex.filters3.txml.osgi.services.impl;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.txml.filter.TxmlConverter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class TxmlDocumentWriter implements XliffParagraphReader {

  private Configuration configuration;

  /**
   * Passed to TxmlConverter.setParaPerPage on each startReader; it stays 0 unless setParaPerPage
   * is called, and closeReader leaves it unchanged.
   */
  private int paraPerPage = 0;

  private File sourceFile;

  private Locale sourceLocale;

  /**
   * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#closeReader()
   */
  @Override
  public void closeReader() {
    configuration = null;
    sourceFile = null;
    sourceLocale = null;
  }

  /**
   * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#getXliffDocument()
   */
  @Override
  public XliffDocument getXliffDocument() {
    // No document is kept, so this returns null; paragraphs reach callers only through
    // startReader's callback.
    return null;
  }

  /**
   * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader
   * #initializeReader(java.io.File, org.apache.commons.configuration.Configuration, org.brarimex.foundation.locale.Locale)
   */
  @Override
  public void initializeReader(File sourceFile, Configuration configuration, Locale sourceLocale) {
    this.configuration = configuration;
    this.sourceFile = sourceFile;
    this.sourceLocale = sourceLocale;
  }

  /**
   * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader
   * #startReader(org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback)
   */
  @Override
  public void startReader(XliffParagraphReaderCallback callback) {
    final TxmlConverter filter = new TxmlConverter();
    filter.setConfiguration(this.configuration);
    filter.setParaPerPage(paraPerPage);

    // The temporary output sits beside the source with .txlf appended, e.g. /in/a.txml gives
    // /in/a.txml.txlf.
    File tempFile = new File(sourceFile.getAbsoluteFile() + ".txlf");
    XliffDocument doc = filter.convertDocument(this.sourceFile, tempFile);

    try {
      // Paragraphs are collected up front so each callback can receive both the previous and the
      // next paragraph.
      ArrayList<XliffParagraph> paras = new ArrayList<XliffParagraph>();
      XliffDocument.XliffParagraphIterator it = doc.getParagraphIterator();
      while (it.hasNext()) {
        paras.add(it.next());
      }

      int max = paras.size();
      for (int i = 0; i < max; i++) {
        // Neighbours at the edges are null; with three paragraphs the calls receive (null,p0,p1),
        // (p0,p1,p2) and (p1,p2,null).
        callback.handleXliffParagraph(getSafely(paras, i - 1), paras.get(i), getSafely(paras, i + 1));
      }
    } finally {
      // Disposes the document and deletes the temporary file even when a callback throws.
      doc.dispose();
      FileUtils.deleteQuietly(tempFile);
    }

  }

  /* look for a XliffParagraph safely. */
  private XliffParagraph getSafely(ArrayList<XliffParagraph> paras, int i) {
    // Returns null for any index outside 0..size-1, e.g. -1 or size.
    return (i >= 0 && i < paras.size()) ? paras.get(i) : null;
  }

  public void setParaPerPage(int n) {
    paraPerPage = n;
  }

}
