/*
 * Holds settings for a merge and applies them to a new IDMLMergeHandler in writeDocument, which
 * then runs the handler on the XLIFF document and target file. The font map name can come from
 * setConfiguration or setFontMapFile, and the later call wins.
 */
package org.brarimex.filters3.idml.v3;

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
	private String fontMapFilename = null;
	private ProcessStatusListener listener;
	private boolean forPreview;
	private boolean forPreviewBookmarks;
	private SegmentUrlCallback segmentUrlCallback = null;

	public IDMLMerger() {
	}

	public IDMLMerger(SegmentUrlCallback segmentUrlCallback) {
		this.segmentUrlCallback = segmentUrlCallback;
	}

	public void setIDMLFile(String filename) {
		idmlFile = filename;
	}

	public void setConfiguration(Configuration config) {
		_config = config;
		if(config != null) {
			// The default is null, so a non-null configuration without this key clears a name set
			// earlier through setFontMapFile.
			fontMapFilename = config.getString("idml.fontmapping.file", null);
		}
	}

	public void setListener(ProcessStatusListener listener) {
		this.listener = listener;
	}

	public void writeDocument(XliffDocument document, File targetFile) throws IOException {
		// A null target file is rejected before any handler is created.
		if (targetFile == null) {
			throw new RuntimeException("Missing output file name.");
		}
		
		IDMLMergeHandler idmlFilter = new IDMLMergeHandler(segmentUrlCallback);
		idmlFilter.setConfiguration(_config);
		idmlFilter.setPreviewMode(forPreview);
		idmlFilter.setPreviewGenerateBookmarks(forPreviewBookmarks);
        idmlFilter.setXliffDocument(document);
        idmlFilter.setIDMLFile(idmlFile);
        idmlFilter.setTargetFile(targetFile.getAbsolutePath());
        // A blank or missing font map name leaves the handler's font map unset.
        if(StringUtils.isNotBlank(fontMapFilename)) {
        	idmlFilter.setFontMapFile(fontMapFilename);
        }
        idmlFilter.processFile();
	}

	/**
	 * Does nothing when no listener is set; an IOException from the listener is turned into a
	 * UserAbortException.
	 */
	private void speak(String message) {
		if (listener == null) {
			return;
		}
		try {
			listener.listen(0,
							0,
							message);
		} catch (IOException ex) {
			throw new UserAbortException();
		}
	}

	public boolean isForPreview() {
		return forPreview;
	}

	public void setForPreview(boolean flag) {
		forPreview = flag;
	}

	public void setForPreviewBookmarks(boolean flag) {
		forPreviewBookmarks = flag;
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
