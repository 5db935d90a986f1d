/*
 * Describes where an extracted object belongs in an HTML preview: the kind of slide, its number,
 * whether it appears in the preview file and whether URLs for hidden segments are exported.
 */
package org.brarimex.filters3.msoffice.powerpoint;

public class HtmlPreviewInfo {

    /**
     * Marks a slide number not yet set; fresh instances hold it until setSlideNumber is called.
     */
    public static final int UNDEFINED_SLIDE_NUMBER = -1;

    enum SlideType {
        UNDEFINED, SLIDE_MASTER, SLIDE_MASTER_LAYOUT, NOTES_MASTER, NOTES_PAGE, REGULAR_SLIDE
    }

    public boolean exportHiddenSegmentUrls() {
        return _exportHiddenSegmentUrls;
    }

    public void setExportHiddenSegmentUrls(boolean exportHiddenSegmentUrls) {
        _exportHiddenSegmentUrls = exportHiddenSegmentUrls;
    }

    private SlideType _slideType;
    private int _slideNumber;
    private boolean _existsInHtmlPreviewFile;
    private boolean _exportHiddenSegmentUrls;

    {
        // Defaults for every instance: undefined slide, present in the preview file, and
        // hidden-segment URLs not exported.
        _slideType = SlideType.UNDEFINED;
        _slideNumber = UNDEFINED_SLIDE_NUMBER;
        _existsInHtmlPreviewFile = true;
        _exportHiddenSegmentUrls = false;
    }

    public boolean existsInHtmlPreviewFile() {
        return _existsInHtmlPreviewFile;
    }

    public int getSlideNumber() {
        return _slideNumber;
    }

    public SlideType getSlideType() {
        return _slideType;
    }

    public void setExistsInHtmlPreviewFile(boolean existsInHtmlPreviewFile) {
        this._existsInHtmlPreviewFile = existsInHtmlPreviewFile;
    }

    public void setSlideNumber(int slideNumber) {
        this._slideNumber = slideNumber;
    }

    public void setSlideType(SlideType slideType) {
        this._slideType = slideType;
    }
}
