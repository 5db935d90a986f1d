/*
 * XliffAligner that rebuilds a TXML document from translated paragraphs. initializeAligner stores
 * the original file, configuration, locales and paragraph queue. align feeds these to
 * TxmlMerger.align and keeps the resulting dom4j Document, and writeAlignedDocument serialises
 * that document. Calls must come in that order, because align reads the stored file and queue, and
 * writeAlignedDocument reads the merged document.
 */
package org.brarimex.filters3.txml.osgi.services.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.brarimex.filters3.txml.merge.TxmlMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class TxmlDocumentAligner implements XliffAligner {

  private Configuration config;

  /**
   * Result of the last align call; stays null until an align succeeds.
   */
  private Document merged;

  private File originalFile;

  /**
   * Held only from initializeAligner until align finishes, when align releases it.
   */
  private NotificationBlockingQueue<XliffParagraph> paragraphsQueue;

  private Locale sourceLocale;

  /**
   * @see org.brarimex.foundation3.xliff.filters.XliffAligner#align()
   */
  @Override
  public void align() {
    try {
      TxmlMerger merger = new TxmlMerger();
      merger.setConfiguration(this.config);
      this.merged = merger.align(this.originalFile.getAbsolutePath(), this.paragraphsQueue, this.targetLocale);
    } finally {
      // Runs even when the merge throws, so the consumer side of the queue is marked done and the
      // reference is dropped; another align needs a new initializeAligner with a fresh queue.
      this.paragraphsQueue.consumerDone();
      this.paragraphsQueue = null;
    }

  }

  @Override
  public boolean initializeWithSkeleton() {
    return false;
  }

  /**
   * @see org.brarimex.foundation3.xliff.filters.XliffAligner#
   * initializeAligner(org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo,
   * org.brarimex.foundation3.core.utils.NotificationBlockingQueue)
   */
  @Override
  public void initializeAligner(XliffAlignerInitializeInfo alignerInitializeInfo,
      NotificationBlockingQueue<XliffParagraph> queue) {
    this.paragraphsQueue = queue;
    this.originalFile = alignerInitializeInfo.getOriginalDocument();
    this.config = alignerInitializeInfo.getConfiguration();
    this.sourceLocale = alignerInitializeInfo.getSourceLocale();
    this.targetLocale = alignerInitializeInfo.getTargetLocale();
  }

  /**
   * @see org.brarimex.foundation3.xliff.filters.XliffAligner
   * #writeAlignedDocument(java.io.File)
   */
  @Override
  public void writeAlignedDocument(File file) {
    Writer os = null;
    try {
      // Written as UTF-8 through a buffered writer that closeQuietly flushes and closes; an
      // IOException is rethrown unchecked because this method declares no checked exceptions.
      os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
      merged.write(os);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      IOUtils.closeQuietly(os);
    }
  }

  /**
   * Read by align and set together with the other fields in initializeAligner.
   */
  private Locale targetLocale;
}
