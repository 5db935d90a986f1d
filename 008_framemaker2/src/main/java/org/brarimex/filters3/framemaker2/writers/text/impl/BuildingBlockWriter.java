/*
 * Splits each text on BUILDING_BLOCK_PATTERN: the text before a match goes to the next writer, the
 * match itself goes to the helper as a building-block placeable, and the text after the last match
 * goes to the next writer. Segments and placeables are emitted in source order.
 */
package org.brarimex.filters3.framemaker2.writers.text.impl;

import java.util.regex.Matcher;

import org.brarimex.filters3.framemaker2.Constants;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.writers.text.AbstractTextWriter;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;

public class BuildingBlockWriter 
extends AbstractTextWriter 
{

	/**
	 * @param contentBuilderHelper
	 */
	public BuildingBlockWriter(TranslatableContentBuilderHelper contentBuilderHelper) 
	{
		super(contentBuilderHelper);
	}

	/**
	 * @see org.brarimex.filters3.framemaker2.writers.text.TextWriter#write(java.lang.String)
	 */
	@Override
	public void write(String strText) 
	{
		final Matcher matcher = Constants.BUILDING_BLOCK_PATTERN.matcher( strText );
		StringBuffer sbText = new StringBuffer();
		TranslatableContentBuilderHelper contentBuilderHelper = getContentBuilderHelper();
		TextWriter nextWriter = getNextWriter();
		
		while( matcher.find() ) 
		{
			// The empty replacement makes appendReplacement copy only the text between the
			// previous match and this one into sbText, and a match containing $ or \ is never read
			// as a group reference. For one match covering "bc" in "abcd", the next writer gets
			// "a", the helper gets "bc", and appendTail later sends "d".
			matcher.appendReplacement( sbText, "" );
			nextWriter.write( sbText.toString() );
			contentBuilderHelper.writeBuildingBlockPlaceable( matcher.group() );
			// appendReplacement appends to the buffer, so without this clear each segment would
			// resend the ones before it.
			sbText.delete(0, sbText.length() );
		}
		matcher.appendTail( sbText );
		nextWriter.write( sbText.toString() );
	}
}
