/*
 * Same flow as the parser-package extractor, but built on this package's Parser, which is given
 * getInput() directly instead of a reader. There is no reader to close here. Every failure other
 * than ParserException, including an ExtractorException raised during parsing, is wrapped as "HTML
 * parse error". Tag contexts are HtmlTagGenerationContext, and rules go into m_rules.
 */
package org.brarimex.filters3.extractor.htmllexer;

import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.extractor.html.ExtractionRules;
import org.brarimex.filters3.extractor.html.HtmlTagGenerationContext;
import org.brarimex.filters3.extractor.htmllexer.htmllexer.util.ParserException;

public class Extractor extends BaseExtractor
{

    /**
     * Replaced on each extract() call; null until the first one.
     */
    private Parser parser;
    
    /**
     * The same object is handed to each new handler, so rules loaded before extract() take effect.
     */
    protected ExtractionRules m_rules = new ExtractionRules();

    public Extractor()
    {
        super();
    }

    public Parser getParser()
    {
        return parser;
    }
    
    protected void setFormat()
    {
        setMainFormat("html");
    }

    @Override
    public void extract() throws ExtractorException
    {
        setFormat();

        ExtractionHandler extractor = new ExtractionHandler(getInput(),
                getPseudoDom(), this,m_rules);

        // Resolves to the Parser in this package, not the one in the html parser package.
        parser = new Parser(getInput());
        parser.setHandler(extractor);

        try
        {
            parser.parse();
        }
        catch (ParserException ex)
        {
            throw new ExtractorException(ex.getMessage(), ex);
        }
        catch (Throwable ex)
        {
            // This branch also catches ExtractorException itself, so it is wrapped rather than
            // rethrown unchanged.
            throw new ExtractorException("HTML parse error", ex);
        }
    }

    /**
     * Creates generation context to generate tags
     * 
     * @return instance of {@link HtmlTagGenerationContext}
     */
    @Override
    protected TagGenerationContext createTagGenerationContext(TagGenerationContext context)
    {
        return new HtmlTagGenerationContext(context);
    }

    @Override
    protected void loadConfiguration(Configuration config)
    {
        // nothing to load by default
    }

    @Override
    protected void loadRules(Properties rules)
    {
        m_rules.loadRules(rules);
    }
}
