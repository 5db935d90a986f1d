/*
 * Implements XliffParagraphReader by running IndesignFilter on the source INX. The extraction is
 * saved as an intermediate .txlf file next to the source. Each resulting paragraph is then passed
 * to the callback together with its previous and next neighbours. initializeReader must be called
 * before startReader, and closeReader clears the stored inputs.
 */
package org.brarimex.filters3.inx.osgi.services.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.brarimex.filters3.inx.filter.IndesignFilter;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReader;
import org.brarimex.foundation3.xliff.filters.XliffParagraphReaderCallback;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.model.XliffParagraph;

public class InxDocumentWriter implements XliffParagraphReader {

    private Configuration configuration;
    private File sourceFile;
    private Locale sourceLocale;
    /**
     * Paragraphs per page passed to the filter. It stays 0 unless setParaPerPage is called.
     */
    private int paraPerPage = 0;

    @Override
    public void closeReader() {
        configuration = null;
        sourceFile = null;
        sourceLocale = null;
    }

    @Override
    public XliffDocument getXliffDocument() {
        return null;
    }

    @Override
    public void initializeReader( File sourceFile, Configuration config, Locale sourceLocale ) {
        // Initialize reader
        this.configuration = config;
        this.sourceFile = sourceFile;
        this.sourceLocale = sourceLocale;
    }

    @Override
    public void startReader( XliffParagraphReaderCallback callback ) {
        IndesignFilter filter = new IndesignFilter();
        filter.setConfiguration( configuration );
        try {
            filter.setINXFileStream( new FileInputStream( sourceFile ) );
        } catch( FileNotFoundException ex ) {
            throw new RuntimeException( ex );
        }
        filter.write( sourceLocale, sourceFile.getPath(), paraPerPage );
        // The intermediate file path is the source path with ".txlf" appended.
        filter.save( sourceFile + ".txlf" );
        XliffDocument doc = filter.getTxlfBuilder().getXliffDocument();
        try {

            // Put all paragraphs into an array for easier navigation
            ArrayList<XliffParagraph> paras = new ArrayList<XliffParagraph>();
            XliffDocument.XliffParagraphIterator it = doc.getParagraphIterator();
            while( it.hasNext() ) paras.add( it.next() );
            // Example: with three paragraphs, the callback receives (null, p0, p1), then (p0, p1,
            // p2), then (p1, p2, null).
            int max = paras.size();
            for( int i = 0; i < max; i++ )
                callback.handleXliffParagraph( getSafely( paras, i - 1 ), paras.get( i ), getSafely( paras, i + 1 ) );
        } finally {
            // The finally block disposes the document and deletes the .txlf and .skl files even if
            // a callback throws. deleteQuietly ignores files that do not exist.
            doc.dispose();
            FileUtils.deleteQuietly(new File(sourceFile + ".txlf"));
            FileUtils.deleteQuietly(new File(sourceFile + ".skl"));
        }
    }

    private XliffParagraph getSafely( ArrayList<XliffParagraph> paras, int index ) {
        // Returns null for an index outside the list, which marks the first and last paragraphs'
        // missing neighbours.
        if( index >= 0 && index < paras.size() ) return paras.get( index );
        return null;
    }

    public void setParaPerPage( int paraPerPage ) {
        this.paraPerPage = paraPerPage;
    }

}
