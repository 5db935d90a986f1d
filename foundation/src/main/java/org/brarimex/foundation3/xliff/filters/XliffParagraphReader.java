package org.brarimex.foundation3.xliff.filters;

import java.io.File;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.model.XliffDocument;

/**
 * Produces the paragraphs of a file, either by converting a source file or by reading a TXLF
 * document, and hands them to a callback.
 */
public interface XliffParagraphReader {
  void initializeReader(File file, Configuration configuration, Locale sourceLocale);

  /**
   * Every paragraph goes to the callback together with its neighbours.
   */
  void startReader(XliffParagraphReaderCallback callback);

  void closeReader();

  /** The document read, or null when the reader keeps none. */
  XliffDocument getXliffDocument();
}
