package org.brarimex.filters3.htmlpreview;

import java.io.File;

import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;

/**
 * This class provides html preview creation.
 *
 */
public class RegexHtmlPreviewer {

    private boolean _exportHiddenSegmentUrls;

    private RegexHtmlPreviewAligner _htmlPreviewAligner;

    /**
     * Creates a new instance of <code>RegexHtmlPreviewer</code> class.
     *
     * @param xliffDocument
     * @param urlProviderCallback
     */
    public RegexHtmlPreviewer(XliffDocument xliffDocument, SegmentUrlProviderCallback urlProviderCallback) {
        _htmlPreviewAligner = new RegexHtmlPreviewAligner(xliffDocument, urlProviderCallback);
    }

    /**
     * Creates html preview file
     *
     * @param targetFile
     * @param listener
     */
    public void createHtmlPreview(File targetFile, XliffNotificationListener listener) {
        RegexHtmlPreviewAligner previewAligner = getHtmlPreviewAligner();
        try {
            previewAligner.createHtmlPreview(targetFile, listener);
        } catch (HtmlPreviewAbortException ex) {
            // Abort exceptions reach the caller unchanged; other checked failures are wrapped in
            // RuntimeException so this method declares no checked exception.
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public RegexHtmlPreviewAligner getHtmlPreviewAligner() {
        return _htmlPreviewAligner;
    }

    /**
     * Defines whether to insert urls for hidden segments or not.
     *
     * @param exportHiddentSegmentsUrls
     */
    public void setExportHiddentSegmentsUrls(boolean exportHiddentSegmentsUrls) {
        // The flag is kept here and also pushed to the aligner, since the aligner reads its own
        // copy when inserting urls.
        _exportHiddenSegmentUrls = exportHiddentSegmentsUrls;
        _htmlPreviewAligner.setExportHiddenSegmentUrls(exportHiddentSegmentsUrls);
    }

    /**
     * @return true if urls are inserted for hidden segments.
     */
    public boolean isExportHiddenSegmentUrls() {
        return _exportHiddenSegmentUrls;
    }
}
