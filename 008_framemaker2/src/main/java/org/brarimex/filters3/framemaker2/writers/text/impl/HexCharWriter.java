/*
 * Splits text on HEX_CHAR_REFERENCE_PATTERN, sending the text between matches to the next writer
 * and each match to the helper through writeHexCharPlaceable. Matches become placeables here and
 * never reach the inner writers.
 */
package org.brarimex.filters3.framemaker2.writers.text.impl;

import java.util.regex.Matcher;

import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.writers.text.AbstractTextWriter;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;

public class HexCharWriter 
	extends AbstractTextWriter
{
	
	public HexCharWriter( TranslatableContentBuilderHelper contentBuilderHelper) 
	{
		super(contentBuilderHelper);
	}

	/**
	 * @see org.brarimex.filters3.framemaker2.writers.text.TextWriter#write(java.lang.String)
	 */
	@Override
	public void write(String strText)
	{
		final Matcher matcher = Constants.HEX_CHAR_REFERENCE_PATTERN.matcher( strText );
		StringBuffer sbText = new StringBuffer();
		TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
		TextWriter nextWriter = getNextWriter();
		
		while( matcher.find() ) 
		{
			// An empty replacement copies into sbText only the text between the previous match and
			// this one, with no group substitution.
			matcher.appendReplacement( sbText, "" );
			nextWriter.write( sbText.toString() );
			// The segment before this match has already been written, so the placeable lands after
			// it in the helper's output.
			contentBuilderHelper.writeHexCharPlaceable( matcher.group() );
			// Cleared so the next segment, and the tail, start from an empty buffer.
			sbText.delete(0, sbText.length() );
		}
		matcher.appendTail( sbText );
		nextWriter.write( sbText.toString() );
	}	
}
