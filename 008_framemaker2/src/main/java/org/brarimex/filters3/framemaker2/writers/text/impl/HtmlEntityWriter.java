package org.brarimex.filters3.framemaker2.writers.text.impl;

import java.util.regex.Matcher;

import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.writers.text.AbstractTextWriter;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;

public class HtmlEntityWriter 
	extends AbstractTextWriter 
{

	public HtmlEntityWriter(TranslatableContentBuilderHelper contentBuilderHelper) 
	{
		super(contentBuilderHelper);
	}

	/**
	 * @see org.brarimex.filters3.framemaker2.writers.text.TextWriter#write(java.lang.String)
	 */
	@Override
	public void write(String strText)
	{
		// Each HTML_ENTITY_PATTERN match in the text becomes a placeable through
		// writeHtmlEntityPlaceable, and the text around the matches goes to the next writer. When
		// the chain comes from TextWriterBuilderImpl, this writer sees only what the colons and
		// HTML element writers passed on, so entities inside a recognised tag are never seen here.
		final Matcher matcher = Constants.HTML_ENTITY_PATTERN.matcher( strText );
		StringBuffer sbText = new StringBuffer();
		TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
		TextWriter nextWriter = getNextWriter();
		
		while( matcher.find() ) 
		{
			// An empty replacement copies only the text since the previous match into sbText, so
			// the entity text itself is not forwarded.
			matcher.appendReplacement( sbText, "" );
			nextWriter.write( sbText.toString() );
			contentBuilderHelper.writeHtmlEntityPlaceable( matcher.group() );
			// The buffer is emptied after each match because appendReplacement appends rather than
			// overwrites.
			sbText.delete(0, sbText.length() );
		}
		matcher.appendTail( sbText );
		// The text after the last entity is always written once, even when it is empty.
		nextWriter.write( sbText.toString() );
	}
}
