/*
 * Writes translated XLIFF content back into a parsed presentation so it can be saved. align walks
 * the presentation paragraph by paragraph through a PresentationIterator. For each paragraph, the
 * inner callback takes the next XliffParagraph, clears the paragraph's original text portions and
 * rebuilds them from the segment targets, falling back to the source text. The XLIFF paragraphs
 * must therefore arrive in the same order in which the iterator visits paragraphs. When a
 * paragraph queue is present, align first reloads the presentation from the original document and
 * marks the queue's consumer as done at the end. The aligned presentation can then be fetched,
 * saved, or saved and reopened with an external slides library.
 */
package org.brarimex.filters3.msoffice.pptx;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brarimex.filters3.msoffice.AbstractXliffAligner;
import org.brarimex.filters3.msoffice.common.PresentationEscapementPlaceableType;
import org.brarimex.filters3.msoffice.common.SymbolPlaceableType;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableTypeHandler;
import org.brarimex.openxml3.presentation.Paragraph;
import org.brarimex.openxml3.presentation.ParagraphAligmentEnum;
import org.brarimex.openxml3.presentation.Presentation;

public class PptxPresentationAligner extends AbstractXliffAligner {

    /**
     * Callback that the iterator calls: handle rebuilds one paragraph and startParagraph reports
     * progress, both using the outer aligner's locales, paragraph iterator and paragraph count.
     */
    private class PresentationAlignerCallbackImpl implements
            PresentationAlignerCallback {

        /**
         * Takes exactly one XliffParagraph from the shared paragraph iterator on each call, so a
         * skipped or extra call would shift every later paragraph. The default font comes from the
         * first portion of the related template paragraph when there is one, otherwise from the
         * first translatable object's portion, so that list (or the template's portion list) must
         * not be empty.
         */
        public void handle(Paragraph paragraph,
                List<TranslatableObject> toList)
                throws XliffNotificationException {
            XliffParagraph xliffParagraph =
                    getParagraphIterator().next();

            // set temp variables
            PresentationTranslatableObjectAligner aligner = new PresentationTranslatableObjectAligner(
                    paragraph, getSourceLocale(), getTargetLocale());

            // set properties
            if (paragraph.getRelatedParagraph() != null) {
                // set default font formatting of paragraph from template
                aligner.setDefaultFontFormat(PresentationUtils
                        .createFontFormatInfo(paragraph.getRelatedParagraph()
                                .getPortions().get(0)));
            } else {
                // set first run intead of template run
                aligner.setDefaultFontFormat(PresentationUtils
                        .createFontFormatInfo(toList.get(0).getPortion()));
            }

            // The original portions are cleared lazily, at the first segment, so a paragraph whose
            // XLIFF paragraph has no segments keeps its original text untouched.
            boolean needClearOriginalPortions = true;
            // One-based segment number that is used only in the error message; for example, a
            // failure in the third segment reports 3.
            MutableInt segmentCounter = new MutableInt(1);
            for (XliffSegment segment : xliffParagraph.getSegmentsIterator()) {
                segment.unsimplify();
                if (needClearOriginalPortions) {
                    paragraph.clearPortions();
                    needClearOriginalPortions = false;
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(Messages.getString("PptxPresentationAligner.0")); //$NON-NLS-1$
                    }
                }

                AbstractXliffContent.TextHolderIterator textHolderIterator;
                XliffTarget target = segment.getTarget();
                XliffSource souce = segment.getSource();
                // A non-empty target takes priority; an absent or empty target falls back to the
                // source, so untranslated segments are written back in the source language.
                if ((null != target) && !target.isEmpty()) {
                    textHolderIterator = target.getTextHolderIterator();
                } else {
                    textHolderIterator = souce.getTextHolderIterator();
                }

                for (TextHolder textHolder : textHolderIterator) {
                    try {
                        // Text holders are handed to the aligner in order, and it builds the
                        // paragraph content from them using the default font format set above.
                        aligner.align(textHolder);
                    } catch (Exception e) {
                        // Any failure, checked or unchecked, is rethrown as unchecked with the
                        // segment number, which aborts the whole traversal.
                        throw new RuntimeException(
                                String.format(
                                        Messages.getString("PresentationAligner.0"), //$NON-NLS-1$
                                        segmentCounter.toString()), e);
                    }
                }
                segmentCounter.increment();
            }

            Locale targetLocale = getTargetLocale();

            // First verify for RTL and set right align style
            if (null != targetLocale && targetLocale.isRTL()) {
                paragraph.setAlignment(ParagraphAligmentEnum.RIGHT);
                paragraph.setPprRtl();
            }
        }

        public void startParagraph(final int current)
                throws XliffNotificationException {

            // If notifyPercentage throws, the flag stays false, so the interrupt check receives
            // true, exactly as when the listener declines to continue.
            boolean happyFlag = false;
            try {
                happyFlag = XliffNotificationUtils.notifyPercentage(
                        getXliffNotificationSupport(), current,
                        getNumberOfParagraphs());
            } catch (Exception ex) {
                _logger.error(ex);
            }

            XliffNotificationUtils.interrupt(!happyFlag);
        }
    }

    private static final Log _logger = LogFactory.getLog(PptxPresentationAligner.class);

    /**
     * Total used as the denominator for progress percentages; setUp recomputes it when the
     * presentation is reloaded.
     */
    private int _numberOfParagraphs;
    private Presentation _presentation;

    /**
     * Leaves the presentation and the count unset; align sets them, through setUp, only when a
     * paragraph queue is present.
     */
    public PptxPresentationAligner() {
        super();
    }

    /**
     * Counts the paragraphs once up front so that progress can be computed against the total.
     */
    public PptxPresentationAligner(Presentation presentation,
            XliffDocument xliffDocument) {
        super(xliffDocument);
        _presentation = presentation;
        _numberOfParagraphs = PresentationUtils
                .getNumberOfParagraphs(presentation);
    }

    /*
     * In this method we iterating on original document and writing content to
     * the output file
     */
    public void align() throws XliffNotificationException {
        // Failures of the start and end notifications are only logged, so they do not stop the
        // alignment.
        _logger.info(Messages.getString("PresentationAligner.1")); //$NON-NLS-1$

        try {
            XliffNotificationUtils.notifyStart(getNotificationSupport());
        } catch (Exception ex) {
            _logger.error(ex);
        }

        // The configuration and the presentation are read before the try; the presentation local
        // is replaced below if setUp reloads the document.
        Configuration presentationConfiguration = getPptxConfiguration();
        Presentation presentation = getPresentation();
        NotificationBlockingQueue<XliffParagraph> paragraphsQueue = getParagraphQueue();

        try {

            // update with new unserialized document
            if (paragraphsQueue != null) {

                setUp();
                presentation = getPresentation();
            }
            PresentationIterator itretor = new PresentationIterator(
                    new PresentationAlignerCallbackImpl(), getSourceLocale(),
                    presentationConfiguration);
            try {
                presentation.accept(itretor, false);
            } catch (XliffNotificationException ex) {
                throw ex;
            } catch (Exception e) {
                throw new RuntimeException(
                        Messages.getString("PresentationAligner.2"), e); //$NON-NLS-1$
            }
        } finally {
            // Runs even when the traversal throws, so the queue is told that consumption has ended
            // in every case.
            if (paragraphsQueue != null) {
                // everything is done, counsumer is done
                paragraphsQueue.consumerDone();
            }
        }
        try {
            XliffNotificationUtils.notifyEnd(getNotificationSupport());
        } catch (Exception ex) {
            _logger.error(ex);
        }
    }

    /**
     * Returns the same instance that align modified, which is the reloaded one if setUp ran.
     */
    public Presentation getAlignedDocument() {
        return getPresentation();
    }

    /**
     * Saves the current presentation, including any reload done by setUp, to the given file.
     */
    public void writeAlignedDocument(File fileToSave) {
        Presentation presentation = getPresentation();
        presentation.save(fileToSave);
    }

    /**
     * Saves the aligned presentation to the file, reopens that file with the external slides
     * library, saves over the same path with that library's format code 1, and then disposes the
     * aligned presentation. Any failure is wrapped as unchecked.
     */
    public void writePdfPreview(File fileToSave) {
        try {
            Presentation presentation = getPresentation();

            presentation.save(fileToSave);
            // create ASPOSE corresponding object
            com.aspose.slides.Presentation aspPres = new com.aspose.slides.Presentation(
                    fileToSave.getAbsolutePath());
            aspPres.save(fileToSave.getAbsolutePath(), 1);
            getPresentation().dispose();

        } catch (Exception e) {
            throw new RuntimeException(
                    Messages.getString("PresentationAligner.1"), e); //$NON-NLS-1$
        }
    }

    private int getNumberOfParagraphs() {
        return _numberOfParagraphs;
    }

    private Presentation getPresentation() {
        return _presentation;
    }

    private void setNumberOfParagraphs(int numberOfParagraphs) {
        _numberOfParagraphs = numberOfParagraphs;
    }

    private void setPresentation(Presentation presentation) {
        _presentation = presentation;
    }

    /**
     * Rebuilds the presentation from getOriginalDocument and recounts its paragraphs, so the
     * progress totals match the document that is actually traversed.
     */
    private void setUp() {

        Presentation presentation = new Presentation(getOriginalDocument());
        int numberOfParagraphs = PresentationUtils
                .getNumberOfParagraphs(presentation);
        setNumberOfParagraphs(numberOfParagraphs);
        setPresentation(presentation);
    }

    /**
     * Registers the presentation-specific placeable types (escapement, symbol, link, shadow,
     * underline and reflection) with the XLIFF document so it can handle those placeables; the
     * enum-based types pass all of their constants through values().
     */
    @Override
    protected void addTypeHandlers(XliffDocument xliffDocument) {
        // add pptx placeable types
        xliffDocument
                .addPlaceableTypeHandler(new XliffPlaceableTypeHandler(
                        PresentationEscapementPlaceableType.createInstance()));
        xliffDocument
                .addPlaceableTypeHandler(new XliffPlaceableTypeHandler(
                        SymbolPlaceableType.createInstance()));
        xliffDocument
                .addPlaceableTypeHandler(new XliffPlaceableTypeHandler(
                        PptxLinkPlaceableType.values()));
        xliffDocument
                .addPlaceableTypeHandler(new XliffPlaceableTypeHandler(
                        PptxShadowPlaceableType.values()));
        xliffDocument
                .addPlaceableTypeHandler(new XliffPlaceableTypeHandler(
                        PptxUnderlinePlaceableType.values()));
        xliffDocument
                .addPlaceableTypeHandler(new XliffPlaceableTypeHandler(
                        PptxReflectionPlaceableType.values()));
    }
}
