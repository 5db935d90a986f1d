package org.brarimex.filters3.extractor.javascript;

import java.io.Reader;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorOutputImpl;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.extractor.javascript.parser.ParseException;
import org.brarimex.filters3.extractor.javascript.parser.Parser;

/**
 * This class implements the extraction of translatable strings from the supplied input stream.
 * It accepts a JAVASCRIPT file and outputs a PseudoDom object
 * containing all the information needed to perform the extraction.
 * PseudoDom output object contains the content divided into translatable
 * and non-translatable (skeleton) segments.
 *
 */

public class Extractor extends BaseExtractor {
    protected ExtractionRules m_rules = new ExtractionRules();
    
    @Override
    public void extract()
    throws ExtractorException {    	
        setMainFormat("javascript");

        ExtractionHandler handler = new ExtractionHandler(getInput(), 
        		((ExtractorOutputImpl) getOutput()).getPseudoDom(), this, m_rules);
        Reader inputReader = readInput();
        Parser parser = new Parser(inputReader);
        parser.setHandler(handler);
        
        try {
            parser.parse();
        }
        catch(ParseException ex) {
            throw new ExtractorException(ex.getMessage(), ex);
        }
        catch(Throwable ex){
        	throw new ExtractorException("JS parse error", ex);
        } 
        finally {        	
        	// The reader is closed on every path, both success and failure.
        	IOUtils.closeQuietly(inputReader);
        }
    }

    @Override
	protected TagGenerationContext createTagGenerationContext(TagGenerationContext context) {
		return context;
	}

	@Override
	protected void loadConfiguration(Configuration config) {
	}

	/**
     * Load the extractor-specific rules.
     */
    @Override
	protected void loadRules(Properties rules) {
        m_rules.loadRules(rules);
    }

}
