/*
 * Filter service for INX files. createXliffDocument extracts the source into an XLIFF file with
 * IndesignFilter. align merges a translated XliffDocument back into a target INX with
 * IndesignAligner. Both methods send start, a single 1-of-1 percentage and end notifications to
 * the listener. On any Throwable they delete the output file and throw FilterServiceException, and
 * they always unregister the listener. The remaining members report fixed metadata, the one user
 * option, and content detection.
 */
package org.brarimex.filters3.inx.osgi.services.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.filterservice.AbstractFilterService;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.filterservice.ContentDetector;
import org.brarimex.filters3.filterservice.ContentDetectorInfo;
import org.brarimex.filters3.filterservice.FilterService;
import org.brarimex.filters3.filterservice.FilterServiceException;
import org.brarimex.filters3.inx.ContentDetectionHelper;
import org.brarimex.filters3.inx.filter.IndesignFilter;
import org.brarimex.filters3.inx.merge.IndesignAligner;
import org.brarimex.foundation.locale.Locale;
import org.brarimex.foundation3.xliff.XliffDatatypeEnum;
import org.brarimex.foundation3.xliff.model.XliffDocument;
import org.brarimex.foundation3.xliff.notification.XliffNotificationException;
import org.brarimex.foundation3.xliff.notification.XliffNotificationListener;
import org.brarimex.foundation3.xliff.notification.XliffNotificationSupport;
import org.brarimex.foundation3.xliff.notification.XliffNotificationUtils;

/**
 * Filter service for Adobe InDesign Interchange (INX) files.
 */
public class InxFilterServiceImpl extends AbstractFilterService {

    public final static String EXTENSION_INX = "inx";
    public final static String PRETTY_NAME_INX = "Adobe InDesign Interchange (*.inx)";
    /**
     * Maps the display name to its extension. It is filled once in the static block below.
     */
    private static final Map<String, String> PRETTY_NAME_EXTENSION_PAIRS = new HashMap<String, String>();

    static {
        PRETTY_NAME_EXTENSION_PAIRS.put( PRETTY_NAME_INX, EXTENSION_INX );
    }

    /**
     * Empty and unmodifiable: this filter has no system-level configuration.
     */
    private static Map<String, ConfigurationValueHolder> _systemConfiguration = Collections.unmodifiableMap( new LinkedHashMap<String, ConfigurationValueHolder>() );

    public InxFilterServiceImpl() {
        // Gives the base class a reader and an aligner for the paragraph-stream workflow.
        super( new InxDocumentWriter(), new InxDocumentAligner() );
    }

    @Override
    public void align( File sourceFile, XliffDocument xliffDocument, File targetFile, Configuration configuration, XliffNotificationListener listener ) throws XliffNotificationException, FilterServiceException {
        
        // notifier logic
        XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
        xliffNotificationSupport.registerListener( listener );
        XliffNotificationUtils.notifyStartSave( xliffNotificationSupport );
        // Progress is reported as 1 of 1 before any work starts, and no intermediate progress
        // follows.
        XliffNotificationUtils.notifyPercentage( xliffNotificationSupport, 1, 1 );

        try {
            IndesignAligner merger = new IndesignAligner();
            merger.setConfiguration( configuration );
            merger.setSourceLang( xliffDocument.getSourceLocale() );
            merger.setTargetLang( xliffDocument.getTargetLocale() );

            // The font map comes from "inx.fontmapping.file" when that key has a non-blank value.
            // With no configuration, or a blank or missing value, the bundled classpath resource
            // is used.
            String fontmappingFile = null;
            if( configuration != null ) {
                fontmappingFile = configuration.getString( "inx.fontmapping.file", null );
            }
            InputStream fontMapFileStream;
            if( StringUtils.isNotBlank( fontmappingFile ) ) {
                fontMapFileStream = new FileInputStream( fontmappingFile );
            } else {
                fontMapFileStream = this.getClass().getResourceAsStream( "/properties/inx/fontmapping.xml" );
            }

            merger.setFontMapStream( fontMapFileStream );
            merger.setInxStream( new FileInputStream( sourceFile ) );
            merger.setInxFileName( sourceFile.getPath() );
            merger.setTargetInxFileName( targetFile.getAbsolutePath() );

            merger.setXliffDocument( xliffDocument );
            // reinitiate is called only after a successful align.
            merger.align();
            merger.reinitiate();
        } catch( Throwable ex ) {
            // Catching Throwable covers errors as well as exceptions. The target is deleted so
            // that no partial INX is left behind.
            FileUtils.deleteQuietly( targetFile );
            throw new FilterServiceException( ex );
        } finally {
            // The end notification is sent on success and on failure alike, before the listener is
            // removed.
            XliffNotificationUtils.notifyEndSave( xliffNotificationSupport );
            xliffNotificationSupport.unregisterListener( listener );
        }

    }

    @Override
    public XliffDocument createXliffDocument( File sourceFile, File targetXliffFile, Locale sourceLocale, Locale targetLocale, Configuration configuration, Integer paragraphsPerPage, XliffNotificationListener listener ) throws XliffNotificationException, FilterServiceException {
        
        // notifier logic
        XliffNotificationSupport xliffNotificationSupport = new XliffNotificationSupport();
        xliffNotificationSupport.registerListener( listener );
        XliffNotificationUtils.notifyStartSave( xliffNotificationSupport );
        XliffNotificationUtils.notifyPercentage( xliffNotificationSupport, 1, 1 );

        try {
            IndesignFilter filter = new IndesignFilter();
            filter.setConfiguration( configuration );
            filter.setINXFileStream( new FileInputStream( sourceFile ) );
            filter.setTargetLocale( targetLocale );
            filter.write( sourceLocale, sourceFile.getPath(), paragraphsPerPage );
            // The filter saves to the target path, and the returned XliffDocument is opened from
            // that saved file.
            filter.save( targetXliffFile.getAbsolutePath() );
            return new XliffDocument( targetXliffFile );
        } catch( Throwable ex ) {
            // The partial XLIFF file is removed before the failure is rethrown.
            FileUtils.deleteQuietly( targetXliffFile );
            throw new FilterServiceException( ex );
        } finally {
            XliffNotificationUtils.notifyEndSave( xliffNotificationSupport );
            xliffNotificationSupport.unregisterListener( listener );
        }

    }

    @Override
    public String getDatatype() {
        // The filter's raw data type is normalised through XliffDatatypeEnum.
        return XliffDatatypeEnum.normalizeDatatype( IndesignFilter.getDataType() );
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleConfigurations() {
        Map<String, ConfigurationValueHolder> config = new LinkedHashMap<String, ConfigurationValueHolder>();
        // The single user option is a file setting labelled "Fontmapping file".
        ConfigurationValueHolder holder = new ConfigurationValueHolder( ConfigurationTypesEnum.FILE, "Fontmapping file", null, false, false, true );
        // This key must match the one align reads to locate the font map.
        config.put( "inx.fontmapping.file", holder );
        return config;
    }

    @Override
    public Map<String, ConfigurationValueHolder> getPossibleSystemConfigurations() {
        return _systemConfiguration;
    }

    @Override
    public List<String> getPrettyNames() {
        List<String> prettyNames = new ArrayList<String>();
        prettyNames.add( PRETTY_NAME_INX );
        return prettyNames;
    }

    @Override
    public List<String> getSupportedExtensions() {
        List<String> extensions = new ArrayList<String>();
        extensions.add( EXTENSION_INX );
        return extensions;
    }

    @Override
    public Map<String, String> getPrettyNameExtensionPairs() {
        return PRETTY_NAME_EXTENSION_PAIRS;
    }

    @Override
    public boolean isClonable() {
        return false;
    }

    @Override
    public ContentDetectorInfo<FilterService> supports( File file, List<File> subRules ) {
        
        ContentDetectorInfo<FilterService> result = null;
        
        if( ContentDetectionHelper.inxFilterSupports( file ) ) {
            
            // A non-null result means the file is supported, and it carries this service with the
            // INX display name and extension. Unsupported files get null.
            result = new ContentDetectorInfo<FilterService>( Integer.MAX_VALUE, null, this );
            result.setPrettyName(PRETTY_NAME_INX);
            result.setExtension(EXTENSION_INX);
        }
        
        return result;
        
    }

    @Override
    public ContentDetector<FilterService> getNewInstance() {
        // Each call returns a new service, and its constructor creates a new writer and aligner
        // for it.
        InxFilterServiceImpl filter = new InxFilterServiceImpl();
        return filter;
    }

}
