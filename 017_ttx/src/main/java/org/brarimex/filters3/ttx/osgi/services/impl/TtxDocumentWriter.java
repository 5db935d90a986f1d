/*
 * Supplies paragraphs to a callback by running the TTX filter into a temporary XLIFF file,
 * collecting every paragraph, and passing each one together with its previous and next neighbours.
 * initializeReader must come before startReader, because it stores the file, locale and
 * configuration that startReader uses. closeReader clears them again.
 */
package org.brarimex.filters3.ttx.osgi.services.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.ttx.filter.TtxFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class TtxDocumentWriter implements XliffParagraphReader
{
    File          sourceFile;
    Locale        sourceLocale;
    Configuration configuration;

    @Override
    public void closeReader()
    {
        sourceFile = null;
        sourceLocale = null;
        configuration = null;
    }

    @Override
    public XliffDocument getXliffDocument()
    {
        return null;
    }

    @Override
    public void initializeReader(File a_file, Configuration configuration, Locale a_sourceLocale)
    {
        sourceFile = a_file;
        sourceLocale = a_sourceLocale;
        this.configuration = configuration;
    }

    @Override
    public void startReader(XliffParagraphReaderCallback a_handler)
    {
        File temp = null;
        XliffDocument doc = null;
        try
        {
            TtxFilter filter = new TtxFilter();
            filter.setConfiguration(configuration);
            filter.setSourceLocale(sourceLocale);
            // The filter writes to a scratch .txlf file. The finally block deletes it whether
            // filtering succeeds or fails.
            temp = File.createTempFile("ttxtemp", ".txlf");

            doc = filter.filter(sourceFile.getAbsolutePath(), temp);
            // All paragraphs are collected before any callback, so each call can also be given the
            // following paragraph.
            ArrayList<XliffParagraph> paras = new ArrayList<XliffParagraph>();
            XliffDocument.XliffParagraphIterator it = doc.getParagraphIterator();
            while (it.hasNext())
            {
                paras.add(it.next());
            }
            int max = paras.size();
            for (int i = 0; i < max; i++)
            {
                // With three paragraphs the calls are (null, p0, p1), (p0, p1, p2) and (p1, p2,
                // null).
                a_handler.handleXliffParagraph(getSafely(paras, i - 1), paras.get(i), getSafely(paras, i + 1));
            }
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
        finally
        {
            // The document is disposed only after every callback has returned, or after a failure.
            if (doc != null)
            {
                doc.dispose();
            }
            if (temp != null)
            {
                temp.delete();
            }
        }

    }

    /**
     * Returns null for an index outside the list, which covers -1 before the first paragraph and
     * size after the last.
     */
    private XliffParagraph getSafely(ArrayList<XliffParagraph> paras, int index)
    {
        return (index >= 0 && index < paras.size()) ? paras.get(index) : null;
    }
}
