/*
 * Feeds XLIFF paragraphs to a callback, built from an SRT source file. startReader converts the
 * file configured by initializeReader into a temporary XLIFF file with SrtConverter, gathers all
 * its paragraphs, and hands each one to the callback along with its neighbours. The document is
 * disposed and the temporary file deleted on every path.
 */
package org.brarimex.filters3.srt.osgi.services.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.srt.filter.SrtConverter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class SrtDocumentWriter implements XliffParagraphReader {
  File sourceFile;
  Locale sourceLocale;
  Configuration configuration;

  public void closeReader() {
    sourceFile = null;
    sourceLocale = null;
    configuration = null;
  }

  public XliffDocument getXliffDocument() {
    // No document is kept here; paragraphs reach callers only through startReader.
    return null;
  }

  public void initializeReader(File file, Configuration configuration,
      Locale sourceLocale) {
    this.sourceFile = file;
    this.sourceLocale = sourceLocale;
    this.configuration = configuration;
  }

  public void startReader(XliffParagraphReaderCallback callback) {
    //
    //  Create a temporary XLIFF file, and just read it and call callback with
    //  paragraphs.
    //
    File temp = null;
    XliffDocument doc = null;
    
    try {
      SrtConverter filter = new SrtConverter();
      filter.setConfiguration(configuration);
      // The temporary XLIFF file is only a conversion target; the finally block deletes it even
      // when conversion fails.
      temp = File.createTempFile("tempsrt", ".txlf");
      doc = filter.write(sourceFile.getAbsolutePath(), temp, sourceLocale, null, 0);
      
      // All paragraphs are collected first so each callback call can see both the previous and the
      // next paragraph.
      ArrayList<XliffParagraph> paras = new ArrayList<XliffParagraph>();
      XliffDocument.XliffParagraphIterator it = doc.getParagraphIterator();
      
      while (it.hasNext()) {
        paras.add(it.next());
      }
      
      int max = paras.size();
      
      for (int i = 0; i < max; i++) {
        // With three paragraphs the calls are (null, p0, p1), (p0, p1, p2) and (p1, p2, null).
        callback.handleXliffParagraph(
            getSafely(paras, i - 1),
            paras.get(i),
            getSafely(paras, i + 1));
      }
    }
    catch (IOException ex) {
      // IOException is rethrown unchecked, since startReader declares no checked exceptions.
      throw new RuntimeException(ex);
    }
    finally {
      if (doc != null) {
        doc.dispose();
      }
      
      FileUtils.deleteQuietly(temp);
    }
  }
  
  /**
   * Returns null for indexes outside the list, which marks the first and last paragraphs.
   */
  private XliffParagraph getSafely(ArrayList<XliffParagraph> paras, int index) {
    if (index < 0 || index >= paras.size()) {
      return null;
    }
    
    return paras.get(index);
  }
}
