/*
 * Finds HTML_ELEMENT_PATTERN matches and lets HtmlElementHelper.isHtmlTag decide from capture
 * group 1 whether each match becomes an HTML element placeable. A rejected match is passed to the
 * next writer as ordinary text, so only recognised tags are protected.
 */
package org.brarimex.filters3.framemaker2.writers.text.impl;

import java.util.regex.Matcher;

import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.HtmlElementHelper;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.writers.text.AbstractTextWriter;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;

public class HtmlElementWriter 
	extends AbstractTextWriter 
{

	public HtmlElementWriter( TranslatableContentBuilderHelper contentBuilderHelper) 
	{
		super(contentBuilderHelper);
	}

	@Override
	public void write(String strText) 
	{
		final Matcher matcher = Constants.HTML_ELEMENT_PATTERN.matcher( strText );
		StringBuffer sbText = new StringBuffer();
		TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
		TextWriter nextWriter = getNextWriter();
		
		while( matcher.find() ) 
		{
			// The empty replacement copies the text before the match into sbText; the match itself
			// is handled by the branch below.
			matcher.appendReplacement( sbText, "" );
			nextWriter.write( sbText.toString() );
			// The pattern must define capturing group 1, or group(1) throws
			// IndexOutOfBoundsException.
			if( HtmlElementHelper.isHtmlTag( matcher.group( 1 )) )
			{
				contentBuilderHelper.writeHtmlElementPlaceable( matcher.group() );
			} 
			else 
			{
				// A rejected match is written as its own call, apart from the surrounding
				// segments, and the inner writers can still find entities or other placeables
				// inside it.
				nextWriter.write( matcher.group() );  
			}
			sbText.delete(0, sbText.length() );
		}
		matcher.appendTail( sbText );
		nextWriter.write( sbText.toString() );
	}
}
