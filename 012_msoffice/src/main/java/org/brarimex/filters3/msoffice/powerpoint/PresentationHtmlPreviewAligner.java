package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.HtmlOptions;
import com.aspose.slides.ISlideCollection;
import com.aspose.slides.Presentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.mutable.MutableInt;
import org.brarimex.filters3.msoffice.htmlpreview.HtmlPreviewAbortException;
import org.brarimex.filters3.msoffice.powerpoint.htmlpreview.FilePathProviderCallback;
import org.brarimex.filters3.msoffice.powerpoint.htmlpreview.PowerPointHtmlPreviewOptions;
import org.brarimex.filters3.msoffice.powerpoint.htmlpreview.PowerPointSegmentUrlProviderCallback;
import org.brarimex.filters3.msoffice.powerpoint.htmlpreview.impl.SegmentInfoImpl;
import org.brarimex.filters3.msoffice.powerpoint.properties.PresentationPropertiesIterator;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffTarget;

/**
 * The {@code PresentationHtmlPreviewAligner} class provides functionality allowing {@code PowerPoint} to HTML
 * conversion with the facility of having URLs for each translatable object retaining links from HTML preview files to
 * the {@code XLIFF} documents (only HTML preview).
 */
public class PresentationHtmlPreviewAligner extends PresentationAligner {
    private PowerPointHtmlPreviewOptions _previewOptions;
    private PowerPointSegmentUrlProviderCallback _segmentUrlProviderCallback;

    /**
     * Initializes {@code PresentationHtmlPreviewAligner} instance with the provided {@code presentationFile} and the
     * {@code xliffDocument}.
     *
     * @param presentationFile          an instance of {@link File}
     * @param xliffDocument             an instance of {@link XliffDocument}
     * @param segmentUrlProviderCallback an instance of {@link PowerPointSegmentUrlProviderCallback}
     */
    public PresentationHtmlPreviewAligner(File presentationFile, XliffDocument xliffDocument,
                                          PowerPointSegmentUrlProviderCallback segmentUrlProviderCallback) {
        super(presentationFile, xliffDocument);

        _previewOptions = new PowerPointHtmlPreviewOptions();
        _segmentUrlProviderCallback = segmentUrlProviderCallback;
    }

    /**
     * Creates HTML preview of the source presentation construed by the current instance of
     * {@code PresentationHtmlPreviewAligner}, the result of conversion will be saved in {@code targetFile}.
     *
     * @param targetFile an instance of {@link File}
     * @throws HtmlPreviewAbortException if task was aborted during alignment step.
     * @throws Exception                 if an {@link Exception} occurs during alignment or conversion.
     */
    public void createHtmlPreview(File targetFile) throws Exception {
        try {
            // Alignment runs before saving, so the saved document already carries the translated
            // text and the segment URL portions.
            align();

        } catch (HtmlPreviewAbortException e) {
            throw e;

        } catch (Exception e) {
            // The message key itself is looked up, and its value is then used as the key of a
            // second lookup whose result is the format string.
            throw new Exception(String.format(
                                              Messages.getString(Messages.getString("PresentationHtmlPreviewAligner.0")), e.getMessage())); //$NON-NLS-1$
        }

        saveHtmlPreview(targetFile);
    }

    /**
     * Creates HTML preview of each slide of the source presentation construed by the current instance of
     * {@code PresentationHtmlPreviewAligner}, the result of conversion will be saved in a number of files determined by
     * {@link FilePathProviderCallback} that is provided as a parameter.
     *
     * @param filePathProviderCallback an instance of {@link FilePathProviderCallback}
     * @throws HtmlPreviewAbortException if task was aborted during alignment step.
     * @throws Exception                 if an {@link Exception} occurs during alignment or conversion.
     */
    public void createHtmlPreviewOfEachSlide(FilePathProviderCallback filePathProviderCallback) throws Exception {
        try {
            align();

        } catch (HtmlPreviewAbortException e) {
            throw e;

        } catch (Exception e) {
            throw new Exception(String.format(
                                              Messages.getString(Messages.getString("PresentationHtmlPreviewAligner.0")), e.getMessage())); //$NON-NLS-1$
        }

        saveSlidesHtmlPreview(filePathProviderCallback);
    }

    /**
     * Stores HTML preview options in this instance of {@code PresentationHtmlPreviewAligner} that change HTML
     * conversion output.
     *
     * @param htmlOptions an instance of {@link PowerPointHtmlPreviewOptions} specifying HTML conversion options
     */
    public void setHtmlOptions(PowerPointHtmlPreviewOptions htmlOptions) {
        // This replaces the options created in the constructor; null is stored as given and fails
        // only later, when saving reads its HTML options.
        _previewOptions = htmlOptions;
    }

    @Override
    PresentationContentIterator
            createPresentationContentIterator() {
        // The content iterator is built on a callback that adds a URL portion per segment, so each
        // translatable object in the HTML can be traced back to its XLIFF segment.
        return new PresentationHtmlPreviewIterator(new HtmlPreviewAlignerCallbackImpl(), getSourceLocale(),
                                                   getPowerpointConfiguration());
    }

    @Override
    PresentationPropertiesIterator createPresentationPropertiesIterator() {
         // Document properties do not appear on any slide, so this callback asks for a URL but
         // adds no hyperlink portion.
         return new PresentationPropertiesIterator(new HtmlPropertiesPreviewAlignerCallbackImpl(), getSourceLocale(), 
                                                   getPowerpointConfiguration());
    }
    
    private HtmlOptions getHtmlOptions() {
        return getPreviewOptions().getHtmlOptions();
    }

    private PowerPointHtmlPreviewOptions getPreviewOptions() {
        return _previewOptions;
    }

    private PowerPointSegmentUrlProviderCallback getSegmentUrlProviderCallback() {
        return _segmentUrlProviderCallback;
    }

    private void saveHtmlPreview(File targetFile) throws Exception {
        HtmlOptions htmlOptions = getHtmlOptions();

        // The hidden-slide flag is copied into the HTML options on every save, so the output
        // follows the configuration rather than any earlier options value.
        synchronizeOptions(htmlOptions, getPowerpointConfiguration());

        try (OutputStream outputStream = new FileOutputStream(targetFile)) {
            // 13 is passed to the save call unchanged as the save-format argument.
            getAlignedDocument().save(outputStream, 13, htmlOptions);
        } catch (Exception e) {
            throw new Exception(String.format(
                                              Messages.getString(Messages.getString("PresentationHtmlPreviewAligner.1")), e.getMessage())); //$NON-NLS-1$
        }
    }

    private void saveSlidesHtmlPreview(FilePathProviderCallback filePathProviderCallback) throws Exception {
        HtmlOptions htmlOptions = getHtmlOptions();
        Configuration configuration = getPowerpointConfiguration();

        synchronizeOptions(htmlOptions, configuration);

        // Read with the same key and default as in synchronizeOptions, so skipping a hidden slide
        // here agrees with what the options export.
        boolean translateHiddenSlides = configuration.getBoolean("powerpoint.translateHiddenSlides", false);

        Presentation presentation = getAlignedDocument();
        ISlideCollection slides = presentation.getSlides();

        // The loop counts slides from 1, as the save call and the file path callback expect; the
        // collection itself is read with the 0-based index i - 1.
        for (int i = 1; i < slides.size() + 1; i++) {
            if (translateHiddenSlides || !slides.get_Item(i - 1).getHidden()) {
                // One output file is created per exported slide; hidden slides that are skipped
                // get no file and cause no call to the path callback.
                try (OutputStream outputStream = new FileOutputStream(filePathProviderCallback.provideFilePath(i))) {
                    presentation.save(outputStream, new int[] { i }, 13, htmlOptions);

                } catch (HtmlPreviewAbortException e) {
                    // Abort exceptions are rethrown unchanged so the slide loop stops at once; any
                    // other failure is reported with the 1-based number of the slide that failed.
                    throw e;

                } catch (Exception e) {
                    throw new Exception(String.format(
                                                      Messages.getString(Messages.getString("PresentationHtmlPreviewAligner.2")), i, //$NON-NLS-1$
                                                      e.getMessage()));
                }
            }
        }
    }

    /**
     * This changes the options object held by the preview options, so the setting stays on it
     * after the save.
     */
    private void synchronizeOptions(HtmlOptions htmlOptions, Configuration configuration) {
        boolean translateHiddenSlides = configuration.getBoolean("powerpoint.translateHiddenSlides", false);

        htmlOptions.setShowHiddenSlides(translateHiddenSlides);
    }

    private class HtmlPreviewAlignerCallbackImpl extends PresentationAligner.PresentationContentAlignerCallbackImpl {

        @Override
        void addSegmentUrlPortion(PowerPointObject powerPointObject, TranslatableAligner objectAligner,
                                  XliffSegment xliffSegment, int segmentOrdinalNumber) {
            // The cast holds only while the content iterator is PresentationHtmlPreviewIterator,
            // which creates HtmlPowerPointObject instances.
            HtmlPreviewInfo htmlPreviewInfo = ((HtmlPowerPointObject) powerPointObject).getHtmlPreviewInfo();
            SegmentInfoImpl segmentInfo = new SegmentInfoImpl();

            segmentInfo.setSegment(xliffSegment);
            segmentInfo.setSegmentOrdinalNumber(segmentOrdinalNumber);
            segmentInfo.setSlideNumber(htmlPreviewInfo.getSlideNumber());
            segmentInfo.setExistsInPreviewFile(htmlPreviewInfo.existsInHtmlPreviewFile());

            // Adding a zero-width portion that carries the URL of the segment.
            if (!xliffSegment.isHidden() || getPreviewOptions().exportHiddenSegmentUrls()) {
                // The zero-width space makes the link text invisible in the preview while still
                // putting the segment URL into the HTML.
                objectAligner.getPresentationObjectAligner().addHyperlinkPortion(
                                                                                 "\u200b",
                                                                                 getSegmentUrlProviderCallback().provideUrl(segmentInfo));
            }
        }

        @Override
        AbstractXliffContent.TextHolderIterator getTextHolderIterator(XliffSegment segment) {

            // Whether a target is present is checked before unsimplify; the target is then read
            // again afterwards, so the returned iterator reflects the unsimplified content.
            boolean isTarget = false;
            XliffTarget target = segment.getTarget();

            if (target != null && !target.isEmpty()) {
                isTarget = true;
            }

            segment.unsimplify();

            if (isTarget) {
                return segment.getTarget().getTextHolderIterator();

            } else {
                return segment.getSource().getTextHolderIterator();
            }
        }

        @Override
        void incrementSegmentCounter(MutableInt segmentCounter, XliffSegment segment) {
            // This must use the same condition as addSegmentUrlPortion, so segment ordinals count
            // only the segments that get a URL.
            if (!segment.isHidden() || getPreviewOptions().exportHiddenSegmentUrls()) {
                segmentCounter.increment();
            }
        }
    }

    private class HtmlPropertiesPreviewAlignerCallbackImpl extends PresentationAligner.PresentationPropertiesAlignerCallbackImpl {
        
        @Override
        void addSegmentUrlPortion(PowerPointObject powerPointObject, TranslatableAligner objectAligner,
                                  XliffSegment xliffSegment, int segmentOrdinalNumber) {
            SegmentInfoImpl segmentInfo = new SegmentInfoImpl();

            segmentInfo.setSegment(xliffSegment);
            segmentInfo.setSegmentOrdinalNumber(segmentOrdinalNumber);
            // Slide number -1 and no preview file mark a property segment, which no slide shows.
            segmentInfo.setSlideNumber(-1);
            segmentInfo.setExistsInPreviewFile(false);

            if (!xliffSegment.isHidden() || getPreviewOptions().exportHiddenSegmentUrls()) {
                // The returned URL is dropped; the call still tells the callback about the
                // segment, in step with the counter.
                getSegmentUrlProviderCallback().provideUrl(segmentInfo);
            }
        }

        @Override
        AbstractXliffContent.TextHolderIterator getTextHolderIterator(XliffSegment segment) {
            boolean isTarget = false;
            XliffTarget target = segment.getTarget();

            if (target != null && !target.isEmpty()) {
                isTarget = true;
            }

            segment.unsimplify();

            if (isTarget) {
                return segment.getTarget().getTextHolderIterator();

            } else {
                return segment.getSource().getTextHolderIterator();
            }
        }

        @Override
        void incrementSegmentCounter(MutableInt segmentCounter, XliffSegment segment) {
            if (!segment.isHidden() || getPreviewOptions().exportHiddenSegmentUrls()) {
                segmentCounter.increment();
            }
        }
    }
}
