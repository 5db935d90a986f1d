/*
 * Runs the aligner's two steps in order: createHtmlPreview renders the target to HTML, then
 * reconstructPreviewHtmlFile decorates that file. The hidden-URL flag is copied onto the aligner
 * at the start of each call, so setting it later affects only later calls.
 */
package org.brarimex.filters3.markdown.htmlpreview;

import java.io.File;

import org.brarimex.foundation3.xliff.model.XliffDocument;

public class MarkdownHtmlPreviewer {

	private MarkdownHtmlPreviewAligner _htmlPreviewAligner;

	private boolean _exportHiddenSegmentUrls;

	public MarkdownHtmlPreviewer(XliffDocument xliffDocument, SegmentUrlProviderCallback urlProviderCallback) {
		_htmlPreviewAligner = new MarkdownHtmlPreviewAligner(xliffDocument, urlProviderCallback);
	}

	public void createHtmlPreview(File targetFile, File targetHtmlFile) {
		MarkdownHtmlPreviewAligner previewAligner = getHtmlPreviewAligner();

		previewAligner.setExportHiddenSegmentUrls(isExportHiddenSegmentUrls());

		try {
			previewAligner.createHtmlPreview(targetFile, targetHtmlFile);

			previewAligner.reconstructPreviewHtmlFile(targetHtmlFile);
		} catch (HtmlPreviewAbortException ex) {
			throw ex;
		}

		catch (Exception ex) {
			// Other exceptions, including the localized one from the aligner, are wrapped in an
			// unchecked exception.
			throw new RuntimeException(ex);
		}
	}

	public MarkdownHtmlPreviewAligner getHtmlPreviewAligner() {
		return _htmlPreviewAligner;
	}

	public void setExportHiddentSegmentsUrls(boolean exportHiddentSegmentsUrls) {
		_exportHiddenSegmentUrls = exportHiddentSegmentsUrls;
	}

	public boolean isExportHiddenSegmentUrls() {
		return _exportHiddenSegmentUrls;
	}

}
