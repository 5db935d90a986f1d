/*
 * Holds the settings for an HTML preview: an Aspose HtmlOptions built around a
 * LinkEmbedController, plus a flag for hidden segment URLs. The image folder setters change the
 * controller, while the JPEG quality and hidden-slide setters write into HtmlOptions.
 */
package org.brarimex.filters3.msoffice.powerpoint.htmlpreview;

import com.aspose.slides.HtmlOptions;

import org.brarimex.filters3.msoffice.powerpoint.htmlpreview.impl.LinkEmbedController;

public class PowerPointHtmlPreviewOptions {
  public PowerPointHtmlPreviewOptions() {
    super();

    // The instance initializer below has already run, after super() and before this body, so the
    // controller passed in is non-null; the image folder setters later update this same controller
    // object.
    _htmlOptions = new HtmlOptions(_linkEmbedController);
  }

  public boolean exportHiddenSegmentUrls() {
    return _exportHiddenSegmentUrls;
  }

  public void setImagesFolder(final String imagesFolder) {
    getLinkEmbedController().setImagesFolder(imagesFolder);
  }

  public void setImagesFolderAlias(final String imagesFolderAlias) {
    getLinkEmbedController().setImagesFolderAlias(imagesFolderAlias);
  }

  public void setJpegQuality(final byte value) {
    getHtmlOptions().setJpegQuality(value);
  }

  public void setShowHiddenSlides(final boolean value) {
    getHtmlOptions().setShowHiddenSlides(value);
  }

  public HtmlOptions getHtmlOptions() {
    return _htmlOptions;
  }

  public void setExportHiddentSegmentsUrls(boolean exportHiddentSegmentsUrls) {
    _exportHiddenSegmentUrls = exportHiddentSegmentsUrls;
  }

  private LinkEmbedController getLinkEmbedController() {
    return _linkEmbedController;
  }

  private HtmlOptions _htmlOptions;
  private boolean _exportHiddenSegmentUrls;

  private LinkEmbedController _linkEmbedController;
  {
    _linkEmbedController = new LinkEmbedController();
  }
}
