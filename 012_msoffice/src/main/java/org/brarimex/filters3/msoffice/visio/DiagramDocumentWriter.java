/*
 * Extracts translatable text from a Visio diagram into XLIFF. write runs a DiagramIterator over
 * every page and shape, and for each shape ShapeWriter builds translatable content. Non-empty
 * content goes either into the XliffBuilder, or, when startReader has set a reader callback, to
 * that callback. In reader mode initializeReader must run first, to load the diagram and create
 * the temporary XLIFF file. The callback then receives each paragraph with its neighbours through
 * a three-slot ring buffer, plus one final call after the last shape. Progress and paragraph
 * counts go to the notification support, whose answer can interrupt the run.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Diagram;
import com.aspose.diagram.Shape;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.AbstractXliffWriter;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.LoggerUtils;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagramDocumentWriter extends AbstractXliffWriter
{
    /**
     * Prefix for the temporary file, and the file name the no-arg constructor gives to the
     * superclass.
     */
    private static final String TEMP_XLIFF_FILE_NAME = "tempVisioXliffFile";

    private static final Logger _logger = LoggerFactory.getLogger(DiagramDocumentWriter.class);

    private XliffParagraphReaderCallback _callback;
    /**
     * Set only by the three-argument constructor. With the no-arg constructor it stays null, and
     * getDiagramIteratorInstance passes that null to the iterator; initializeReader sets the
     * source locale, not this field.
     */
    private Locale _locale;
    private Diagram _diagram;

    public DiagramDocumentWriter()
    {
        super(Locale.US, TEMP_XLIFF_FILE_NAME, getDataType());
    }

    public DiagramDocumentWriter(final Diagram diagram, final Locale locale, final String originalFileName)
    {
        super(locale, originalFileName, getDataType());
        setDiagram(diagram);
        setLocale(locale);
    }

    protected static String getDataType()
    {
        return "ms-visio";
    }

    /**
     * Prepares reader mode. It reads the diagram from diagramFile through AsposeFactory with the
     * license resource applied, then creates the temporary file that will hold the XLIFF document
     * built for the first paragraph.
     */
    public void initializeReader(final File diagramFile, final Configuration configuration, final Locale sourceLocale)
    {
        setSourceLocale(sourceLocale);

        InputStream is = null;
        try
        {
            is = new FileInputStream(diagramFile);
        }
        catch (final IOException ex)
        {
            throw new RuntimeException(ex);
        }

        final AsposeFactory factory = new AsposeFactory();
        factory.setDiagramLicenseFile(this.getClass().getResourceAsStream("/aspose.license.old"));
        Diagram diagram = factory.createDiagramInstance(is);

        try
        {
            is.close();
        }
        catch (final IOException ex)
        {
            throw new RuntimeException(ex);
        }

        setDiagram(diagram);

        File tempXliffFile;
        try
        {
            // A null suffix makes createTempFile use ".tmp".
            tempXliffFile = File.createTempFile(TEMP_XLIFF_FILE_NAME, null);
        }
        catch (final IOException ex)
        {
            throw new RuntimeException(ex);
        }
        setTempXliffFile(tempXliffFile);
    }

    public void startReader(final XliffParagraphReaderCallback callback)
    {
        // Setting the callback before write switches addPage and addParagraph into reader mode for
        // the whole run. A notification exception from write is rethrown unchecked.
        setCallback(callback);
        try
        {
            write();
        }
        catch (final XliffNotificationException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write() throws XliffNotificationException
    {
        write(null);
    }

    public void write(final Integer paragraphPerPage) throws XliffNotificationException
    {
        // Null keeps the builder's current paragraphs-per-page setting, and write() always passes
        // null.
        if (paragraphPerPage != null)
        {
            getXliffBuilder().setParagraphsPerPage(paragraphPerPage);
        }

        // Failures while sending the start and end notifications are only logged, so they do not
        // stop extraction.
        final XliffNotificationSupport support = getNotificationSupport();
        try
        {
            XliffNotificationUtils.notifyStart(support);
        }
        catch (final Exception ex)
        {
            _logger.error(ex.getMessage(), ex);
        }

        final Diagram diagram = getDiagram();
        final DiagramIterator diagramIterator = getDiagramIteratorInstance();

        try
        {
            diagramIterator.iterate(diagram);
        }
        catch (final XliffNotificationException ex)
        {
            // On an interruption, the builder's temporary data is removed before the exception is
            // rethrown. Other exceptions are wrapped in a RuntimeException with a localized
            // message.
            getXliffBuilder().removeTemporaryData();
            throw ex;
        }
        catch (final Exception ex)
        {
            throw new RuntimeException(Messages.getString("DiagramWriter.1"), ex);
        }

        try
        {
            XliffNotificationUtils.notifyEnd(support);
        }
        catch (final Exception ex)
        {
            _logger.error(ex.getMessage(), ex);
        }
    }

    private XliffParagraphReaderCallback getCallback()
    {
        return _callback;
    }

    private Diagram getDiagram()
    {
        return _diagram;
    }

    private DiagramIterator getDiagramIteratorInstance()
    {
        // Each write call builds a new iterator, and with it a new callback whose ring buffer is
        // empty and whose first-paragraph flag is set.
        return new DiagramIterator(new DiagramWriterCallbackImpl(), new BaseConfiguration(), getLocale());
    }

    private Locale getLocale()
    {
        return _locale;
    }

    private void setCallback(final XliffParagraphReaderCallback callback)
    {
        _callback = callback;
    }

    private void setDiagram(final Diagram diagram)
    {
        _diagram = diagram;
    }

    private void setLocale(final Locale locale)
    {
        _locale = locale;
    }

    private class DiagramWriterCallbackImpl implements DiagramWriterCallback
    {
        /**
         * Stays true until the first paragraph reaches the reader callback. It gates the one-time
         * setup of the temporary document and the skipped first callback call.
         */
        private boolean _firstParagraph;
        /**
         * Ring slot that the next paragraph is written to; always 0, 1 or 2.
         */
        private int _paragraphAfter;
        /**
         * The last three paragraphs handed to the reader callback, indexed modulo 3.
         */
        private XliffParagraph[] _paragraphs;

        public DiagramWriterCallbackImpl()
        {
            _paragraphs = new XliffParagraph[3];
            _paragraphAfter = 0;
            _firstParagraph = true;
        }

        @Override
        public void addPage()
        {
            // Pages are added to the builder only when no reader callback is set. In reader mode,
            // paragraphs never pass through the builder's pages.
            XliffParagraphReaderCallback callback = getCallback();
            if (callback == null)
            {
                getXliffBuilder().addPage();
            }
        }

        @Override
        public void handleShape(final int currentShape, final int numberOfShapes) throws XliffNotificationException
        {
            // As in the aligner, a failing notification is logged and leaves continueProcess
            // false, so interrupt receives true.
            boolean continueProcess = false;
            try
            {
                continueProcess = XliffNotificationUtils.notifyPercentage(getNotificationSupport(), currentShape,
                        numberOfShapes);
            }
            catch (final Exception ex)
            {
                _logger.error(ex.getMessage(), ex);
            }
            XliffNotificationUtils.interrupt(!continueProcess);
        }

        /**
         * Final call after the last shape. idx1 is the slot written last and idx2 the one before
         * it, so the last paragraph is passed as current, with its predecessor and no next.
         * Example: after P0 to P3, _paragraphAfter is 1, so idx1 is 0 holding P3 and idx2 is 2
         * holding P2, giving (P2, P3, null). With only P0 the call is (null, P0, null), and with
         * no paragraphs all three arguments are null.
         */
        @Override
        public void handleXliffParagraphReaderCallback()
        {
            XliffParagraphReaderCallback callback = getCallback();
            if (callback != null)
            {
                int paragraphAfter = getParagraphAfter();
                XliffParagraph[] paragraphs = getParagraphs();
                boolean isFirstParagraph = isFirstParagraph();
                int idx1 = ((paragraphAfter + 2) % 3);
                int idx2 = ((idx1 + 2) % 3);
                if (isFirstParagraph)
                {
                    idx1 = (paragraphAfter + 2) % 3;
                }
                callback.handleXliffParagraph(paragraphs[idx2], paragraphs[idx1], null);
            }
        }

        @Override
        public void write(final Shape shape) throws XliffNotificationException
        {
            // ShapeWriter collects the shape's text. A shape that yields empty content creates no
            // paragraph and leaves the ring buffer unchanged.
            final ShapeWriter shapeWriter = new ShapeWriter(shape);
            shapeWriter.iterateShape();
            final TranslatableContentBuilder.TranslatableContent translatableContent = shapeWriter
                    .getTranslatableContent();

            if (!translatableContent.isEmpty())
            {
                addParagraph(translatableContent);
            }
        }

        private void addParagraph(final TranslatableContentBuilder.TranslatableContent translatableContent)
                throws XliffNotificationException
        {
            final XliffParagraphReaderCallback callback = getCallback();
            final XliffBuilder xliffBuilder = getXliffBuilder();

            // Builder mode. The paragraph count from before this paragraph is reported, and a
            // false answer interrupts before anything is added.
            if (callback == null)
            {
                final boolean continueProcess = XliffNotificationUtils.notifyTransaltable(getNotificationSupport(),
                        xliffBuilder.getParagraphCount());
                XliffNotificationUtils.interrupt(!continueProcess);

                if (_logger.isDebugEnabled())
                {
                    LoggerUtils.logWritingContent(_logger, translatableContent);
                }

                xliffBuilder.addParagraph(translatableContent);
            }
            else
            {
                // Reader mode, first paragraph only. An empty paragraph is added and the builder
                // is saved to the temporary file, which initializeReader must already have set.
                // The saved document then owns every paragraph created here, and later paragraphs
                // are not added to the builder. This check must come before
                // handleXliffParagraphReaderCallback, which clears the flag.
                if (isFirstParagraph())
                {
                    xliffBuilder.addParagraph(XliffParagraph.createEmptyXliffParagraph());
                    xliffBuilder.save(getTempXliffFile());
                    setTempXliffDocument(xliffBuilder.getXliffDocument());
                }

                final XliffDocument xliffDocument = getTempXliffDocument();
                final XliffParagraph xliffParagraph = new XliffParagraph(translatableContent, xliffDocument);
                handleXliffParagraphReaderCallback(callback, xliffParagraph);
            }
        }

        private int getParagraphAfter()
        {
            return _paragraphAfter;
        }

        private XliffParagraph[] getParagraphs()
        {
            return _paragraphs;
        }

        /**
         * idx1 is the slot written last and idx2 the one before it. Trace: P0 goes to slot 0 with
         * no call. P1 goes to slot 1 and gives (null, P0, P1). P2 goes to slot 2 and gives (P0,
         * P1, P2). P3 overwrites slot 0 and gives (P1, P2, P3). Each paragraph is passed as
         * current once its successor arrives; the last one is passed only by the final flush.
         */
        private void handleXliffParagraphReaderCallback(XliffParagraphReaderCallback callback, XliffParagraph xliffParagraph) {
            // The last three paragraphs are kept in a ring buffer so the callback gets previous, current and next
            int paragraphAfter = getParagraphAfter();
            XliffParagraph[] paragraphs = getParagraphs();
            boolean isFirstParagraph = isFirstParagraph();
            int idx1 = ((paragraphAfter + 2) % 3);
            int idx2 = ((idx1 + 2) % 3);
            // The new paragraph is stored before the call so it can be passed as the next one. The
            // slot it overwrites held the paragraph from three steps back, which no later call
            // reads.
            paragraphs[paragraphAfter] = xliffParagraph;
            if (isFirstParagraph)
            {
                setFirstParagraph(false);
            }
            else
            {
                callback.handleXliffParagraph(paragraphs[idx2], paragraphs[idx1], paragraphs[paragraphAfter]);
            }
            // Advancing after the call makes idx1 and idx2 point at the two latest paragraphs on
            // the next call.
            setParagraphAfter((paragraphAfter + 1) % 3);
        }

        private boolean isFirstParagraph()
        {
            return _firstParagraph;
        }

        private void setFirstParagraph(boolean firstParagraph)
        {
            _firstParagraph = firstParagraph;
        }

        private void setParagraphAfter(int paragraphAfter)
        {
            _paragraphAfter = paragraphAfter;
        }

    }
}
