/*
 * Adapts FramemakerAligner to the XliffAligner interface. initializeAligner opens the original
 * document and builds the aligner around the translated-paragraph queue, align runs it, and
 * writeAlignedDocument writes the result and then disposes the aligner, so the calls must come in
 * that order.
 */
package org.brarimex.filters3.framemaker2.legacy.osgi.services.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.framemaker.FramemakerAligner;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class MifDocumentAligner implements XliffAligner {
	
	InputStream sourceInputStream;
	FramemakerAligner aligner;
	
	public boolean initializeWithSkeleton(){
		return false;
	}

	public void initializeAligner(XliffAlignerInitializeInfo initializeInfo, NotificationBlockingQueue<XliffParagraph> translatedParagraphs) {
		try{
			sourceInputStream = new FileInputStream(initializeInfo.getOriginalDocument());
			aligner = new FramemakerAligner(sourceInputStream, translatedParagraphs, initializeInfo.getSourceLocale(), initializeInfo.getTargetLocale(), initializeInfo.getConfiguration(), null);
		}
		catch(Exception ex){
			// If the stream or the aligner cannot be created, the stream is closed here before the
			// failure is rethrown unchecked, because align only closes it when an aligner exists.
			IOUtils.closeQuietly(sourceInputStream);
			throw new RuntimeException(ex);
		}
	}

	public void align() throws Exception {
		if(aligner != null){
			try{
				aligner.alignParagraphs();
			}
			catch(Exception ex){
				throw ex;
			}
			finally{
				// The queue is closed and the stream released whether alignParagraphs returns or
				// throws; the exception itself passes on unchanged.
				aligner.closeQueue();
				IOUtils.closeQuietly(sourceInputStream);
			}
		}
	}

	public void writeAlignedDocument(File outputFile) {
		if(aligner != null){
			aligner.writeAlignedDocument(outputFile);
			aligner.dispose();
		}
	}
}
