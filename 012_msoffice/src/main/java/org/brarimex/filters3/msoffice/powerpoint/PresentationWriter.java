/*
 * Converts a PowerPoint presentation into XLIFF paragraphs, either building an XLIFF document or
 * streaming paragraphs to a reader callback. write walks the document properties first and the
 * slide content second, each through an iterator that reports objects to a callback. The callbacks
 * turn each object into translatable content with a type-specific writer and pass it to
 * addParagraph. With no reader callback, content goes to the XliffBuilder with notifications; with
 * one, paragraphs are bound to a temporary XLIFF document and delivered as previous/current/next
 * triples through a three-slot ring buffer. For reader use, initializeReader must run before
 * startReader so the presentation and the temporary file exist.
 */
package org.brarimex.filters3.msoffice.powerpoint;

import com.aspose.slides.IPresentation;
import com.aspose.slides.Presentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.msoffice.AbstractXliffWriter;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.common.LoggerUtils;
import org.brarimex.filters3.msoffice.common.OfficeConfigurationConverterImpl;
import org.brarimex.filters3.msoffice.powerpoint.properties.DocumentPropertiesWriter;
import org.brarimex.filters3.msoffice.powerpoint.properties.DocumentProperty;
import org.brarimex.filters3.msoffice.powerpoint.properties.PresentationPropertiesIterator;
import org.brarimex.filters3.msoffice.strategy.OfficeConfigurationHelper;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.placeables.TranslatableContentBuilder;
import org.brarimex.foundation3.xliff.XliffBuilder;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the presentation and, for reader use, the paragraph callback; a null callback selects
 * plain XLIFF building in every shared callback method.
 */
public class PresentationWriter extends AbstractXliffWriter
{

    /**
     * Content callback: each writer instance is reused for every object of its kind, so write
     * resets it after taking its content.
     */
    private class PresentationContentWriterCallbackImpl extends AbstractPresentationWriterCallback
    {

        private ParagraphWriter _paragraphWriter;

        private ShapeAltTextWriter _shapeAltTextWriter;

        private HyperlinkValueWriter _hyperlinkValueWriter;

        public PresentationContentWriterCallbackImpl()
        {
            super();
            // The paragraph writer is the only writer that needs the PowerPoint configuration and
            // source locale.
            _paragraphWriter = new ParagraphWriter(getPowerpointConfiguration(), getSourceLocale());
            _shapeAltTextWriter = new ShapeAltTextWriter();
            _hyperlinkValueWriter = new HyperlinkValueWriter();
        }

        /**
         * Picks the writer for the object's type and lets it collect content. An empty result adds
         * no paragraph. reset runs after the content is taken so the next object starts from a
         * clean writer.
         */
        @Override
        public void write(PowerPointObject powerPointObject) throws XliffNotificationException
        {
            PresentationObjectWriter presentationObjectWriter = getPresentationObjectWriter(powerPointObject);
            presentationObjectWriter.write(powerPointObject);
            TranslatableContentBuilder.TranslatableContent translatableContent = presentationObjectWriter
                    .getTranslatableContent();
            if (!translatableContent.isEmpty())
            {
                addParagraph(translatableContent);
            }
            presentationObjectWriter.reset();
        }

        private PresentationObjectWriter getParagraphWriter()
        {
            return _paragraphWriter;
        }

        /**
         * Maps the three handled object types to their writers; any other type yields null.
         */
        private PresentationObjectWriter getPresentationObjectWriter(PowerPointObject powerPointObject)
        {
            switch (powerPointObject.getPowerPointObjectType())
            {
                case PARAGRAPH:
                    return getParagraphWriter();
                case ALTERNATIVE_TEXT:
                    return getShapeAltTextWriter();
                case HYPERLINK:
                    return getHyperLinkValueWrtier();
                default:
                    return null;
            }
        }

        private PresentationObjectWriter getHyperLinkValueWrtier()
        {
            return _hyperlinkValueWriter;
        }

        private PresentationObjectWriter getShapeAltTextWriter()
        {
            return _shapeAltTextWriter;
        }

    }

    /**
     * Properties callback: each object it receives carries a DocumentProperty, which one reused
     * DocumentPropertiesWriter converts and is then reset.
     */
    private class PresentationPropertiesWriterCallbackImpl extends AbstractPresentationWriterCallback
    {

        private DocumentPropertiesWriter _propertiesWriter;

        public PresentationPropertiesWriterCallbackImpl()
        {
            super();
            _propertiesWriter = new DocumentPropertiesWriter();
        }

        @Override
        public void write(PowerPointObject powerPointObject) throws XliffNotificationException
        {
            DocumentProperty property = (DocumentProperty) powerPointObject.getObject();
            DocumentPropertiesWriter propertiesWriter = getPropertiesWriter();
            propertiesWriter.writeDocumentProperty(property);
            TranslatableContentBuilder.TranslatableContent translatableContent = propertiesWriter
                    .getTranslatableContent();
            if (!translatableContent.isEmpty())
            {
                addParagraph(translatableContent);
            }
            propertiesWriter.reset();
        }

        private DocumentPropertiesWriter getPropertiesWriter()
        {
            return _propertiesWriter;
        }

    }

    /**
     * Shared paragraph delivery for both callbacks; each instance keeps its own ring buffer and
     * first-paragraph flag, so properties and content are buffered separately.
     */
    abstract class AbstractPresentationWriterCallback implements PresentationWriterCallback
    {
        /**
         * Three slots hold the paragraph before, the current one and the newly added one.
         */
        private static final int SERIES_NUMBER = 3;

        private XliffParagraph[] _paragraphs;

        /**
         * Slot where the next paragraph will be stored; it advances modulo 3 after each store.
         */
        private int _paragraphAfter;

        /**
         * Stays true until this instance has stored its first paragraph; it also triggers saving
         * the temporary XLIFF file in addParagraph.
         */
        private boolean _firstParagraph;

        public AbstractPresentationWriterCallback()
        {
            _paragraphs = new XliffParagraph[SERIES_NUMBER];
            _paragraphAfter = 0;
            _firstParagraph = true;
        }

        /**
         * Page breaks only matter when building XLIFF directly; in reader mode they are ignored.
         */
        @Override
        public void addPage()
        {
            if (getCallback() == null)
            {
                getXliffBuilder().addPage();
            }
        }

        @Override
        public void handleSlide(int currentSlide, int slidesNumber) throws XliffNotificationException
        {
            boolean continueProcess = false;
            try
            {
                // A failure while notifying is logged and leaves continueProcess false, so
                // interrupt then receives true, exactly as when the listener asks to stop.
                continueProcess = XliffNotificationUtils.notifyPercentage(getNotificationSupport(), currentSlide,
                        slidesNumber);
            }
            catch (Exception e)
            {
                _logger.error(e.getMessage(), e);
            }
            XliffNotificationUtils.interrupt(!continueProcess);
        }

        /**
         * Flushes the buffer after the last paragraph: the last stored paragraph goes out as
         * current with its predecessor and a null next. Example: after one paragraph,
         * paragraphAfter is 1, current is slot 0 and previous is slot 2, giving (null, P1, null).
         * With no paragraph stored, all three arguments are null.
         */
        @Override
        public void handleXliffParagraphReaderCallback()
        {
            XliffParagraphReaderCallback callback = getCallback();
            if (callback != null)
            {
                // Copying of global class instance state to local variables
                // to actualize last Xliff paragraphs.
                int paragraphAfter = getParagraphAfter();
                XliffParagraph[] paragraphs = getParagraphs();
                boolean firstParagraph = isFirstParagraph();

                // Adding 2 modulo 3 steps back one slot from paragraphAfter, landing on the most
                // recently stored paragraph.
                int currentParagraph = (paragraphAfter + 2) % SERIES_NUMBER;
                int previousParagraph = (currentParagraph + 2) % SERIES_NUMBER;
                if (firstParagraph)
                {
                    currentParagraph = (paragraphAfter + 2) % SERIES_NUMBER;
                }

                callback.handleXliffParagraph(paragraphs[previousParagraph], paragraphs[currentParagraph], null);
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
         * Stores the new paragraph and reports the one before it, giving the callback a
         * one-paragraph lookahead. Trace: P1 goes to slot 0 with no call; P2 goes to slot 1 and
         * calls (null, P1, P2); P3 goes to slot 2 and calls (P1, P2, P3); P4 overwrites slot 0 and
         * calls (P2, P3, P4).
         */
        private void handleXliffParagraphReaderCallback(XliffParagraphReaderCallback callback, XliffParagraph paragraph)
        {
            // Copying of global class instance state to local variables.
            int paragraphAfter = getParagraphAfter();
            XliffParagraph[] paragraphs = getParagraphs();
            boolean firstParagraph = isFirstParagraph();

            // Slots are computed before the store because the previous slot is the one the new
            // paragraph may overwrite on the next call.
            int currentParagraph = (paragraphAfter + 2) % SERIES_NUMBER;
            int previousParagraph = (currentParagraph + 2) % SERIES_NUMBER;
            paragraphs[paragraphAfter] = paragraph;

            if (firstParagraph)
            {
                setFirstParagraph(false);
            }
            else
            {
                callback.handleXliffParagraph(paragraphs[previousParagraph], paragraphs[currentParagraph],
                        paragraphs[paragraphAfter]);
            }

            // Modification global class instance state.
            setParagraphAfter((paragraphAfter + 1) % SERIES_NUMBER);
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

        /**
         * Routes one piece of translatable content either into the XliffBuilder or, in reader
         * mode, into a paragraph bound to the temporary XLIFF document.
         */
        void addParagraph(TranslatableContentBuilder.TranslatableContent translatableContent)
                throws XliffNotificationException
        {
            XliffParagraphReaderCallback callback = getCallback();
            XliffBuilder xliffBuilder = getXliffBuilder();

            if (callback == null)
            {
                // No reader callback: content goes straight into the Xliff builder.
                boolean continueProcess = XliffNotificationUtils.notifyTransaltable(getNotificationSupport(),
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
                // On this instance's first paragraph, a placeholder empty paragraph is added and
                // the builder is saved to the temporary file, so its document exists before any
                // paragraph refers to it.
                if (isFirstParagraph())
                {
                    // Save a temporary Xliff document that the paragraphs are bound to.
                    xliffBuilder.addParagraph(XliffParagraph.createEmptyXliffParagraph());
                    xliffBuilder.save(getTempXliffFile());
                    setTempXliffDocument(xliffBuilder.getXliffDocument());
                }
                XliffDocument xliffDocument = getTempXliffDocument();
                // Every reader-mode paragraph is bound to the same temporary document saved above.
                XliffParagraph paragraph = new XliffParagraph(translatableContent, xliffDocument);
                handleXliffParagraphReaderCallback(callback, paragraph);
            }
        }

    }

    private static final Logger _logger = LoggerFactory.getLogger(PresentationWriter.class);

    private static final String TEMP_XLIFF_FILE_NAME = "tempPresentationXliffFile";

    /**
     * Data type passed to the base writer by both constructors.
     */
    static String getDataType()
    {
        return "ms-powerpoint";
    }

    private IPresentation _presentation;

    /**
     * Set only by startReader; while it is null every callback builds XLIFF directly.
     */
    private XliffParagraphReaderCallback _xliffParagraphReaderCallback;

    /**
     * Used with initializeReader. The source locale defaults to US until initializeReader sets it.
     */
    public PresentationWriter()
    {
        // The temporary file prefix also serves as the original file name here.
        super(Locale.US, TEMP_XLIFF_FILE_NAME, getDataType());
    }

    /**
     * Direct-building constructor: the presentation is supplied already loaded, so
     * initializeReader is not needed.
     */
    public PresentationWriter(IPresentation presentation, Locale sourceLocale, String originalFileName)
    {
        super(sourceLocale, originalFileName, getDataType());
        _presentation = presentation;
    }

    /**
     * Loads the presentation from the file with the Aspose licence read from the classpath
     * resource "/aspose.license", merges the given settings into the PowerPoint configuration, and
     * creates the temporary XLIFF file. Each I/O failure is rethrown unchecked.
     */
    public void initializeReader(File inputFile, Configuration config, Locale sourceLocale)
    {
        setSourceLocale(sourceLocale);
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(inputFile);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        AsposeFactory asposeFactory = new AsposeFactory();
        try
        {
            asposeFactory.setSlidesLicenseFile(getClass().getResourceAsStream("/aspose.license"));
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        Presentation presentation = asposeFactory.createPresentationInstance(inputStream);
        try
        {
            // The stream is closed once Aspose has built the presentation from it.
            inputStream.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        setPresentation(presentation);

        OfficeConfigurationHelper.addConfiguration(getPowerpointConfiguration(), config);

        File tempXliffFile = null;

        try
        {
            // A null suffix makes File.createTempFile use ".tmp".
            tempXliffFile = File.createTempFile(TEMP_XLIFF_FILE_NAME, null);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        setTempXliffFile(tempXliffFile);
    }

    /**
     * The callback must be stored before write runs, because the writer callbacks read it to
     * decide between reader mode and direct building; notification exceptions are rethrown
     * unchecked.
     */
    public void startReader(XliffParagraphReaderCallback callback)
    {
        _xliffParagraphReaderCallback = callback;
        try
        {
            write();
        }
        catch (XliffNotificationException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write() throws XliffNotificationException
    {
        write(null);
    }

    /**
     * Runs one conversion pass: optional paging, start notification, properties then content,
     * filter configuration, and end notification. A null paragraphsPerPage keeps the builder's
     * current setting.
     */
    public void write(Integer paragraphsPerPage) throws XliffNotificationException
    {
        XliffConfigurationConverter officeConfigurationConverter = new OfficeConfigurationConverterImpl();

        if (paragraphsPerPage != null)
        {
            getXliffBuilder().setParagraphsPerPage(paragraphsPerPage);
        }
        XliffNotificationSupport xliffNotificationSupport = getNotificationSupport();
        try
        {
            // Start and end notification failures are only logged and never stop the conversion.
            XliffNotificationUtils.notifyStart(xliffNotificationSupport);
        }
        catch (Exception e)
        {
            _logger.error(e.getMessage(), e);
        }

        Configuration configuration = getPowerpointConfiguration();
        try
        {
            FiltersVersion.setFiltersVersion(null);

            // Properties are processed before slide content, so their paragraphs come first in the
            // output and in the reader stream.
            iteratePresentationProperties();
            iteratePresentationContent();
        }
        catch (XliffNotificationException e)
        {
            // A notification exception, such as a stop request, drops the builder's temporary data
            // before propagating unchanged; any other failure is wrapped with a localized message.
            getXliffBuilder().removeTemporaryData();
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(Messages.getString("PresentationWriter.0"), e);
        }

        // Reached only after both iterations succeed.
        getXliffBuilder().addFiltersConfiguration(configuration, officeConfigurationConverter);
        try
        {
            XliffNotificationUtils.notifyEnd(xliffNotificationSupport);
        }
        catch (Exception e)
        {
            _logger.error(e.getMessage(), e);
        }
    }

    private XliffParagraphReaderCallback getCallback()
    {
        return _xliffParagraphReaderCallback;
    }

    private IPresentation getPresentation()
    {
        return _presentation;
    }

    /**
     * A new callback is created per pass, so each pass starts with an empty ring buffer and the
     * first-paragraph flag set.
     */
    private void iteratePresentationContent() throws XliffNotificationException
    {
        PresentationContentIterator presentationContentIterator = new PresentationContentIterator(
                new PresentationContentWriterCallbackImpl(), getSourceLocale(), getPowerpointConfiguration());
        presentationContentIterator.iterate(getPresentation());
    }

    private void iteratePresentationProperties() throws XliffNotificationException
    {
        PresentationPropertiesIterator presentationPropertiesIterator = new PresentationPropertiesIterator(
                new PresentationPropertiesWriterCallbackImpl(), getSourceLocale(), getPowerpointConfiguration());
        presentationPropertiesIterator.iterate(getPresentation());
    }

    private void setPresentation(Presentation presentation)
    {
        this._presentation = presentation;
    }

}
