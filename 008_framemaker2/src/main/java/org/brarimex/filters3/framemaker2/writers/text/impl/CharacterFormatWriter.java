/*
 * Splits text on CHARACTER_FORMAT_PATTERN the same way the building-block writer does, sending the
 * text between matches to the next writer and each match to the helper through
 * writeBuildingBlockPlaceable, the same helper method the building-block writer calls.
 */
package org.brarimex.filters3.framemaker2.writers.text.impl;

import java.util.regex.Matcher;

import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.writers.text.AbstractTextWriter;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;

public class CharacterFormatWriter 
extends AbstractTextWriter 
{
	

	public CharacterFormatWriter(TranslatableContentBuilderHelper contentBuilderHelper) 
	{
		super(contentBuilderHelper);
	}

	@Override
	public void write(String strText) 
	{
		final Matcher matcher = Constants.CHARACTER_FORMAT_PATTERN.matcher( strText );
		StringBuffer sbText = new StringBuffer();
		TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
		TextWriter nextWriter = getNextWriter();
		
		while( matcher.find() ) 
		{
			matcher.appendReplacement( sbText, "" );
			// The segment is written before the placeable so the helper receives both in source
			// order.
			nextWriter.write( sbText.toString() );
			contentBuilderHelper.writeBuildingBlockPlaceable( matcher.group() );
			sbText.delete(0, sbText.length() );
		}
		matcher.appendTail( sbText );
		// With no match, the whole input passes on unchanged; a match at the start or two adjacent
		// matches send an empty string onward, which RegularTextWriter ignores.
		nextWriter.write( sbText.toString() );
	}
}
