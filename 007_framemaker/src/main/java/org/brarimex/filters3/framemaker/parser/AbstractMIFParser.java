/*
 * Base for the parsers that pull translatable MIF text and hand it to an exporter as paragraphs of
 * text segments and placeables. The constructor builds a config reader from the given
 * configuration, a fresh encoder, and an extraction support chosen from the source locale and
 * configuration. Subclasses use these shared fields from parse, export, processSegment,
 * processPlaceable and isTranslatable.
 */
package org.brarimex.filters3.framemaker.parser;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.framemaker.parser.components.MIFEncoder;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.filters3.framemaker.util.MIFConfigReader;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker.xliff.exporter.MIFExporter;
import org.brarimex.foundation.locale.Locale;

/**
 * <p>
 * This class is the abstract parent class for all the MIF Parsers
 * </p>
 *
 */
public abstract class AbstractMIFParser implements MIFConstants {
    
    MIFFileScanner       mifFileScanner;
    MIFConfigReader      mifConfigReader;
    ExtractionSupport    extractionSupport;
    MIFExporter          mifExporter;
    MIFEncoder  encoder;
    Locale               sourceLocale;
    
    AbstractMIFParser(
            MIFFileScanner mifFileScanner, 
            Configuration config,
            Locale sourceLocale,
            MIFExporter mifExporter) {
        
        this.mifFileScanner = mifFileScanner;
        mifConfigReader = new MIFConfigReader();
        // Must run before any subclass reads getMIFConfigurations; MIFMarkersParser depends on it
        // for the included marker list and the index marker strategy.
        mifConfigReader.setUserConfigurations(config);
        this.sourceLocale = sourceLocale;
        this.mifExporter = mifExporter;
        encoder = new MIFEncoder();
        
        ExtractionSupportFactory extractionSupportFactory = 
                new ExtractionSupportFactory();
        
        // Subclasses' isTranslatable methods defer to this object for the final extractable check.
        this.extractionSupport = extractionSupportFactory.getExtractionSupport(
                this.sourceLocale, 
                null, config);
    }
    
    /**
     * Parses the input mif file
     */
    public abstract void parse();

    /**
     * Exports the contextual segments to XLIFF
     */
    public abstract void export();
    
    /**
     * Subclasses decode the text before it goes to the exporter.
     */
    protected abstract void processSegment(String segment);

    protected abstract void processPlaceable(String placeable);
    
    protected abstract boolean isTranslatable(String text);

}
