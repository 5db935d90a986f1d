/*
 * Adapts FramemakerAligner to the XliffAligner interface, for use with a paragraph queue instead
 * of a loaded XLIFF document. The expected order of calls is initializeAligner, then align, then
 * writeAlignedDocument. initializeAligner opens the original MIF and builds the aligner on the
 * queue. align feeds the paragraphs and then closes the queue and the source stream.
 * writeAlignedDocument writes the result and disposes the aligner.
 */
package org.brarimex.filters3.framemaker.osgi.services.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.framemaker.FramemakerAligner;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class MifDocumentAligner implements XliffAligner
{

    /**
     * Both fields are set only by initializeAligner. aligner stays null until it succeeds, and the
     * later methods check for that.
     */
    InputStream sourceInputStream;
    FramemakerAligner aligner;


    @Override
    public boolean initializeWithSkeleton()
    {
        // MIF Doc Filter does not rely on Skeleton files
        return false;
    }


    @Override
    public void initializeAligner(XliffAlignerInitializeInfo initInfo,
            NotificationBlockingQueue<XliffParagraph> paragraphQueue)
    {
        try
        {

            // If this open fails, sourceInputStream is still null; closeQuietly accepts null, so
            // the catch below still works.
            sourceInputStream = new FileInputStream(initInfo.getOriginalDocument());

            aligner = new FramemakerAligner(sourceInputStream,
                            paragraphQueue,
                            initInfo.getSourceLocale(),
                            initInfo.getTargetLocale(),
                            initInfo.getConfiguration(),
                            null /* Font Mapping File Location */);
        }
        catch (Exception ex)
        {
            // Close source stream only if we hit any
            // exception during initialization
            IOUtils.closeQuietly(sourceInputStream);
            // Callers see a failed initialization as an unchecked exception carrying the original
            // cause.
            throw new RuntimeException(ex);
        }
    }


    @Override
    public void align() throws Exception
    {
        if (aligner != null)
        {
            try
            {
                // The finally block runs whether this succeeds or throws, so the queue and the
                // source stream are always closed once alignment starts.
                aligner.alignParagraphs();
            }
            catch (Exception ex)
            {
                throw ex;
            }
            finally
            {
                // we need to close source stream after aligning all paragraphs
                aligner.closeQueue();
                
                IOUtils.closeQuietly(sourceInputStream);
            }
        }
    }


    @Override
    public void writeAlignedDocument(File targetFile)
    {
        if (aligner != null)
        {
            aligner.writeAlignedDocument(targetFile);

            // The aligner is disposed right after writing, so writeAlignedDocument can be called
            // only once per initialization.
            aligner.dispose();
        }
    }

}
