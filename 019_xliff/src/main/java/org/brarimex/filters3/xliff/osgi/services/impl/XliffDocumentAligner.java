/*
 * Merges translated paragraphs arriving on a blocking queue back into the original document and
 * writes the result. The calls must come in order: initializeAligner stores the queue, original
 * file, configuration and locales; align consumes the queue through XliffMerger and keeps the
 * resulting dom4j document; writeAlignedDocument writes it as UTF-8.
 */
package org.brarimex.filters3.xliff.osgi.services.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.brarimex.filters3.xliff.merge.XliffMerger;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * DocumentAligner implementation which is hooked to the OSGI services manager
 */
public class XliffDocumentAligner implements XliffAligner {

	private NotificationBlockingQueue<XliffParagraph> paragraphsQueue;
	private Configuration config;
	private File originalFile;
	private Document alignedDocument;
	private Locale sourceLocale;
	private Locale targetLocale;

	/**
	 * No skeleton is requested; align works from the original file stored at initialization.
	 */
	public boolean initializeWithSkeleton() {
		return false;
	}

	@Override
	public void initializeAligner(XliffAlignerInitializeInfo initializeInfo,
			NotificationBlockingQueue<XliffParagraph> notificationBlockingQueue) {
		paragraphsQueue = notificationBlockingQueue;
		originalFile = initializeInfo.getOriginalDocument();
		config = initializeInfo.getConfiguration();
		sourceLocale = initializeInfo.getSourceLocale();
		targetLocale = initializeInfo.getTargetLocale();
	}

	@Override
	public void align() {
		try {
			XliffMerger aligner = new XliffMerger();
			aligner.setConfiguration(config);
			// Only the target locale is passed to the merger.
			alignedDocument = aligner.align(originalFile.getAbsolutePath(), paragraphsQueue, targetLocale);
		} finally {
			// Consumption is marked finished even if the merge throws. The queue reference is then
			// dropped, so calling align again without re-initializing fails in this finally block.
			paragraphsQueue.consumerDone();
			paragraphsQueue = null;
		}
	}

	/**
	 * Needs a prior successful align, since alignedDocument is otherwise null. Any existing target
	 * file is overwritten, I/O errors become RuntimeException, and the stream is always closed.
	 */
	@Override
	public void writeAlignedDocument(File targetFile) {

		Writer output = null;
		try {
			output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile), "UTF-8"));
			this.alignedDocument.write(output);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			IOUtils.closeQuietly(output);
		}
	}
}
