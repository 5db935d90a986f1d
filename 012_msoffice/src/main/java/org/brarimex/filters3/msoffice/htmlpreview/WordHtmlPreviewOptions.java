/*
 * Holds the settings for a Word HTML preview. Most setters write straight through to a single
 * Aspose HtmlSaveOptions object that the constructor creates. Two flags, accepting tracked changes
 * and exporting hidden segment URLs, are kept as plain fields and default to false.
 * WordHtmlPreviewer gives an instance to the aligner before it creates each preview.
 */
package org.brarimex.filters3.msoffice.htmlpreview;

import com.aspose.words.HtmlSaveOptions;

public class WordHtmlPreviewOptions {

	private HtmlSaveOptions _htmlSaveOptions;
	private boolean _acceptTrackChangesForHtmlPreview;
	private boolean _exportHiddenSegmentUrls;

	public WordHtmlPreviewOptions() {
		// Created here, so getHtmlSaveOptions never returns null and every setter writes to this
		// one object.
		_htmlSaveOptions = new HtmlSaveOptions(50);
		getHtmlSaveOptions().setExportListLabels(1);
	}

	public void setExportDocumentProperties(boolean value) {
		getHtmlSaveOptions().setExportDocumentProperties(value);
	}

	public boolean exportHiddenSegmentUrls() {
		return _exportHiddenSegmentUrls;
	}

	public void setExportPageMargins(boolean value) {
		getHtmlSaveOptions().setExportPageMargins(value);
	}

	public void setExportPageSetup(boolean value) {
		getHtmlSaveOptions().setExportPageSetup(value);
	}

	public void setExportRelativeFontSize(boolean value) {
		getHtmlSaveOptions().setExportRelativeFontSize(value);
	}

	public void setExportTextInputFormFieldAsText(boolean value) {
		getHtmlSaveOptions().setExportTextInputFormFieldAsText(value);
	}

	public void setExportTocPageNumbers(boolean value) {
		getHtmlSaveOptions().setExportTocPageNumbers(value);
	}

	public void setImagesFolder(String value) {
		getHtmlSaveOptions().setImagesFolder(value);
	}

	public void setImagesFolderAlias(String value) {
		getHtmlSaveOptions().setImagesFolderAlias(value);
	}

	public void setPrettyFormat(boolean preview) {
		getHtmlSaveOptions().setPrettyFormat(preview);
	}

	/**
	 * Returns the instance held in the field, so changes a caller makes through it affect later
	 * previews that use these options.
	 */
	public HtmlSaveOptions getHtmlSaveOptions() {
		return _htmlSaveOptions;
	}

	public boolean getAcceptTrackChangesForHtmlPreview() {
		return _acceptTrackChangesForHtmlPreview;
	}

	/**
	 * Sets the flag that exportHiddenSegmentUrls() reads back.
	 */
	public void setExportHiddentSegmentsUrls(boolean value) {
		_exportHiddenSegmentUrls = value;
	}

	public void setAcceptTrackChangesForHtmlPreview(
			boolean acceptTrackChangesForHtmlPreview) {
		_acceptTrackChangesForHtmlPreview = acceptTrackChangesForHtmlPreview;
	}
}
