package org.brarimex.filters3.filterservice.xliff.osgi.services.impl;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

/**
 * XliffParagraphReader implementation which invokes the callback with {@link XliffParagraph} read
 * from {@linkplain XliffDocument}.
 */
public class DefaultXliffDocumentReader implements XliffParagraphReader
{
    private Iterator<XliffParagraph> _paragraphIterator;
    /**
     * XliffDocument instance representing Xliff document read by this reader instance.
     */
    private XliffDocument _xliffDocument;

    /**
     * Disposes the resources of the XliffDocument read by this reader.
     * 
     * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#closeReader()
     */
    @Override
    public void closeReader()
    {
        // Requires initializeReader or setXliffDocument to have run first, otherwise the document
        // is null.
        getXliffDocument().dispose();
    }

    /**
     * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#getXliffDocument()
     */
    @Override
    public XliffDocument getXliffDocument()
    {
        return _xliffDocument;
    }

    /**
     * Initializes this reader instance by setting {@link XliffDocument} based on the
     * specified inputFile parameter value.
     * 
     * @see org.brarimex.foundation3.xliff.filters.XliffParagraphReader#initializeReader(java.io.File,
     *      org.apache.commons.configuration.Configuration,
     *      org.brarimex.foundation.locale.Locale)
     */
    @Override
    public void initializeReader(File inputFile, Configuration configuration, Locale sourceLocale)
    {
        XliffDocument xliffDocument = new XliffDocument(inputFile);
        setXliffDocument(xliffDocument);

        // The iterator is taken once here, so startReader walks the paragraphs only once per
        // initializeReader call; calling startReader again finds the iterator exhausted.
        _paragraphIterator = xliffDocument.getParagraphIterator();
    }

    /**
     * Sets {@link XliffDocument} object representation of Xliff document read by this
     * reader.
     * 
     * @param xliffDocument
     */
    public void setXliffDocument(XliffDocument xliffDocument)
    {
        _xliffDocument = xliffDocument;
    }

    /**
     * Starts generating {@link XliffParagraph} and passing them to
     * {@linkplain XliffParagraphReaderCallback} for further processing. {@linkplain XliffParagraph}s
     * are passed contextually, i.e. with previous and next paragraphs based on the
     * ordering in the read file.
     * 
     * @param readerCallback
     *            XliffParagraphReaderCallback object which will recieve generated
     *            paragraphs contextually.
     */
    @Override
    public void startReader(XliffParagraphReaderCallback readerCallback)
    {
        // Each paragraph is handed to the callback exactly once, with its neighbours in file
        // order; prev is null for the first and next is null for the last. For three paragraphs A,
        // B, C the calls are (null, A, B), (A, B, C), (B, C, null).
        Iterator<XliffParagraph> paragraphIterator = getParagraphIterator();

        XliffParagraph prevParagraph = null;
        XliffParagraph currentParagraph = null;
        XliffParagraph nextParagraph = null;

        // An empty document leaves currentParagraph null and the callback is never invoked.
        if (paragraphIterator.hasNext())
        {
            // First paragraph.
            currentParagraph = paragraphIterator.next();
        }

        if (paragraphIterator.hasNext())
        {
            // Second paragraph
            nextParagraph = paragraphIterator.next();
        }

        // With a single paragraph, nextParagraph is still null here, so the only call is (null, A,
        // null).
        if (currentParagraph != null)
        {
            // first paragraph, without a previous one.
            readerCallback.handleXliffParagraph(prevParagraph, currentParagraph, nextParagraph);
        }

        // Shift paragraphs.
        prevParagraph = currentParagraph;
        // After this shift currentParagraph may be null when the document has one paragraph; the
        // final null check then skips a duplicate call.
        currentParagraph = nextParagraph;
        nextParagraph = null;

        // iterate until rest of paragraphs
        while (paragraphIterator.hasNext())
        {
            // The callback for the current paragraph has to wait until its successor is read, so
            // each call lags one paragraph behind the iterator.
            nextParagraph = paragraphIterator.next();

            readerCallback.handleXliffParagraph(prevParagraph, currentParagraph, nextParagraph);

            // Shift paragraphs.
            prevParagraph = currentParagraph;
            currentParagraph = nextParagraph;
            nextParagraph = null;
        }

        // iteration is finished, but last paragraph is not processed yet, since {c-1} pth
        // paragraph is processed together {c-2}th and {c}th paragraph

        if (currentParagraph != null)
        {
            // this is last paragraph
            readerCallback.handleXliffParagraph(prevParagraph, currentParagraph, nextParagraph);
        }
    }

    private Iterator<XliffParagraph> getParagraphIterator()
    {
        return _paragraphIterator;
    }
}
