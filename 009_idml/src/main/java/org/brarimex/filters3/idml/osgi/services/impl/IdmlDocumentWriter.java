/*
 * Runs the IDML filter over a source file and streams the resulting XLIFF paragraphs to a
 * callback, each with its previous and next paragraph. The file, configuration and locale are
 * stored by initializeReader and cleared by closeReader. startReader filters into a sidecar
 * ".txlf" file beside the source, buffers the paragraphs and calls the callback per paragraph. It
 * then disposes the document and deletes the sidecar.
 */
package org.brarimex.filters3.idml.osgi.services.impl;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.idml.v3.IDMLFilterHandler;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class IdmlDocumentWriter implements XliffParagraphReader
{
    private File _sourceFile;
    private Configuration _configuration;
    private Locale _sourceLocale;

    public IdmlDocumentWriter()
    {

    }

    @Override
    public void closeReader()
    {
        _sourceFile = null;
        _configuration = null;
        _sourceLocale = null;
    }

    @Override
    public XliffDocument getXliffDocument()
    {
        // Returns null; paragraphs are delivered only through startReader's callback.
        return null;
    }

    @Override
    public void initializeReader(File file, Configuration configuration, Locale sourceLocale)
    {
        _sourceFile = file;
        _configuration = configuration;
        _sourceLocale = sourceLocale;
    }

    @Override
    public void startReader(XliffParagraphReaderCallback callback)
    {
        IDMLFilterHandler filter = new IDMLFilterHandler();
        filter.setConfiguration(_configuration);
        filter.setIDMLFile(_sourceFile.getAbsolutePath());
        filter.setSourceLocale(this._sourceLocale);
        filter.setTargetFile(_sourceFile.getAbsolutePath() + ".txlf");
        filter.setParaPerPage(0);
        filter.processFile();
        filter.save(_sourceFile.getAbsolutePath() + ".txlf");
        XliffDocument doc = filter.getXliffDocument();

        try
        {
            // Buffering the whole list lets each call see the next paragraph, not just the
            // previous one.
            ArrayList<XliffParagraph> paras = new ArrayList<>();
            for (XliffDocument.XliffParagraphIterator it = doc.getParagraphIterator(); it.hasNext();)
            {
                paras.add(it.next());
            }

            for (int i = 0, max = paras.size(); i < max; i++)
            {
                // With two paragraphs P and Q the calls are (null, P, Q) then (P, Q, null); a
                // single paragraph gets (null, P, null).
                callback.handleXliffParagraph(getSafely(paras, i - 1), paras.get(i), getSafely(paras, i + 1));
            }
        }
        finally
        {
            // Runs once a document exists, even if a callback throws, so the document is disposed
            // and the sidecar removed.
            doc.dispose();
            FileUtils.deleteQuietly(new File(_sourceFile + ".txlf"));
        }
    }

    private XliffParagraph getSafely(ArrayList<XliffParagraph> paras, int i)
    {
        // Out-of-range indexes such as -1 or the list size yield null, marking the first and last
        // paragraph.
        if (i >= 0 && i < paras.size())
        {
            return paras.get(i);
        }
        return null;
    }
}
