package org.brarimex.filters3.extractor.vbscript;

/**
 * A piece of a VBScript source read by Parser; see Parser.getNextToken for the types.
 */
public class VBToken {
    public int type = 0;

    /**
     * Final: the parser appends to this buffer and never replaces it.
     */
    public final StringBuffer content = new StringBuffer();
}
