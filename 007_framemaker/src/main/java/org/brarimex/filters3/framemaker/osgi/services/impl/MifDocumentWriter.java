/*
 * Serves a MIF file as an XliffParagraphReader. initializeReader runs a FramemakerFilter over the
 * whole source at once to build the XliffDocument. startReader then replays that document's
 * paragraphs to a callback, and closeReader releases the stream and the filter.
 */
package org.brarimex.filters3.framemaker.osgi.services.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.framemaker.FramemakerFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class MifDocumentWriter implements XliffParagraphReader
{

    InputStream sourceInputStream;
    /**
     * Built in initializeReader; while it is null, getXliffDocument returns null and startReader
     * delivers nothing.
     */
    FramemakerFilter mifFilter;


    @Override
    public void closeReader()
    {
        if (sourceInputStream != null)
        {
            IOUtils.closeQuietly(sourceInputStream);
        }

        if (mifFilter != null)
        {
            mifFilter.dispose();
        }
    }


    @Override
    public XliffDocument getXliffDocument()
    {
        if (mifFilter != null)
        {
            return mifFilter.getXliffDocument();
        }

        return null;
    }


    @Override
    public void initializeReader(File sourceFile, Configuration config, Locale sourceLocale)
    {
        try
        {
            sourceInputStream = new FileInputStream(sourceFile);

            // The target locale is passed as null, because the reader only needs the source-side
            // content.
            mifFilter = new FramemakerFilter(config, sourceFile.getAbsolutePath(),
                                sourceInputStream, sourceLocale, null);

            // write runs the whole extraction here, so startReader only reads the finished
            // document.
            mifFilter.write();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }


    @Override
    public void startReader(XliffParagraphReaderCallback callback)
    {
        // All paragraphs are collected first so that each callback can be given its previous and
        // next neighbours.
        final ArrayList<XliffParagraph> paras = new ArrayList<XliffParagraph>();
        try
        {
            XliffDocument xlfDoc = getXliffDocument();
            if (xlfDoc != null)
            {
                XliffDocument.XliffParagraphIterator paraIterator = xlfDoc.getParagraphIterator();
                while (paraIterator.hasNext())
                {
                    paras.add(paraIterator.next());
                }

                int size = paras.size();
                for (int i = 0; i < size; i++)
                {
                    // For three paragraphs p0, p1 and p2, the calls receive (null, p0, p1), (p0,
                    // p1, p2) and (p1, p2, null).
                    callback.handleXliffParagraph(getSafely(paras, i - 1), paras.get(i), getSafely(paras, i + 1));
                }
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }


    private XliffParagraph getSafely(final ArrayList<XliffParagraph> paras, int idx)
    {
        // Returns null for any index outside the list, which is how the first and last paragraphs
        // get a missing neighbour.
        return (idx >= 0 && idx < paras.size()) ? paras.get(idx) : null;
    }

}
