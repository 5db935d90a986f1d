/*
 * Assembles a chain of writers from flags set by the fluent parse methods. The constructor creates
 * the RegularTextWriter that ends the chain, and build puts each enabled writer in front of the
 * current head in a fixed order, then returns the head. Because the writer added last sees text
 * first, build's order sets priority: text flows through Colons, HtmlElement, HtmlEntity,
 * BuildingBlock, CharacterFormat, HexChar, EscapedCharacters and Regex writers, then
 * RegularTextWriter. The parse methods only set flags, so they can be called in any order and more
 * than once.
 */
package org.brarimex.filters3.framemaker2.writers.text.builder.impl;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.configuration.RegexContainer;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;
import org.brarimex.filters3.framemaker2.writers.text.builder.TextWriterBuilder;
import org.brarimex.filters3.framemaker2.writers.text.impl.BuildingBlockWriter;
import org.brarimex.filters3.framemaker2.writers.text.impl.CharacterFormatWriter;
import org.brarimex.filters3.framemaker2.writers.text.impl.ColonsWriter;
import org.brarimex.filters3.framemaker2.writers.text.impl.EscapedCharactersWriter;
import org.brarimex.filters3.framemaker2.writers.text.impl.HexCharWriter;
import org.brarimex.filters3.framemaker2.writers.text.impl.HtmlElementWriter;
import org.brarimex.filters3.framemaker2.writers.text.impl.HtmlEntityWriter;
import org.brarimex.filters3.framemaker2.writers.text.impl.RegexWriter;
import org.brarimex.filters3.framemaker2.writers.text.impl.RegularTextWriter;

public class TextWriterBuilderImpl 
	implements TextWriterBuilder 
{
	/**
	 * Current head of the chain; it starts as the terminal RegularTextWriter and is replaced by
	 * each chain method.
	 */
	private TextWriter _writer;
	private TranslatableContentBuilderHelper _contentBuilderHelper;
	
	/**
	 * Each flag starts false and is only set to true, by its parse method; build is the only
	 * reader.
	 */
	private boolean _parseRegex;
	private boolean _parseHtmlEntities;
	private boolean _parseEscapedCharacters;
	private boolean _parseHtmlElements;
	private boolean _parseHexChars;
	private boolean _parseBuildingBlocks;
	private boolean _parseCharacterFormats;
	private boolean _parseColons;
	
	/**
	 * @param contentBuilderHelper
	 */
	public TextWriterBuilderImpl( TranslatableContentBuilderHelper contentBuilderHelper ) 
	{
		_contentBuilderHelper = contentBuilderHelper;
		// The terminal writer exists before any flag is known, so a build with no flags still
		// returns a working chain that sends all non-empty text straight to the helper.
		_writer = new RegularTextWriter( _contentBuilderHelper );
	}

	@Override
	public TextWriter build() 
	{
		// Writers are wrapped innermost first: the regex writer sits next to RegularTextWriter and
		// sees only text that every other enabled writer left unmatched, while the colons writer,
		// wrapped last, sees the raw input. For example, with only HtmlEntities and Colons
		// enabled, build returns ColonsWriter, then HtmlEntityWriter, then RegularTextWriter. Each
		// call wraps whatever chain an earlier build left, so a second build on the same builder
		// adds the enabled writers again.
		if( isParseRegex() && 
			RegexContainer.getRegex() != null )
		{
			// Reached only if parseRegex was called and RegexContainer holds a pattern at this
			// moment; without a pattern the flag has no effect.
			chainRegexWriter();
		}
		if( isParseEscapedCharacters() )
		{
			chainEscapedCharactersWriter();
		}
		if( isParseHexChars() )
		{
			chainHexCharWriter();
		}
		if( isParseCharacterFormats() )
		{
			chainCharacterFormatWriter();
		}
		if( isParseBuildingBlocks() )
		{
			chainBuildingBlockWriter();
		}
		if( isParseHtmlEntities() )
		{
			chainHtmlEntityWriter();
		}
		if( isParseHtmlElements() )
		{
			chainHtmlElementWriter();
		}
		if( isParseColons() )
		{
			chainColonsWriter();
		}
		
		// The outermost writer is returned, and callers must write to it rather than to an inner
		// link, or the outer writers are skipped.
		return getWriter();
	}

	@Override
	public TextWriterBuilder parseColons() 
	{
		_parseColons = true;
		
		return this;
	}

	@Override
	public TextWriterBuilder parseRegex() 
	{
		_parseRegex = true;
		
		return this;
	}

	@Override
	public TextWriterBuilder parseBuildingBlocks() 
	{
		_parseBuildingBlocks = true;
		
		return this;
	}

	@Override
	public TextWriterBuilder parseCharacterFormats() 
	{
		_parseCharacterFormats = true;
		
		return this;
	}

	@Override
	public TextWriterBuilder parseHexChars() 
	{
		_parseHexChars = true;
		
		return this;
	}

	@Override
	public TextWriterBuilder parseHtmlElements() 
	{
		_parseHtmlElements  = true;
		
		return this;
	}

	@Override
	public TextWriterBuilder parseHtmlEntities() 
	{
		_parseHtmlEntities = true;
		
		return this;
	}

	@Override
	public TextWriterBuilder parseEscapedCharacters() 
	{
		_parseEscapedCharacters = true;
		
		return this;
	}
	
	/**
	 * @return the _parseColons
	 */
	private boolean isParseColons() {
		return _parseColons;
	}

	private void chainColonsWriter()
	{
		// Each chain method creates the writer with the shared helper, points it at the current
		// head, and only then makes it the new head; doing the last two steps in the other order
		// would make the writer its own next writer and recurse without end on write.
		TextWriter tempWriter = new ColonsWriter( getContentBuilderHelper() );
		tempWriter.setNextWriter( getWriter() );
		setWriter( tempWriter );
	}
	
	
	private void chainRegexWriter()
	{
		// RegexWriter looks up RegexContainer again on every write, so the pattern that build
		// checked must still be present when text is written.
		TextWriter tempWriter = new RegexWriter( getContentBuilderHelper() );
		tempWriter.setNextWriter( getWriter() );
		setWriter( tempWriter );
	}
	
	private void chainBuildingBlockWriter()
	{
		TextWriter tempWriter = new BuildingBlockWriter( getContentBuilderHelper() );
		tempWriter.setNextWriter( getWriter() );
		setWriter( tempWriter );
	}
	
	private void chainCharacterFormatWriter()
	{
		TextWriter tempWriter = new CharacterFormatWriter( getContentBuilderHelper() );
		tempWriter.setNextWriter( getWriter() );
		setWriter( tempWriter );
	}
	
	private void chainHexCharWriter()
	{
		TextWriter tempWriter = new HexCharWriter( getContentBuilderHelper() );
		tempWriter.setNextWriter( getWriter() );
		setWriter( tempWriter );
	}
	
	private void chainHtmlElementWriter()
	{
		TextWriter tempWriter = new HtmlElementWriter( getContentBuilderHelper() );
		tempWriter.setNextWriter( getWriter() );
		setWriter( tempWriter );
	}
	
	private void chainHtmlEntityWriter()
	{
		TextWriter tempWriter = new HtmlEntityWriter( getContentBuilderHelper() );
		tempWriter.setNextWriter( getWriter() );
		setWriter( tempWriter );
	}
	
	private void chainEscapedCharactersWriter()
	{
		TextWriter tempWriter = new EscapedCharactersWriter( getContentBuilderHelper() );
		tempWriter.setNextWriter( getWriter() );
		setWriter( tempWriter );
	}
	
	/**
	 * @return the _contentBuilderHelper
	 */
	private TranslatableContentBuilderHelper getContentBuilderHelper() 
	{
		return _contentBuilderHelper;
	}

	/**
	 * @return the _writer
	 */
	private TextWriter getWriter() 
	{
		return _writer;
	}

	/**
	 * @return the _parseBuildingBlocks
	 */
	private boolean isParseBuildingBlocks() 
	{
		return _parseBuildingBlocks;
	}

	/**
	 * @return the _parseCharacterFormats
	 */
	private boolean isParseCharacterFormats() 
	{
		return _parseCharacterFormats;
	}

	/**
	 * @return the _parseHexChars
	 */
	private boolean isParseHexChars() 
	{
		return _parseHexChars;
	}

	/**
	 * @return the _parseHtmlElements
	 */
	private boolean isParseHtmlElements() 
	{
		return _parseHtmlElements;
	}

	/**
	 * @return the _parseHtmlEntities
	 */
	private boolean isParseHtmlEntities() 
	{
		return _parseHtmlEntities;
	}

	/**
	 * @return the _parseEscapedCharacters
	 */
	private boolean isParseEscapedCharacters() 
	{
		return _parseEscapedCharacters;
	}
	
	/**
	 * @return the _parseRegex
	 */
	private boolean isParseRegex() 
	{
		return _parseRegex;
	}

	/**
	 * @param writer the _writer to set
	 */
	private void setWriter(TextWriter writer) 
	{
		_writer = writer;
	}
	
	
}
