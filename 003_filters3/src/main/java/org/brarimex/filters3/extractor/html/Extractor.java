/*
 * Runs HTML extraction: extract() sets the main format and builds an ExtractionHandler over the
 * input, the pseudo DOM, this extractor and m_rules. It then points a new Parser at the reader
 * from readInput(), attaches the handler and parses. Parse failures become ExtractorException, and
 * the reader is closed on both success and failure. Rules arrive through loadRules into the same
 * m_rules object the handler receives, and configuration is ignored.
 */
package org.brarimex.filters3.extractor.html;

import java.io.Reader;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.extractor.html.parser.ParseException;
import org.brarimex.filters3.extractor.html.parser.Parser;

public class Extractor extends BaseExtractor
{

    /**
     * Replaced on every extract() call and null before the first one, so getParser() returns the
     * parser of the latest run.
     */
    private Parser parser;

    /**
     * The same instance is passed to each handler, so rules loaded through loadRules reach
     * extraction.
     */
    protected ExtractionRules m_rules = new ExtractionRules();


    // CONSTRUCTORS --------------------------------------------------
    public Extractor()
    {
        super();
    }

    // ACCESS METHODS --------------------------------------------------
    public Parser getParser()
    {
        return parser;
    }

    // OTHER METHODS --------------------------------------------------
    protected void setFormat()
    {
        // Must run before the handler is built so the format is set for this run.
        setMainFormat("html");
    }

    /**
     * Parses the input and passes its parts to the extraction handler.
     */
    @Override
    public void extract() throws ExtractorException
    {
        setFormat();

        ExtractionHandler extractor = new ExtractionHandler(getInput(), getPseudoDom(), this, m_rules);

        Reader inputReader = readInput();
        parser = new Parser(inputReader);
        // The handler has to be attached before parse(), since parsing reports its results through
        // it.
        parser.setHandler(extractor);

        try{
            parser.parse();
        }
        catch(ParseException ex){
            throw new ExtractorException(ex.getMessage(), ex);
        }
        catch(Throwable ex){
            // An ExtractorException raised inside parsing and wrapped by another Throwable is
            // rethrown as is, rather than hidden under the generic "HTML parse error".
            if(ex.getCause() != null && ex.getCause() instanceof ExtractorException){
                throw (ExtractorException) ex.getCause();
            }
            throw new ExtractorException("HTML parse error", ex);
        }
        finally{
            // Runs on both success and failure; closeQuietly swallows close errors so they cannot
            // replace a parse exception.
            IOUtils.closeQuietly(inputReader);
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
