/*
 * Creates HTML previews of a presentation aligned with an XLIFF document, either as one file or as
 * one file per slide, by delegating to a PresentationHtmlPreviewAligner. The options are handed to
 * the aligner at the start of each create call, so setHtmlPreviewOptions must come before that
 * call to take effect. Both create methods share the same error handling and dispose the aligner's
 * presentation in finally, even when the preview fails.
 */
package org.brarimex.filters3.msoffice.powerpoint.htmlpreview;

import com.aspose.slides.Presentation;

import java.io.File;
import java.io.IOException;

import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.htmlpreview.HtmlPreviewAbortException;
import org.brarimex.filters3.msoffice.powerpoint.PresentationHtmlPreviewAligner;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public class PowerPointHtmlPreviewer {

  public PowerPointHtmlPreviewer(File presentation, XliffDocument xliffDocument,
      PowerPointSegmentUrlProviderCallback segmentUrlProviderCallback) {
    _htmlPreviewAligner = new PresentationHtmlPreviewAligner(presentation, xliffDocument, segmentUrlProviderCallback);
    _htmlPreviewOptions = new PowerPointHtmlPreviewOptions();
  }

  public void createHtmlPreview(final File targetFile) {
    PresentationHtmlPreviewAligner htmlPreviewAligner = getHtmlPreviewAligner();
    htmlPreviewAligner.setHtmlOptions(getHtmlPreviewOptions());

    // HtmlPreviewAbortException is rethrown as it is so callers can tell an abort from a failure;
    // any other exception, checked or unchecked, is wrapped in RuntimeException.
    try {
      htmlPreviewAligner.createHtmlPreview(targetFile);
    } catch (HtmlPreviewAbortException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      htmlPreviewAligner.disposePresentation();
    }
  }

  public void createHtmlPreviewOfEachSlide(final FilePathProviderCallback filePathProviderCallback) {
    // The check runs before options are set or the presentation is disposed, so a null callback
    // leaves the aligner untouched.
    if (filePathProviderCallback == null) {
      throw new NullPointerException(Messages.getString("PowerPointHtmlPreviewer.0")); //$NON-NLS-1$
    }

    PresentationHtmlPreviewAligner htmlPreviewAligner = getHtmlPreviewAligner();
    htmlPreviewAligner.setHtmlOptions(getHtmlPreviewOptions());

    try {
      htmlPreviewAligner.createHtmlPreviewOfEachSlide(filePathProviderCallback);
    } catch (HtmlPreviewAbortException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      htmlPreviewAligner.disposePresentation();
    }
  }

  public void setHtmlPreviewOptions(PowerPointHtmlPreviewOptions htmlPreviewOptions) {
    _htmlPreviewOptions = htmlPreviewOptions;
  }

  private PresentationHtmlPreviewAligner getHtmlPreviewAligner() {
    return _htmlPreviewAligner;
  }

  private PowerPointHtmlPreviewOptions getHtmlPreviewOptions() {
    return _htmlPreviewOptions;
  }

  /**
   * Loads the Aspose Slides license from the classpath resource /aspose.license before opening the
   * file, and wraps an IOException from that step in RuntimeException. A null or missing file
   * fails first with a localized message.
   */
  private Presentation getPresentationInstance(final File file) {
    if (file == null || !file.exists()) {
      throw new RuntimeException(Messages.getString("PowerPointHtmlPreviewer.1")); //$NON-NLS-1$
    }

    final AsposeFactory asposeFactory = new AsposeFactory();

    try {
      asposeFactory.setSlidesLicenseFile(getClass().getResourceAsStream("/aspose.license")); //$NON-NLS-1$
    } catch (final IOException e) {
      throw new RuntimeException(e);
    }

    return asposeFactory.createPresentationInstance(file.getAbsolutePath());
  }

  private PresentationHtmlPreviewAligner _htmlPreviewAligner;

  private PowerPointHtmlPreviewOptions _htmlPreviewOptions;
}
