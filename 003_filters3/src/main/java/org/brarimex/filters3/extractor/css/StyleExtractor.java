/*
 * Extracts translatable text from the value of an inline style attribute rather than a full
 * stylesheet. extract sets the main format to "css-styles", builds a StyleExtractionHandler over
 * the output's pseudo-DOM and the rules, and runs the parser's DeclarationList entry point. A
 * ParseException keeps its own message, while any other failure gets a generic message. The reader
 * is closed in every case.
 */
package org.brarimex.filters3.extractor.css;

import java.io.Reader;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.ExtractorOutputImpl;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.extractor.css.parser.ParseException;
import org.brarimex.filters3.extractor.css.parser.Parser;

/**
 * CSS stylesheet style extractor.
 *
 * Extracts data from CSS inline style attributes (value of style attribute)
 */
public class StyleExtractor extends BaseExtractor {

    private ExtractionRules rules;

    public StyleExtractor() {
        super();
        
        rules = new ExtractionRules();
    }

    public void extract() throws ExtractorException {
        setMainFormat("css-styles");

        // The cast needs getOutput to return an ExtractorOutputImpl. A ClassCastException here
        // happens before the try block, so it is not wrapped in ExtractorException.
        StyleExtractionHandler handler = new StyleExtractionHandler(getInput(),
                ((ExtractorOutputImpl) getOutput()).getPseudoDom(), this, rules);
        
        Reader inputReader = readInput();

        Parser parser = new Parser(inputReader);
        parser.setHandler(handler);

        try {
            // Parses a bare declaration list, matching the style attribute content, instead of the
            // Parse entry point used for stylesheets.
            parser.DeclarationList();

        } catch (ParseException ex) {
            throw new ExtractorException(ex.getMessage(), ex);
        } catch (Throwable ex) {
            throw new ExtractorException("css parse error", ex);
        } finally {
            IOUtils.closeQuietly(inputReader);
        }
    }
    
    protected TagGenerationContext createTagGenerationContext(TagGenerationContext parentContext) {
        return parentContext;
    }
    
    protected void loadConfiguration(Configuration config) {
        // no configuration required
    }

    protected void loadRules(Properties configRules) {
        rules.loadRules(configRules);
    }
}
