/*
 * Base for every link in a writer chain: it holds the content helper that receives text and
 * placeables, and the next writer that subclasses pass unmatched text to.
 */
package org.brarimex.filters3.framemaker2.writers.text;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;

public abstract class AbstractTextWriter 
	implements TextWriter 
{
	/**
	 * Null until setNextWriter runs, and the pattern-based subclasses call write on it without a
	 * check, so it must be set before their write is used; RegularTextWriter never reads it.
	 */
	private TextWriter _nextWriter;
	private TranslatableContentBuilderHelper _contentBuilderHelper;
	
	/**
	 * @param contentBuilderHelper
	 */
	public AbstractTextWriter( TranslatableContentBuilderHelper contentBuilderHelper ) 
	{
		_contentBuilderHelper = contentBuilderHelper;
	}
	
	/**
	 * @see org.brarimex.filters3.framemaker2.writers.text.TextWriter#setNextWriter(org.brarimex.filters3.framemaker2.writers.text.TextWriter)
	 */
	@Override
	public void setNextWriter(TextWriter writer) 
	{
		_nextWriter = writer;
	}

	/**
	 * @return the contentBuilderHelper
	 */
	protected TranslatableContentBuilderHelper getContentBuilderHelper() 
	{
		return _contentBuilderHelper;
	}
	/**
	 * @return the nextWriter
	 */
	protected TextWriter getNextWriter() 
	{
		return _nextWriter;
	}
}
