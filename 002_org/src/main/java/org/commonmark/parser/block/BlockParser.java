/*
 * Contract for parsing one block: container and lazy-continuation queries, a per-line continuation
 * check against ParserState, line intake, closing, inline parsing and appending a skeleton string.
 */
package org.commonmark.parser.block;

import org.commonmark.node.Block;
import org.commonmark.parser.InlineParser;

/**
 * Parser for a single block node.
 */
public interface BlockParser {

    boolean isContainer();

    boolean canHaveLazyContinuationLines();

    boolean canContain(Block childBlock);

    Block getBlock();

    BlockContinue tryContinue(ParserState parserState);

    void addLine(CharSequence line);

    void closeBlock();

    void parseInlines(InlineParser inlineParser);

    void appendToSkeleton(String skeleton);
}
