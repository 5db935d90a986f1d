/*
 * Drives extraction for HTML-family input. extract() first calls the overridable setFormat(),
 * which sets the format name and, in subclasses, the script language. It then builds an
 * ExtractionHandler from the input, the pseudo-DOM, this extractor, the loaded rules and that
 * language, and runs a Parser over the read input with the handler receiving its events. Every
 * parse failure comes back as ExtractorException, and the reader is closed whether parsing
 * succeeds or fails.
 */
package org.brarimex.filters3.extractor.htmlplus;

import java.io.Reader;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.extractor.htmlplus.parser.ParseException;
import org.brarimex.filters3.extractor.htmlplus.parser.Parser;

public class Extractor
    extends BaseExtractor
    implements HtmlConstants
{
    /**
     * Script language code given to the handler. 0 equals EC_UNKNOWNSCRIPT until a subclass sets
     * another value from setFormat().
     */
    protected int m_xspLanguage = 0;

    protected ExtractionRules m_rules = new ExtractionRules();

    /**
     * Parser of the latest extract() call; null until extract() has run.
     */
    private Parser parser;

    public Parser getParser()
    {
        return parser;
    }

    protected void setFormat()
    {
        setMainFormat("html");
    }

    protected void setXspLanguage(int xspLanguage)
    {
        m_xspLanguage = xspLanguage;
    }
    
    public void extract() throws ExtractorException
    {
        // Must run before the handler is built, because the handler reads m_xspLanguage only when
        // it is constructed.
        setFormat();

        ExtractionHandler handler =
          new ExtractionHandler(getInput(),
                                getPseudoDom(),
                                this,
                                m_rules,
                                m_xspLanguage);
        Reader inputReader = readInput();
        parser = new Parser(inputReader);
        parser.setHandler(handler);

        try
        {
        	parser.parse();
        }
        catch (ParseException e)
        {
        	// ParseException keeps its own message; any other Throwable, Errors included, is
        	// wrapped with a fixed message.
        	throw new ExtractorException(e.getMessage(), e);
        }
		catch (Throwable t)
		{
			throw new ExtractorException("HTML parse error", t);
		}
        finally
        {
            IOUtils.closeQuietly(inputReader);
        }
    }

    @Override
    protected void loadConfiguration(Configuration configuration)
    {
    }

    protected void loadRules(Properties rules)
    {
        m_rules.loadRules(rules);
    }

    protected TagGenerationContext createTagGenerationContext(TagGenerationContext parent)
    {
        return new  HtmlTagGenerationContext(parent);
    }
}
