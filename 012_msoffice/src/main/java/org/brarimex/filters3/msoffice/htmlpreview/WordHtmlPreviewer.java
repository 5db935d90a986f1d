/*
 * Builds an HTML preview of a Word file aligned with an XLIFF document. The constructor loads the
 * Word file right away through an AsposeFactory licensed from a classpath resource, then builds
 * the aligner from that document, the XLIFF data and the segment URL callback, so a missing file
 * fails at construction. Options start as a new WordHtmlPreviewOptions and can be replaced before
 * createHtmlPreview, which passes the current options to the aligner on each call.
 */
package org.brarimex.filters3.msoffice.htmlpreview;

import com.aspose.words.Document;

import java.io.File;

import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.word.WordHtmlPreviewAligner;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class WordHtmlPreviewer {

	private WordHtmlPreviewAligner _htmlPreviewAligner;
	private WordHtmlPreviewOptions _wordHtmlPreviewOptions;

	public WordHtmlPreviewer(File wordDocument, XliffDocument xliffDocument,
			SegmentUrlProviderCallback segmentUrlProvider) {
		_htmlPreviewAligner = new WordHtmlPreviewAligner(
				getWordDocumentInstance(wordDocument), xliffDocument,
				segmentUrlProvider);
		_wordHtmlPreviewOptions = new WordHtmlPreviewOptions();
	}

	public void createHtmlPreview(File targetHtmlFile) {
		WordHtmlPreviewAligner previewAligner = getHtmlPreviewAligner();
		WordHtmlPreviewOptions previewOptions = getWordHtmlPreviewOptions();
		previewAligner.setWordHtmlPreviewOptions(previewOptions);
		try {
			previewAligner.createHtmlPreview(targetHtmlFile);
		} catch (HtmlPreviewAbortException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void setWordHtmlPreviewOptions(
			WordHtmlPreviewOptions wordHtmlPreviewOptions) {
		_wordHtmlPreviewOptions = wordHtmlPreviewOptions;
	}

	private WordHtmlPreviewAligner getHtmlPreviewAligner() {
		return _htmlPreviewAligner;
	}

	private Document getWordDocumentInstance(File wordDocumentFile) {
		if ((wordDocumentFile == null) || !wordDocumentFile.exists()) {
			throw new RuntimeException(Messages.getString("WordHtmlPreviewer.0")); 
		}

		AsposeFactory asposeFactory = new AsposeFactory();
		asposeFactory
				.setWordLicenseFile(getClass().getResourceAsStream("/aspose.license"));
		return asposeFactory.createDocumentInstance(wordDocumentFile
				.getAbsolutePath());
	}

	private WordHtmlPreviewOptions getWordHtmlPreviewOptions() {
		return _wordHtmlPreviewOptions;
	}
}
