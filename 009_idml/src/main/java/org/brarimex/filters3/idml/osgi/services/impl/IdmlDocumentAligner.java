/*
 * Merges translated XLIFF paragraphs back into an IDML document and hands the result over as a
 * file. initializeAligner must run first to store the queue, configuration, locales and original
 * file. align then collects the queued paragraphs by id and runs IDMLMergeHandler into a temporary
 * ".idml" file. writeAlignedDocument finally moves that file onto the requested path. The
 * temporary file links the last two calls.
 */
package org.brarimex.filters3.idml.osgi.services.impl;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.idml.v3.IDMLMergeHandler;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class IdmlDocumentAligner implements XliffAligner
{
    private NotificationBlockingQueue<XliffParagraph> _paragraphsQueue;
    private Configuration _config;
    private File _originalFile;
    private File _tempTargetFile;
    private Locale _sourceLocale;
    private Locale _targetLocale;

    public IdmlDocumentAligner()
    {

    }

    @Override
    public boolean initializeWithSkeleton()
    {
        // Returns false; the merge uses the original document from initializeAligner, and the
        // skeleton path only receives the result in writeAlignedDocument.
        return false;
    }

    @Override
    public void initializeAligner(XliffAlignerInitializeInfo initializeInfo, NotificationBlockingQueue<XliffParagraph> paragraphsQueue)
    {
        _paragraphsQueue = paragraphsQueue;
        _config = initializeInfo.getConfiguration();
        _originalFile = initializeInfo.getOriginalDocument();
        _sourceLocale = initializeInfo.getSourceLocale();
        _targetLocale = initializeInfo.getTargetLocale();
    }

    @Override
    public void align() throws Exception
    {
        LinkedHashMap<String, XliffParagraph> paras = new LinkedHashMap<>();
        try
        {
            XliffParagraph para;
            // A null from get ends the loop. A repeated paragraph id overwrites the earlier value,
            // while the map keeps that id's first position in iteration order.
            while ((para = _paragraphsQueue.get()) != null)
            {
                paras.put(para.getId(), para);
            }
        }
        finally
        {
            // The finally block signals the queue even when get throws, and the field is dropped
            // so a second align cannot read the finished queue.
            _paragraphsQueue.consumerDone();
            _paragraphsQueue = null;
        }

        _tempTargetFile = File.createTempFile("idmltarget", ".idml");
        // Deleted when the JVM exits, in case it is never moved.
        _tempTargetFile.deleteOnExit();

        IDMLMergeHandler merger = new IDMLMergeHandler();
        merger.setConfiguration(_config);
        merger.setSourceLocale(_sourceLocale);
        merger.setTargetLocale(_targetLocale);
        merger.setXliffParagraphMap(paras);
        merger.setIDMLFile(_originalFile.getAbsolutePath());
        merger.setTargetFile(_tempTargetFile.getAbsolutePath());
        merger.processFile();
    }

    @Override
    public void writeAlignedDocument(File skeletonFile)
    {
        try
        {
            // Deleting first is needed because FileUtils.moveFile fails when the destination
            // already exists. This method depends on align having created the temporary file.
            skeletonFile.delete();
            FileUtils.moveFile(_tempTargetFile, skeletonFile);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

}
