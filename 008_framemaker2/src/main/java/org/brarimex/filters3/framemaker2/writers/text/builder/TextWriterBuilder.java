/*
 * Fluent builder contract: each parse method switches on one kind of placeable detection and
 * returns the builder so calls can be chained, and build assembles the writer chain from those
 * choices. getInstance returns a new TextWriterBuilderImpl for the given helper on every call, so
 * options enabled on one builder do not carry over to another.
 */
package org.brarimex.filters3.framemaker2.writers.text.builder;

import org.brarimex.filters3.framemaker2.TranslatableContentBuilderHelper;
import org.brarimex.filters3.framemaker2.writers.text.TextWriter;
import org.brarimex.filters3.framemaker2.writers.text.builder.impl.TextWriterBuilderImpl;

public interface TextWriterBuilder 
{
	public static TextWriterBuilder getInstance(TranslatableContentBuilderHelper contentBuilderHelper)
	{
		return new TextWriterBuilderImpl(contentBuilderHelper);
	}
	public TextWriter build();
	
	public TextWriterBuilder parseBuildingBlocks();
	public TextWriterBuilder parseCharacterFormats();
	public TextWriterBuilder parseHexChars();
	public TextWriterBuilder parseHtmlElements();
	public TextWriterBuilder parseRegex();
	public TextWriterBuilder parseEscapedCharacters();
	public TextWriterBuilder parseHtmlEntities();
	public TextWriterBuilder parseColons();
}
