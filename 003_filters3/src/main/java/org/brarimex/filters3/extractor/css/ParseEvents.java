package org.brarimex.filters3.extractor.css;

/**
 * Callbacks the CSS parser makes, in source order. Each call but handleStart, handleFinish and
 * handleEndValues carries the source text of the tokens it stands for, so the texts of all calls
 * together give the input again.
 */
public interface ParseEvents {

    /**
     * Carries no text.
     */
    public void handleStart();

    /**
     * Carries no text.
     */
    public void handleFinish();

    /** "&lt;!--" */
    public void handleCDO(String s);

    /** "--&gt;" */
    public void handleCDC(String s);

    /** The "@charset" keyword. */
    public void handleStartCharset(String s);

    /** The quoted name of the character set. */
    public void handleCharset(String s);

    /** The ";" that ends the @charset rule. */
    public void handleEndCharset(String s);

    /** The "@font-face" keyword. */
    public void handleStartFontFace(String s);

    /** The "}" that ends the @font-face rule. */
    public void handleEndFontFace(String s);

    /** The "@import" keyword. */
    public void handleStartImport(String s);

    /** A medium the import is for. */
    public void handleImport(String s);

    /** The string or url() that names the imported style sheet. */
    public void handleImportURI(String s);

    /** The ";" that ends the @import rule. */
    public void handleEndImport(String s);

    /** The "@media" keyword. */
    public void handleStartMedia(String s);

    /** A medium the rules are for. */
    public void handleMedia(String s);

    /** The "}" that ends the @media rule. */
    public void handleEndMedia(String s);

    /** The keyword of any other at-rule, such as "@page". */
    public void handleStartAtRule(String s);

    /** The "{" that opens the block of an at-rule. */
    public void handleStartBlock(String s);

    /** The "}" that ends the block of an at-rule other than @media. */
    public void handleEndBlock(String s);

    /** The "{" that opens a list of declarations. */
    public void handleStartDeclarations(String s);

    /** The "}" that ends a list of declarations. */
    public void handleEndDeclarations(String s);

    /**
     * White space, passed as written.
     */
    public void handleWhite(String s);

    /**
     * A line end, passed as written.
     */
    public void handleEndOfLine(String s);

    /**
     * A comment with its delimiters.
     */
    public void handleComment(String s);

    /** A word, string, number, url or colour. */
    public void handleToken(String s);

    /** Punctuation. */
    public void handleDelimiter(String s);

    /** A function name with its "(". */
    public void handleFunction(String s);

    /** The name of a property. */
    public void handleStyle(String s);

    /** The ":" between a property and its values. */
    public void handleStartValues(String s);

    /** Called after the last value of a property. */
    public void handleEndValues();
}
