/*
 * Walks every page and shape of a Visio diagram and routes shapes to either a writer callback or
 * an aligner callback. Each public constructor passes null for the other callback, and builds an
 * ExtractionSupport and, from it, a DiagramShapeIterator. iterate hands each shape to that shape
 * iterator with its 1-based position, the page's shape count and this iterator itself. In writer
 * mode, handleParagraph opens a page through the callback before the first written shape of each
 * page, and iterate ends the run with the writer's final paragraph callback.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Diagram;
import com.aspose.diagram.Page;
import com.aspose.diagram.Shape;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public class DiagramIterator
{
    private DiagramAlignerCallback _alignerCallback;
    private DiagramShapeIterator _diagramShapeIterator;
    private ExtractionSupport _extractionSupport;
    private Locale _locale;
    /**
     * True once the writer has opened a page for the current page; iterate resets it after each
     * page.
     */
    private boolean _pageStarted;
    private DiagramWriterCallback _writerCallback;

    public DiagramIterator(final DiagramAlignerCallback alignerCallback, final Configuration configuration)
    {
        this(null, alignerCallback, configuration);
    }

    public DiagramIterator(final DiagramWriterCallback writerCallback, final Configuration configuration,
            final Locale locale)
    {
        // _locale is assigned only after the delegated constructor has already built the
        // extraction support, so the extraction support and shape iterator are built again here.
        this(writerCallback, null, configuration);
        _locale = locale;
        _extractionSupport = createExtractionSuport(getLocale(), configuration);
        _diagramShapeIterator = DiagramShapeIteratorFactory.createDiagramShapeIterator(null, writerCallback,
                getExtractionSupport());
    }

    private DiagramIterator(final DiagramWriterCallback writerCallback, final DiagramAlignerCallback alignerCallback,
            final Configuration configuration)
    {
        _writerCallback = writerCallback;
        _alignerCallback = alignerCallback;
        // The configuration argument is passed on to the extraction support.
        _extractionSupport = createExtractionSuport(getLocale(), configuration);
        _diagramShapeIterator = DiagramShapeIteratorFactory.createDiagramShapeIterator(alignerCallback, writerCallback,
                getExtractionSupport());
    }
    
    public void handleParagraph(Shape shape) throws XliffNotificationException {
    	DiagramWriterCallback writerCallback = getWriterCallback();
        DiagramAlignerCallback alignerCallback = getAlignerCallback();

        // The writer callback takes precedence when it is set. The aligner is used only when there
        // is no writer.
        if (writerCallback != null)
        {
            // A page is opened lazily, on the first shape written for it, so a page for which
            // handleParagraph is never called adds no page.
            if (!isPageStarted())
            {
                addPage(writerCallback);
            }
            writerCallback.write(shape);
        }
        else
        {
            alignerCallback.align(shape);
        }
    }

    private void addPage(final DiagramWriterCallback writer)
    {
        writer.addPage();
        setPageStarted(true);
    }

    private ExtractionSupport createExtractionSuport(final Locale locale, final Configuration configuration)
    {
        final ExtractionSupportFactory factory = new ExtractionSupportFactory();
        return factory.getExtractionSupport(locale, null, configuration);
    }

    private DiagramAlignerCallback getAlignerCallback()
    {
        return _alignerCallback;
    }

    private DiagramShapeIterator getDiagramShapeIterator()
    {
        return _diagramShapeIterator;
    }

    private ExtractionSupport getExtractionSupport()
    {
        return _extractionSupport;
    }

    private Locale getLocale()
    {
        return _locale;
    }

    private DiagramWriterCallback getWriterCallback()
    {
        return _writerCallback;
    }

    private boolean isPageStarted()
    {
        return _pageStarted;
    }

    private void setPageStarted(final boolean pageStarted)
    {
        _pageStarted = pageStarted;
    }

    protected void iterate(final Diagram diagram) throws Exception
    {
        for (final Page page : diagram.getPages())
        {
            int currentContent = 0;
            // The count is taken per page, so positions restart at 1 on each page. For example, a
            // page with 4 shapes reports 1 of 4 through 4 of 4.
            final int totalContent = page.getShapes().getCount();
            for (final Shape shape : page.getShapes())
            {
                currentContent++;
                getDiagramShapeIterator().iterateShape(shape, currentContent, totalContent, this);
            }
            // Resetting after each page makes the next page's first written shape open a new page.
            setPageStarted(false);
        }
        // The writer hands its last paragraph on to a reader once every shape is done.
        if (getWriterCallback() != null)
        {
            getWriterCallback().handleXliffParagraphReaderCallback();
        }
    }
}
