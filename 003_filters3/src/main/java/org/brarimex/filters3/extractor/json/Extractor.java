/*
 * Reads the whole input into one string and hands it to ExtractionHandler2, which builds
 * paragraphs into the pseudoDom using the shared ExtractionRules. Both loadConfiguration and
 * loadRules replace the configuration on that same rules instance, so they need to run before
 * extract(). A read failure and any throwable from conversion are both rethrown as
 * ExtractorException.
 */
package org.brarimex.filters3.extractor.json;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationConverter;
import org.apache.commons.io.IOUtils;
import org.brarimex.filters3.common.BaseExtractor;
import org.brarimex.filters3.common.ExtractorException;
import org.brarimex.filters3.common.TagGenerationContext;
import org.brarimex.filters3.json.filter.ExtractionRules;

public class Extractor extends BaseExtractor
{
	protected ExtractionRules m_rules; 
	
	public Extractor()
	{
		m_rules = new ExtractionRules();
	}
	
	 /**
     * Extracts strings (paragraphs) according to the extraction rules.
     * The extracted paragraphs are placed in the pseudoDom.
     */
	@Override
	public void extract() throws ExtractorException 
	{
		setMainFormat("json");
		// The handler is built before the input is read, so it gets the rules as configured at
		// this moment.
		ExtractionHandler2 handler = new ExtractionHandler2(getInput(), getPseudoDom(), this, m_rules);
		
		Reader reader = readInput();
		String json = "";
		try
		{
			// The entire input is buffered in memory before parsing begins.
			json = IOUtils.toString(reader);
		}
		catch (IOException ex)
		{
			throw new ExtractorException("Cannot read input", ex);
		}
		finally 
		{
			// Runs on success and on a read failure, so the reader is closed either way.
			IOUtils.closeQuietly(reader);
		}
		
		try
		{
			// Catching Throwable means Errors raised during conversion are also wrapped as a parse
			// error.
			handler.convert(json);
		}
		catch(Throwable ex)
		{
			throw new ExtractorException("json parse error", ex);
		}
	}

	@Override
	protected TagGenerationContext createTagGenerationContext(TagGenerationContext context) 
	{
		// The incoming context is returned unchanged.
		return context;
	}

	@Override
	protected void loadConfiguration(Configuration config) 
	{
		m_rules.setConfiguration(config);
	}

	@Override
	public void loadRules(Properties props) 
	{
		// Properties are converted to a Configuration so both loading paths end in the same
		// setConfiguration call.
		Configuration config = ConfigurationConverter.getConfiguration(props);
		m_rules.setConfiguration(config);
	}
}
