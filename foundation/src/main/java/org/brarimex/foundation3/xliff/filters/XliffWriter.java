package org.brarimex.foundation3.xliff.filters;

import java.io.File;

import org.brarimex.foundation3.xliff.model.XliffDocument;

/** Converts a source file into a TXLF document. */
public interface XliffWriter {
  /**
   * Converts the source file; save writes the resulting document.
   */
  void write() throws Exception;

  void save(File targetFile);

  XliffDocument getXliffDocument();
}
