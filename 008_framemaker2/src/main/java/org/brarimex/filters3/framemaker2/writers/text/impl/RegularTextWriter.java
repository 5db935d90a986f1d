/*
 * Terminal link: adds text to the helper and never forwards it.
 */
package org.brarimex.filters3.framemaker2.writers.text.impl;

import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.writers.text.AbstractTextWriter;

public class RegularTextWriter extends AbstractTextWriter
{

	public RegularTextWriter(TranslatableContentBuilderHelper contentBuilderHelper) 
	{
		super(contentBuilderHelper);
	}

	@Override
	public void write(String strText) 
	{
		// isNotEmpty is false for both null and "", so the empty segments that splitting writers
		// produce, for example before a match at position 0, add nothing.
		if( StringUtils.isNotEmpty( strText ) )
		{
			getContentBuilderHelper().addText( strText );
		}
	}
}
