/*
 * Extracts translatable text from a presentation into XLIFF. write walks the presentation with a
 * PresentationIterator whose callback turns each paragraph's translatable objects into one block
 * of translatable content. Without a reader callback, that content goes into the XliffBuilder, a
 * page is added per slide, and the filter configuration is appended at the end. With a callback
 * set by startReader, which expects initializeReader to have loaded the presentation and created
 * the temp file, each paragraph is instead wrapped as an XliffParagraph. It is then passed to the
 * callback together with its neighbours through a three-slot ring buffer.
 */
package org.brarimex.filters3.msoffice.pptx;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.AbstractXliffWriter;
import org.brarimex.filters3.msoffice.common.LoggerUtils;
import org.brarimex.filters3.msoffice.common.OfficeConfigurationConverterImpl;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.openxml3.presentation.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PptxPresentationWriter extends AbstractXliffWriter {

    /**
     * A new instance is created on each write call, so the ring buffer and the first-paragraph
     * flag start fresh for every traversal.
     */
    private class PresentationWriterCallbackImpl implements
            PresentationWriterCallback {

        /**
         * Ring buffer of the last three paragraphs, used only in callback mode so that each
         * paragraph can be reported with its previous and next neighbour.
         */
        private XliffParagraph[] _paragraphs = new XliffParagraph[3];
        /**
         * Slot that receives the next paragraph; it cycles 0, 1, 2, 0.
         */
        private int _paragraphAfter = 0;
        /**
         * Stays true until the first paragraph is stored. It gates the one-time temp XLIFF save
         * and suppresses the callback for the very first paragraph, which has no successor yet.
         */
        private boolean _firstParagraph = true;

        public void handle(List<TranslatableObject> toList)
                throws XliffNotificationException {
            // A new object writer is created for each paragraph, using the hyperlink flag that
            // write read before the traversal started.
            PresentationTranslatableObjectWriter writer = new PresentationTranslatableObjectWriter(
                    translateHyperlinks());
            for (TranslatableObject to : toList) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(Messages.getString("PresentationWriter.0")); //$NON-NLS-1$
                }
                writer.writeTranslatableObject(to);
            }
            // The content of all objects in the paragraph becomes a single XLIFF paragraph.
            addParagraph(writer.getTranslatableContent());
        }

        /**
         * Pages exist only in builder mode; in callback mode, slide boundaries are ignored.
         */
        public void startNewSlide() {
            if (getCallback() == null) {
                getXliffBuilder().addPage();
            }
        }

        /**
         * Unlike in the aligner, a failure inside notifyPercentage propagates here instead of
         * being logged.
         */
        public void startParagraph(final int current)
                throws XliffNotificationException {

            boolean happyFlag = XliffNotificationUtils.notifyPercentage(
                    getNotificationSupport(), current,
                    getNumberOfParagraphs());
            XliffNotificationUtils.interrupt(!happyFlag);
        }

        /**
         * Flushes the last buffered paragraph, which never received a successor. i is the slot
         * written most recently and j the one before it, so the callback gets (previous, last,
         * null). For example, after paragraphs A to D, paragraphAfter is 1, i is 0 holding D, and
         * j is 2 holding C. If no paragraph was stored, both slots are null. Without a callback,
         * this does nothing.
         */
        public void handleXliffParagraphReaderCallback() {
            final XliffParagraphReaderCallback callback = getCallback();
            if (callback != null) {
                int paragraphAfter = getParagraphAfter();
                XliffParagraph[] paragraphs = getParagraphs();

                boolean firstParagraph = isFirstParagraph();

                int i = (paragraphAfter + 2) % 3;
                int j = (i + 2) % 3;
                if (firstParagraph) {
                    i = (paragraphAfter + 2) % 3;
                }

                callback.handleXliffParagraph(paragraphs[j],
                        paragraphs[i],
                        null);
            }
        }

        /**
         * In builder mode, reports the paragraph count to the listener, interrupts if the listener
         * declines, and then adds the content. In callback mode, binds the content to the temp
         * XLIFF document and passes it to the ring buffer.
         */
        private void addParagraph(
                final TranslatableContentBuilder.TranslatableContent translatableContent)
                throws XliffNotificationException {
            final XliffParagraphReaderCallback callback = getCallback();
            final XliffBuilder paragraphsPacker = getXliffBuilder();

            if (callback == null) {

                // A notification failure leaves the flag false, so the interrupt check receives
                // true, as when the listener declines.
                boolean happyFlag = false;
                try {
                    happyFlag = XliffNotificationUtils.notifyTransaltable(
                            getNotificationSupport(),
                            paragraphsPacker.getParagraphCount());
                } catch (Exception ex) {
                    _logger.error(ex.getMessage(), ex);
                }
                XliffNotificationUtils.interrupt(!happyFlag);

                if (_logger.isDebugEnabled()) {
                    LoggerUtils
                            .logWritingContent(_logger, translatableContent);
                }

                paragraphsPacker.addParagraph(translatableContent);
            } else {

                // Runs once, before the first paragraph: an empty paragraph is added and the
                // builder is saved to the temp file, so that a document exists against which every
                // later XliffParagraph is created.
                if (isFirstParagraph()) {
                    paragraphsPacker.addParagraph(XliffParagraph
                            .createEmptyXliffParagraph());
                    paragraphsPacker.save(getTempXliffFile());
                    setTempXliffDocument(paragraphsPacker.getXliffDocument());
                }

                XliffDocument xliffDocument = getTempXliffDocument();
                XliffParagraph xliffParagraph = new XliffParagraph(
                        translatableContent, xliffDocument);
                handleXliffParagraphReaderCallback(callback, xliffParagraph);
            }
        }

        private int getParagraphAfter() {
            return _paragraphAfter;
        }

        private XliffParagraph[] getParagraphs() {
            return _paragraphs;
        }

        /**
         * Stores the new paragraph at paragraphAfter, then reports the paragraph before it
         * together with its two neighbours; i is the previous slot and j the one before that.
         * Trace: A goes to slot 0 with no callback; B goes to slot 1 and gives (null, A, B); C
         * goes to slot 2 and gives (A, B, C); D overwrites slot 0 and gives (B, C, D). Each
         * paragraph is therefore reported one step late, once its successor is known.
         */
        private void handleXliffParagraphReaderCallback(
                final XliffParagraphReaderCallback callback,
                XliffParagraph xliffParagraph) {
            int paragraphAfter = getParagraphAfter();
            XliffParagraph[] paragraphs = getParagraphs();

            boolean firstParagraph = isFirstParagraph();

            int i = (paragraphAfter + 2) % 3;
            int j = (i + 2) % 3;

            // The overwritten slot held the paragraph from three steps back, which no later call
            // reads.
            paragraphs[paragraphAfter] = xliffParagraph;

            if (firstParagraph) {
                setFirstParagraph(false);
            } else {
                callback.handleXliffParagraph(paragraphs[j],
                        paragraphs[i],
                        paragraphs[paragraphAfter]);
            }

            setParagraphAfter((paragraphAfter + 1) % 3);
        }

        private boolean isFirstParagraph() {
            return _firstParagraph;
        }

        private void setFirstParagraph(boolean firstParagraph) {
            _firstParagraph = firstParagraph;
        }

        private void setParagraphAfter(int paragraphAfter) {
            _paragraphAfter = paragraphAfter;
        }
    }

    private static final Logger _logger = LoggerFactory
            .getLogger(PptxPresentationWriter.class);

    /**
     * Serves both as the default original file name and as the temp file prefix.
     */
    private static final String TEMP_XLIFF_FILE_NAME = "tempPresentationXliffFile"; //$NON-NLS-1$;

    protected static String getDatatype() {
        return "pptx"; //$NON-NLS-1$
    }

    private Presentation _presentation;
    private int _numberOfParagraphs;
    private XliffParagraphReaderCallback _callback;
    private boolean _translateHyperlinks;

    /**
     * Defaults to a US English source; initializeReader later sets the real source locale and the
     * presentation.
     */
    public PptxPresentationWriter() {
        super(Locale.US, TEMP_XLIFF_FILE_NAME, getDatatype());
    }

    /**
     * A null presentation is accepted and leaves the paragraph count at zero.
     */
    public PptxPresentationWriter(Presentation presentation,
            Locale sourceLocale, String originalFileName) {
        super(sourceLocale, originalFileName, getDatatype());
        _presentation = presentation;
        if (presentation != null) {
            _numberOfParagraphs = PresentationUtils
                    .getNumberOfParagraphs(presentation);
        }
    }

    /**
     * Must run before startReader. It loads the presentation, counts its paragraphs for progress,
     * merges the filtering schema into the presentation configuration, and creates the temp file
     * that callback mode saves XLIFF into. An IOException while creating the temp file is rethrown
     * as unchecked.
     */
    public void initializeReader(File presentationContent,
            Configuration filteringSchema, Locale srcLocale) {
        super.setSourceLocale(srcLocale);
        Presentation presentation = new Presentation(presentationContent);
        setPresentation(presentation);
        setNumberOfParagraphs(PresentationUtils
                .getNumberOfParagraphs(presentation));

        Configuration presentationCfg = getPptConfiguration();
        OfficeConfigurationHelper.addConfiguration(presentationCfg,
                filteringSchema);

        File tempFile = null;
        try {
            tempFile = File.createTempFile(TEMP_XLIFF_FILE_NAME, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        super.setTempXliffFile(tempFile);
    }

    /**
     * Setting the callback before write switches the whole traversal to callback mode;
     * notification exceptions are rethrown as unchecked.
     */
    public void startReader(XliffParagraphReaderCallback callback) {
        _callback = callback;
        try {
            write();
        } catch (XliffNotificationException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void write() throws XliffNotificationException {
        write(null);
    }

    public void write(Integer paragraphsPerPage)
            throws XliffNotificationException {
        XliffConfigurationConverter pptxConfConv = new OfficeConfigurationConverterImpl();

        // A null value keeps the builder's existing paging.
        if (paragraphsPerPage != null) {
            getXliffBuilder().setParagraphsPerPage(paragraphsPerPage);
        }
        try {
            XliffNotificationUtils.notifyStart(getNotificationSupport());
        } catch (Exception ex) {
            _logger.error(ex.getMessage(), ex);
        }

        Presentation presentation = getPresentation();

        Configuration configuration = getPptConfiguration();
        // Read before the iterator is built, because every handle call uses this flag when
        // creating its object writer.
        setTranslateHyperlinks(configuration
                .getBoolean("powerpoint.translateHyperlinkText")); //$NON-NLS-1$

        PresentationIterator itretor = new PresentationIterator(
                new PresentationWriterCallbackImpl(), getSourceLocale(),
                configuration);
        try {
            presentation.accept(itretor, true);
        } catch (XliffNotificationException ex) {
            getXliffBuilder().removeTemporaryData();
            throw ex;
        } catch (Exception e) {
            throw new RuntimeException(
                    Messages.getString("PresentationWriter.3"), e); //$NON-NLS-1$
        }

        // Reached only after a successful traversal, in both builder and callback mode.
        getXliffBuilder().addFiltersConfiguration(getPptConfiguration(),
                pptxConfConv);

        try {
            XliffNotificationUtils.notifyEnd(getNotificationSupport());
        } catch (Exception ex) {
            _logger.error(ex.getMessage(), ex);
        }
    }

    private void setTranslateHyperlinks(boolean translateHyperlinks) {
        _translateHyperlinks = translateHyperlinks;
    }

    private XliffParagraphReaderCallback getCallback() {
        return _callback;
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

    private boolean translateHyperlinks() {
        return _translateHyperlinks;
    }
}
