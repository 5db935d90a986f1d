/*
 * Splits text on the pattern held by RegexContainer, sending each match to the helper through
 * writeRegexPlaceable and the text around the matches to the next writer. When built by
 * TextWriterBuilderImpl it is the innermost splitting writer, so it sees only text that all other
 * enabled writers left unmatched.
 */
package org.brarimex.filters3.framemaker2.writers.text.impl;

import java.util.regex.Matcher;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.configuration.RegexContainer;
import org.brarimex.filters3.framemaker2.writers.text.AbstractTextWriter;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;

public class RegexWriter 
	extends AbstractTextWriter 
{

	public RegexWriter(TranslatableContentBuilderHelper contentBuilderHelper) 
	{
		super(contentBuilderHelper);
	}

	@Override
	public void write(String strText) 
	{
		// The pattern is fetched on every write rather than once, so it must still be non-null
		// when write runs; the builder checks it only at build time.
		final Matcher matcher = 
				RegexContainer.getRegex().matcher( strText );
		StringBuffer sbText = new StringBuffer();
		TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
		TextWriter nextWriter = getNextWriter();
		
		while( matcher.find() ) 
		{
			// An empty replacement copies just the text before the match into sbText.
			matcher.appendReplacement( sbText, "" );
			nextWriter.write( sbText.toString() );
			contentBuilderHelper.writeRegexPlaceable( matcher.group() );
			// Cleared so each segment is sent only once.
			sbText.delete(0, sbText.length() );
		}
		matcher.appendTail( sbText );
		nextWriter.write( sbText.toString() );
	}
}
