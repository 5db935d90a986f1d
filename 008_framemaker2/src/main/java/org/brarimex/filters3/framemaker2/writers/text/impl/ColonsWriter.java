/*
 * Turns at most one COLON_PATTERN match per write into a placeable: the text before the first
 * match goes to the next writer, the match goes to the helper through writeBuildingBlockPlaceable,
 * and everything after it, including any later matches, goes to the next writer as plain text.
 */
package org.brarimex.filters3.framemaker2.writers.text.impl;

import java.util.regex.Matcher;

import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.writers.text.AbstractTextWriter;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;

public class ColonsWriter 
extends AbstractTextWriter 
{
	public ColonsWriter(TranslatableContentBuilderHelper contentBuilderHelper) 
	{
		super(contentBuilderHelper);
	}

	/**
	 * @see org.brarimex.filters3.framemaker2.writers.text.TextWriter#write(java.lang.String)
	 */
	@Override
	public void write(String strText) 
	{
		final Matcher matcher = Constants.COLON_PATTERN.matcher( strText );
		
		StringBuffer sbText = new StringBuffer();
		TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
		TextWriter nextWriter = getNextWriter();
		
		// only the first match becomes a placeable
		if( matcher.find() ) 
		{
			// The empty replacement copies only the text before the first match, so the match
			// itself never reaches the next writer.
			matcher.appendReplacement( sbText, "" );
			nextWriter.write( sbText.toString() );
			contentBuilderHelper.writeBuildingBlockPlaceable( matcher.group() );
			// Cleared so the tail appended below is not preceded by the prefix already sent.
			sbText.delete(0, sbText.length() );
		}
		// appendTail copies from the end of the first match, so when a text has two matches the
		// second one travels inside this tail to the inner writers instead of becoming a
		// placeable.
		matcher.appendTail( sbText );
		nextWriter.write( sbText.toString() );
	}
}
