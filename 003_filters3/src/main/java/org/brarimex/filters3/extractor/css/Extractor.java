/*
 * Extracts translatable content from a whole CSS stylesheet. extract sets the main format to
 * "css", wires an ExtractionHandler to the input, the pseudo-DOM and the rules, and runs the
 * parser's Parse entry point over the input reader. The rules must be loaded through loadRules
 * before extract runs, because the handler reads them while parsing.
 */
package org.brarimex.filters3.extractor.css;

import java.io.Reader;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.extractor.css.parser.Parser;

/**
 * CSS extractor.
 */
public class Extractor extends BaseExtractor {
    
    /**
     * Created once in the constructor and filled by loadRules; every handler built by extract
     * shares this same object.
     */
    private ExtractionRules m_rules;
    
    public Extractor() {
        super();
        
        m_rules = new ExtractionRules();
    }

    public void extract() throws ExtractorException {
        setMainFormat("css");

        ExtractionHandler handler = new ExtractionHandler(getInput(),
                getPseudoDom(), this, m_rules);
        Reader inputReader = readInput();
        Parser parser = new Parser(inputReader);
        parser.setHandler(handler);

        try {
            // Any Throwable, runtime errors included, is rethrown as ExtractorException, and the
            // finally block closes the reader whether parsing succeeds or fails.
            parser.Parse();
        } catch (Throwable ex) {
            throw new ExtractorException("css parse error", ex);
        } finally {
            IOUtils.closeQuietly(inputReader);
        }
    }
    
    protected void loadRules(Properties rules) {
        m_rules.loadRules(rules);
    }
    
    protected TagGenerationContext createTagGenerationContext(TagGenerationContext parentContext) {
        // Returns the caller's context instead of a new one, so its ID counters keep running
        // across both extractors.
        return parentContext;
    }
    
    protected void loadConfiguration(Configuration config) {
    }

}
