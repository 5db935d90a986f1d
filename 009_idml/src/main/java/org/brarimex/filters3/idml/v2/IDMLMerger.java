/*
 * Merges translated XLIFF content back into an IDML file. The caller sets the IDML path and
 * configuration, then calls writeDocument, which builds an IDMLFilter in non-convert mode with the
 * preview flag, the content and any font map, and has it write the translated document. A non-null
 * configuration always overwrites the font map name, so setFontMapFile must come after
 * setConfiguration for its value to hold.
 */
package org.brarimex.filters3.idml.v2;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.idml.SegmentUrlCallback;
import org.brarimex.foundation3.core.progress.ProcessStatusListener;
import org.brarimex.foundation3.core.progress.UserAbortException;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class IDMLMerger {

	private Configuration _config = null;
	private String idmlFile = null;
	private ProcessStatusListener listener;
	private boolean forPreview;

	private String fontMapFilename = null;

	private SegmentUrlCallback segmentUrlCallback;
	
	public IDMLMerger() {
	}

	public IDMLMerger(SegmentUrlCallback callback) {
		segmentUrlCallback = callback;
	}

	public void setIDMLFile(String file) {
		idmlFile = file;
	}

	public void setConfiguration(Configuration config) {
		_config = config;

		// A null configuration leaves the current font map name unchanged.
		if (config != null) {
			fontMapFilename = config.getString("idml.fontmapping.file", null);
		}
	}

	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Only outFile is checked here; an IDML path that was never set is passed to the filter as
	 * null.
	 */
	public void writeDocument(XliffDocument contentToMerge, File outFile) throws IOException {
		if (outFile == null) {
			throw new RuntimeException("Missing output file name.");
		}

		IDMLFilter f = new IDMLFilter();
		f.setConfiguration(_config);
		f.setConvertMode(false);
		f.setPreviewMode(forPreview);
		f.setXliffDocument(contentToMerge);

		f.setIDMLFile(idmlFile);
		// A null, empty or whitespace-only name means setFontMapFile is not called on the filter.
		if (StringUtils.isNotBlank(fontMapFilename)) {
			f.setFontMapFile(fontMapFilename);
		}

		String outFileName = outFile.getAbsolutePath();

		f.writeTranslatedDocument(outFileName);
	}

	/**
	 * Does nothing without a listener; an IOException from the listener becomes a
	 * UserAbortException that stops the process.
	 */
	private void speak(String message) {
		if (listener == null) {
			return;
		}

		try {
			listener.listen(0, 0, message);
		} catch (IOException ex) {
			throw new UserAbortException();
		}

	}

	public boolean isForPreview() {
		return forPreview;
	}

	public void setForPreview(boolean value) {
		forPreview = value;
	}

	public void setFontMapFile(String fontfile) {
		fontMapFilename = fontfile;
	}
	
	public SegmentUrlCallback getSegmentUrlCallback() {
		return segmentUrlCallback;
	}

	public void setSegmentUrlCallback(SegmentUrlCallback segmentUrlCallback) {
		this.segmentUrlCallback = segmentUrlCallback;
	}
}
