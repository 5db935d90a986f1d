// Stand-in for the Aspose Slides library; reading and writing are handed on to Apache POI.
package com.aspose.slides;

/** Options of an HTML export; the stand-in keeps them but writes no HTML. */
public class HtmlOptions {
    private final ILinkEmbedController linkEmbedController;
    private byte jpegQuality;
    private boolean showHiddenSlides;

    public HtmlOptions(ILinkEmbedController linkEmbedController) {
        this.linkEmbedController = linkEmbedController;
    }

    public void setJpegQuality(byte value) {
        jpegQuality = value;
    }

    public void setShowHiddenSlides(boolean value) {
        showHiddenSlides = value;
    }
}
