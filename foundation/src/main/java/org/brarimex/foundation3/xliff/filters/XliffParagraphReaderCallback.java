package org.brarimex.foundation3.xliff.filters;

import org.brarimex.foundation3.xliff.model.XliffParagraph;

/** Receives the paragraphs of a reader in order, each with its neighbours (null at the ends). */
public interface XliffParagraphReaderCallback {
  /**
   * A lone paragraph gets null on both sides.
   */
  void handleXliffParagraph(XliffParagraph previous, XliffParagraph current, XliffParagraph next);
}
