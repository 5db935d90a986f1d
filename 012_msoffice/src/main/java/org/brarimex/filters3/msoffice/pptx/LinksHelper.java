/*
 * Gathers one inline link whose text arrives in several portions: appended text forms the link's
 * full text, callers fill the info through getLinkInfo, and the started flag marks a link as open.
 */
package org.brarimex.filters3.msoffice.pptx;

/**
 * Helper class for links processing
 * (in the case of fragmentation by inline links).
 * <p/>
 */
class LinksHelper {

    private StringBuffer _linkTextBuffer;
    private PptxLinkInfo _linkInfo;
    private boolean _started;

    protected LinksHelper() {
        initialize();
    }

    private StringBuffer getLinkTextBuffer() {
        return _linkTextBuffer;
    }

    private void initialize() {
        _linkTextBuffer = new StringBuffer();
        _linkInfo = new PptxLinkInfo();
        _started = false;
    }

    protected void appendLinkText(String linkPortionText) {
        getLinkTextBuffer().append(linkPortionText);
    }

    protected PptxLinkInfo getLinkInfo() {
        return _linkInfo;
    }

    protected String getLinkText() {
        return getLinkTextBuffer().toString();
    }

    protected boolean isStarted() {
        return _started;
    }

    /**
     * Replaces the buffer and info with new objects rather than clearing them, so a PptxLinkInfo
     * obtained earlier keeps its values.
     */
    protected void reset() {
        initialize();
    }

    protected void startLink() {
        _started = true;
    }
}
