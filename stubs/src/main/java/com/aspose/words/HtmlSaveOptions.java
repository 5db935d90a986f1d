// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.words;

/** Only the text and paragraphs reach the stand-in's HTML; the export settings are kept but change nothing. */
public class HtmlSaveOptions extends SaveOptions {
	public HtmlSaveOptions() {
		super(SaveFormat.HTML);
	}

	public HtmlSaveOptions(int saveFormat) {
		super(saveFormat);
	}

	public void setExportDocumentProperties(boolean value) {
	}

	public void setExportListLabels(int value) {
	}

	public void setExportPageMargins(boolean value) {
	}

	public void setExportPageSetup(boolean value) {
	}

	public void setExportRelativeFontSize(boolean value) {
	}

	public void setExportTextInputFormFieldAsText(boolean value) {
	}

	public void setExportTocPageNumbers(boolean value) {
	}

	public void setImagesFolder(String value) {
	}

	public void setImagesFolderAlias(String value) {
	}

	public void setPrettyFormat(boolean value) {
	}
}
