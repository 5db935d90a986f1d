/*
 * Adapts IndesignAligner to the XliffAligner contract. initializeAligner stores the paragraph
 * queue, configuration, original file and locales. align merges into a temporary INX file, and
 * writeAlignedDocument moves that file onto the requested target. The calls must come in that
 * order, because the temporary file exists only after align has run.
 */
package org.brarimex.filters3.inx.osgi.services.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.inx.merge.IndesignAligner;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.core.utils.NotificationBlockingQueue;
import org.brarimex.foundation3.xliff.filters.XliffAligner;
import org.brarimex.foundation3.xliff.filters.XliffAlignerInitializeInfo;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class InxDocumentAligner implements XliffAligner {

    private NotificationBlockingQueue<XliffParagraph> paragraphsQueue;
    private Locale sourceLocale;
    private Locale targetLocale;
    private Configuration config;
    private File originalFile;
    private File tempTargetFile;

    @Override
    public boolean initializeWithSkeleton() {
        // Returns false, meaning alignment is not initialised from a skeleton.
        return false;
    }

    @Override
    public void initializeAligner( XliffAlignerInitializeInfo info, NotificationBlockingQueue<XliffParagraph> paragraphs ) {
        paragraphsQueue = paragraphs;
        config = info.getConfiguration();
        originalFile = info.getOriginalDocument();
        sourceLocale = info.getSourceLocale();
        targetLocale = info.getTargetLocale();
    }

    @Override
    public void align() throws Exception {
        // The merged output goes to a temporary file in the default temp directory until
        // writeAlignedDocument moves it.
        tempTargetFile = File.createTempFile( "inxtemp", ".inx" );
        IndesignAligner aligner = new IndesignAligner();
        aligner.setConfiguration( config );
        aligner.setSourceLang( sourceLocale );
        aligner.setTargetLang( targetLocale );
        aligner.setInxFileName( originalFile.getAbsolutePath() );
        aligner.setInxStream( new FileInputStream( originalFile ) );
        aligner.setTargetInxFileName( tempTargetFile.getAbsolutePath() );
        // The aligner draws its translated paragraphs from the queue passed to initializeAligner.
        aligner.align( paragraphsQueue );
    }

    @Override
    public void writeAlignedDocument( File targetFile ) {
        try {
            // The existing target is deleted first, because Commons IO moveFile fails when the
            // destination already exists.
            targetFile.delete();
            FileUtils.moveFile( tempTargetFile, targetFile );
        } catch( IOException ex ) {
            // The IOException is rethrown unchecked, because this method declares no checked
            // exceptions.
            throw new RuntimeException( ex );
        }
    }

}
