/*
 * Splits text on ESCAPED_CHARACTERS_PATTERN: each stretch between matches goes to the next writer,
 * and each match goes to the helper through writeBuildingBlockPlaceable. When the chain comes from
 * TextWriterBuilderImpl, only the regex writer, if enabled, sits between this writer and
 * RegularTextWriter.
 */
package org.brarimex.filters3.framemaker2.writers.text.impl;

import java.util.regex.Matcher;

import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.writers.text.AbstractTextWriter;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;

public class EscapedCharactersWriter 
extends AbstractTextWriter 
{	
	
	public EscapedCharactersWriter(TranslatableContentBuilderHelper contentBuilderHelper) 
	{
		super(contentBuilderHelper);
	}

	/**
	 * @see org.brarimex.filters3.framemaker2.writers.text.TextWriter#write(java.lang.String)
	 */
	@Override
	public void write(String strText) 
	{
		final Matcher matcher = Constants.ESCAPED_CHARACTERS_PATTERN.matcher( strText );
		StringBuffer sbText = new StringBuffer();
		TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
		TextWriter nextWriter = getNextWriter();
		
		while( matcher.find() ) 
		{
			// An empty replacement copies just the text since the previous match into sbText and
			// keeps the match text out of it.
			matcher.appendReplacement( sbText, "" );
			nextWriter.write( sbText.toString() );
			contentBuilderHelper.writeBuildingBlockPlaceable( matcher.group() );
			// The buffer is cleared after each round because appendReplacement appends; otherwise
			// earlier segments would be written again.
			sbText.delete(0, sbText.length() );
		}
		matcher.appendTail( sbText );
		// The remainder after the last match, or the whole input when nothing matched, is always
		// written once, even when it is empty.
		nextWriter.write( sbText.toString() );
	}
}
