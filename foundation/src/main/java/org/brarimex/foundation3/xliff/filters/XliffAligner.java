package org.brarimex.foundation3.xliff.filters;

import java.io.File;
import java.util.List;

import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * Writes the translated file: it is initialized with the document's data and a queue of its
 * paragraphs, consumes the queue in {@link #align()} (each paragraph's translated content, see
 * XliffParagraph#getTranslatedParagraphContent) and writes the result.
 */
public interface XliffAligner {
  /** Whether the aligner needs the skeleton in its initialize info. */
  boolean initializeWithSkeleton();

  /**
   * The aligner takes paragraphs from this queue in align().
   */
  void initializeAligner(XliffAlignerInitializeInfo initializeInfo,
      NotificationBlockingQueue<XliffParagraph> paragraphs);

  /** One info and one queue per target language; only aligners that write several targets support it. */
  default void initializeMultilingualAligner(List<XliffAlignerInitializeInfo> initializeInfo,
      List<NotificationBlockingQueue<XliffParagraph>> paragraphsQueues) {
    // Aligners that write several targets override this method.
    throw new UnsupportedOperationException(getClass().getName() + " aligns one target language only");
  }

  void align() throws Exception;

  /**
   * Writes what align() produced.
   */
  void writeAlignedDocument(File targetFile);
}
