package org.brarimex.filters3.extractor.javascript;

import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorOutputImpl;
import org.brarimex.filters3.extractor.javascript.parser.ParseException;
import org.brarimex.filters3.extractor.javascript.parser.Parser;

/**
 * This class implements the extraction of translatable strings from the supplied input stream.
 * The input is parsed as a JSON (JavaScript Object Notation) object literal.
 *
 */
public class JsonExtractor extends Extractor {
	
	@Override
	public void extract() throws ExtractorException {
		    	
        setMainFormat("javascript");
     
        ExtractionHandler handler = new ExtractionHandler(getInput(), 
        		((ExtractorOutputImpl) getOutput()).getPseudoDom(), this, super.m_rules);
        
        Reader inputReader = readInput();
        Parser parser = new Parser(inputReader);
        parser.setHandler(handler);
        
        try {
            // Starts the parser at the object-literal rule instead of a full program, so the input
            // must be one JSON object.
            parser.ObjectLiteral();
        }
        catch(ParseException ex) {
            throw new ExtractorException(ex.getMessage(), ex);
        }
        catch(Throwable ex){
        	throw new ExtractorException("JSON parse error", ex);
        } 
        finally {        	
        	IOUtils.closeQuietly(inputReader);
        }
		
	}
	
}
