package org.brarimex.filters3.framemaker2.legacy.parser;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.extraction.ExtractionSupportFactory;
import org.brarimex.filters3.framemaker.parser.components.MIFEncoder;
import org.brarimex.filters3.framemaker.parser.components.MIFFileScanner;
import org.brarimex.filters3.framemaker.util.MIFConfigReader;
import org.brarimex.filters3.framemaker.util.MIFConstants;
import org.brarimex.filters3.framemaker2.legacy.xliff.exporter.MIFExporter;
import org.brarimex.foundation.locale.Locale;

/**
 * Base for the parsers that pull translatable pieces of a MIF file into XLIFF; subclasses build
 * their list in parse and then write it in export.
 */
public abstract class AbstractMIFParser implements MIFConstants {
	
	MIFFileScanner mifFileScanner;
	MIFConfigReader mifConfigReader;
	ExtractionSupport extractionSupport;
	
	MIFExporter mifExporter;
	MIFEncoder encoder;
	
	Locale sourceLocale;
	
	/** Constructs and initializes MIF Parser for its various subclasses.
	 * @param mifFileScanner mifFileScanner
	 * @param userConfig userConfig
	 * @param sourceLocale sourceLocale
	 * @param mifExporter mifExporter
	 */
	AbstractMIFParser(MIFFileScanner mifFileScanner, Configuration userConfig, Locale sourceLocale, MIFExporter mifExporter) {
		this.mifFileScanner = mifFileScanner;
		// Every parser builds its own config reader and encoder, so settings given to one parser
		// instance do not reach another.
		this.mifConfigReader = new MIFConfigReader();
		this.mifConfigReader.setUserConfigurations(userConfig);
		
		this.sourceLocale = sourceLocale;
		this.mifExporter = mifExporter;
		this.encoder = new MIFEncoder();
		ExtractionSupportFactory extractionSupportFactory = new ExtractionSupportFactory();
		// Extraction support depends on the source locale and user configuration; subclasses use
		// it to decide whether text is worth translating.
		this.extractionSupport = extractionSupportFactory.getExtractionSupport(this.sourceLocale, null, userConfig);	
	}
	
	/** Scans MIF File and identifies the parts of the MIF file that needs to be translated.
	 */
	public abstract void parse();

	/** Scans different pieces of MIF File, according to the handler, and writes it to the XLF file.
	 */
	public abstract void export();
	
	/** Determines if the string needs to be translated or not.
	 * @param str string
	 * @return true if needs to be translated, false otherwise
	 */
	protected abstract boolean isTranslatable(String str);
	
	/** Method is invoked to process String that needs to be tagged as a segment.
	 * For example, Text. 
	 * @param segment segment
	 */
	protected abstract void processSegment(String segment);
	
	/** Method is invoked to process String that needs to be tagged as a placeable.
	 * For example, Encoded MIF tags. 
	 * @param placeable placeable
	 */
	protected abstract void processPlaceable(String placeable);

}
