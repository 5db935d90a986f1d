/*
 * Extracts Visio shape text back from translated XLIFF content into the diagram and saves the
 * result. align walks every page and shape of the diagram through a DiagramIterator built with
 * DiagramAlignerCallbackImpl. For each shape that has text, that callback takes the next XLIFF
 * paragraph and feeds its target text holders to a ShapeAligner, or its source text holders when
 * the target is null or empty. When a paragraph queue exists, setUp first reloads the diagram from
 * the original document; otherwise the diagram given to the constructor is used. After align,
 * writeAlignedDocument or writePdfPreview save the shared _diagram.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Diagram;
import com.aspose.diagram.Shape;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.io.FilenameUtils;
import org.brarimex.filters3.msoffice.AbstractXliffAligner;
import org.brarimex.filters3.msoffice.common.AsposeFactory;
import org.brarimex.filters3.msoffice.common.FiltersVersion;
import org.brarimex.filters3.msoffice.common.LoggerUtils;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.placeables.TextHolder;
import org.brarimex.foundation3.xliff.model.AbstractXliffContent;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;
import org.brarimex.foundation3.xliff.model.XliffSegment;
import org.brarimex.foundation3.xliff.model.XliffSource;
import org.brarimex.foundation3.xliff.model.XliffTarget;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;
import org.brarimex.foundation3.xliff.placeables.XliffPlaceableTypeHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagramDocumentAligner extends AbstractXliffAligner
{
    private static final Logger _logger = LoggerFactory.getLogger(DiagramDocumentAligner.class);

    /**
     * The diagram that align changes and that the save methods write. It is set by the
     * two-argument constructor or replaced by setUp, and it stays null with the no-arg constructor
     * until setUp runs.
     */
    Diagram _diagram;

    public DiagramDocumentAligner()
    {
    }

    public DiagramDocumentAligner(final Diagram diagram, final XliffDocument xliffDocument)
    {
        super(xliffDocument);
        setDiagram(diagram);
    }

    @Override
    public void align() throws XliffNotificationException
    {
        final XliffNotificationSupport support = getXliffNotificationSupport();
        XliffNotificationUtils.notifyStart(support);

        // When a paragraph queue exists, setUp replaces the diagram with one read from the
        // original document. The finally block then calls consumerDone on the queue, whether
        // iteration succeeds or throws.
        final NotificationBlockingQueue<XliffParagraph> paragraphQueue = getParagraphQueue();
        try
        {
            if (paragraphQueue != null)
            {
                setUp();
            }

            final Diagram diagram = getDiagram();
            FiltersVersion.setFiltersVersion(getFiltersVersion());

            // The aligner constructor leaves the iterator without a writer callback, so its
            // handleParagraph sends each shape to DiagramAlignerCallbackImpl.align.
            final DiagramIterator diagramIterator = new DiagramIterator(new DiagramAlignerCallbackImpl(), new BaseConfiguration());
            diagramIterator.iterate(diagram);
        }
        catch (final XliffNotificationException ex)
        {
            // Notification exceptions pass through unchanged. Any other exception is wrapped in a
            // RuntimeException with a localized message.
            throw ex;
        }
        catch (final Exception ex)
        {
            throw new RuntimeException(Messages.getString("DiagramAligner.1"), ex);
        }
        finally
        {
            if (paragraphQueue != null)
            {
                paragraphQueue.consumerDone();
            }
        }

        // Reached only when iteration finished without an exception.
        XliffNotificationUtils.notifyEnd(support);
    }

    @Override
    public void writeAlignedDocument(final File filename)
    {
        OutputStream ostream = null;
        try
        {
            ostream = new FileOutputStream(filename.getAbsolutePath());
            // The extension check is case-sensitive. Only a name ending in lowercase "vsdx" is
            // saved with the value 15; every other name, including one ending in "VSDX", is saved
            // with 0.
            final String ext = FilenameUtils.getExtension(filename.getName());
            if (ext.equals("vsdx"))
            {
                getDiagram().save(ostream, 15);
            }
            else
            {
                getDiagram().save(ostream, 0);
            }
        }
        catch (final Exception ex)
        {
            throw new RuntimeException(ex);
        }
        finally
        {
            // Closing in finally releases the stream after a failed save as well. A failure to
            // close is rethrown as a RuntimeException.
            if (ostream != null)
            {
                try
                {
                    ostream.close();
                }
                catch (final IOException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    public void writePdfPreview(final File filename)
    {
        try
        {
            // Saves straight to the absolute path with the value 8 rather than through a stream.
            // Any failure is wrapped with a localized message.
            getDiagram().save(filename.getAbsolutePath(), 8);
        }
        catch (final Exception e)
        {
            throw new RuntimeException(Messages.getString("DiagramAligner.2"), e);
        }
    }

    public Diagram getDiagram()
    {
        return _diagram;
    }

    @Override
    protected void addTypeHandlers(final XliffDocument xliffDocument)
    {
        // Registers one handler covering all SpecialElementPlaceableType values and a second one
        // for the instance that FontDifferencesPlaceableType.createInstance returns.
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(SpecialElementPlaceableType.values()));
        xliffDocument.addPlaceableTypeHandler(new XliffPlaceableTypeHandler(
                FontDifferencesPlaceableType.createInstance()));
    }

    private void setDiagram(final Diagram diagram)
    {
        _diagram = diagram;
    }

    protected void setUp()
    {
        // Reads the original document into a new diagram through AsposeFactory, after handing it
        // the license resource from the classpath. An IOException on open or close becomes a
        // RuntimeException.
        final File originalDocument = getOriginalDocument();
        InputStream is = null;
        try
        {
            is = new FileInputStream(originalDocument);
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
    }

    /**
     * Callback that the DiagramIterator drives during align. align consumes one paragraph per
     * shape that has text, in shape order, and handleShape reports progress.
     */
    private class DiagramAlignerCallbackImpl implements DiagramAlignerCallback
    {
        @Override
        public void align(final Shape shape) throws XliffNotificationException
        {
            // Shapes with empty text return before a paragraph is taken, so the paragraph iterator
            // advances only for shapes that have text. The paragraphs must therefore line up with
            // those shapes in order.
            if (shape.getText().getValue().getText().isEmpty())
            {
                return;
            }

            final XliffParagraph xp = DiagramDocumentAligner.this.getParagraphIterator().next();
            final XliffParagraph.XliffSegmentIterator iterator = xp.getSegmentsIterator();

            final ShapeAligner shapeAligner = new ShapeAligner(shape);

            for (final XliffSegment segment : iterator)
            {
                // unsimplify runs on each segment before its content is read.
                segment.unsimplify();

                final XliffTarget xliffTarget = segment.getTarget();
                final XliffSource xliffSource = segment.getSource();
                // A null or empty target falls back to the source, so an untranslated segment
                // aligns its source text into the shape.
                final AbstractXliffContent.TextHolderIterator textHolderIterator = xliffTarget == null
                        || xliffTarget.isEmpty() ? xliffSource.getTextHolderIterator() : xliffTarget
                        .getTextHolderIterator();

                while (textHolderIterator.hasNext())
                {
                    final TextHolder placeable = textHolderIterator.next();
                    LoggerUtils.logAligningTextHolder(_logger, placeable);
                    // All text holders of all segments in the paragraph go to the same
                    // ShapeAligner, in order.
                    shapeAligner.align(placeable);
                }
            }
        }

        @Override
        public void handleShape(final int currentShape, final int numberOfShapes) throws XliffNotificationException
        {
            // continueProcess starts false. If notifyPercentage throws, the error is only logged
            // and interrupt receives true, the same as when the notification returns false.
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
    }
}
