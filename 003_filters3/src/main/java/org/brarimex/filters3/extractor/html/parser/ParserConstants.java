/*
 * Integer codes for the parser: lexical states numbered 0 to 9 and token kinds numbered 0 to 47.
 * The tokenImage array gives a printable form for each kind. The two groups are numbered
 * separately, so the same number means different things; for example, 0 is both
 * InProcessingInstruction and EOF, and a value only makes sense once you know which group it came
 * from.
 */
package org.brarimex.filters3.extractor.html.parser;

public interface ParserConstants 
{
    //
    // lexical states
    //
    int InProcessingInstruction = 0;
    /**
     * State numbers are separate from token kinds and may repeat their values.
     */
    int InDeclaration           = 1;
    int InComment               = 2;
    int InCommentedStyle        = 3;
    int InStyle                 = 4;
    int InScript                = 5;
    int InTag                   = 6;
    int AttrVal                 = 7;
    int StartTag                = 8;
    int DEFAULT                 = 9;

    /**
     * Token kinds restart at 0 here, independent of the state numbers above.
     */
    int EOF                     =  0;
    //
    // Lexical tokens
    //
    int PCDATA                  =  19;
    int SCRIPT_END              =  33;
    int SCRIPT_TEXT             =  34;
    int STYLE_END               =  35;
    int STYLE_TEXT              =  36;
    int DECL_ANY                =  44;
    int DECL_END                =  45;
    int PI_ANY                  =  46;
    int PI_END                  =  47;

    /**
     * These kinds are listed out of numeric order; only the values matter.
     */
    int SCRIPT                  =  20;
    int STYLE                   =  21;
    int TAG_NAME                =  22;
    int ATTR_VALUE              =  25;
    int TAG_END                 =  28;
    int TAG_END_CLOSE           =  29;
    int ATTR_NAME               =  30;
    int EQUAL                   =  31;

    int ALPHA_CHAR              =   1;
    int NUM_CHAR                =   2;
    int ALPHANUM_CHAR           =   3;
    int IDENTIFIER_CHAR         =   4;
    int IDENTIFIER              =   5;
    int ATTR_IDENTIFIER_CHAR    =   6;
    int ATTR_IDENTIFIER         =   7;
    int QUOTED_STRING           =   8;
    int WRONGLY_QUOTED_STRING   =   9;
    int NEWLINE                 =  10;
    int WHITESPACE              =  11;
    int UNICODE_BOM             =  12;
    int CR_NEWLINE              =  13;
    int TAG_START               =  14;
	/**
	 * Kind 15 appears in tokenImage as "\"</\"".
	 */
	int ENDTAG_START         	=  15;
    int COMMENT_START           =  16;
    int DECL_START              =  17;
    int PI_START                =  18;
    int LST_ERROR               =  23;
    int LAV_ERROR               =  26;
    int LIT_ERROR               =  32;
    int COMMENTED_STYLE_TEXT    =  39;
    int COMMENT_END             =  41;
    int DASH                    =  42;
    int COMMENT_WORD            =  43;

    /**
     * Indexed by token kind, with 48 entries for kinds 0 to 47; for example, TAG_END is 28 and
     * tokenImage[28] is "\">\"". Kinds 24, 27, 38 and 40 have no named constant and appear as
     * "<token of kind N>".
     */
    String[] tokenImage = {
			"<EOF>",
			"<ALPHA_CHAR>",
			"<NUM_CHAR>",
			"<ALPHANUM_CHAR>",
			"<IDENTIFIER_CHAR>",
			"<IDENTIFIER>",
			"<ATTR_IDENTIFIER_CHAR>",
			"<ATTR_IDENTIFIER>",
			"<QUOTED_STRING>",
			"<WRONGLY_QUOTED_STRING>",
			"<NEWLINE>",
			"<WHITESPACE>",
			"<UNICODE_BOM>",
			"<CR_NEWLINE>",
			"\"<\"",
			"\"</\"",
			"\"<!--\"",
			"\"<!\"",
			"\"<?\"",
			"<PCDATA>",
			"\"SCRIPT\"",
			"\"STYLE\"",
			"<TAG_NAME>",
			"<LST_ERROR>",
			"<token of kind 24>",
			"<ATTR_VALUE>",
			"<LAV_ERROR>",
			"<token of kind 27>",
			"\">\"",
			"<TAG_END_CLOSE>",
			"<ATTR_NAME>",
			"\"=\"",
			"<LIT_ERROR>",
			"\"</SCRIPT>\"",
			"<SCRIPT_TEXT>",
			"\"</STYLE>\"",
			"<STYLE_TEXT>",
			"\"<!--\"",
			"<token of kind 38>",
			"\"-->\"",
			"<token of kind 40>",
			"\"-->\"",
			"\"-\"",
			"<COMMENT_WORD>",
			"<DECL_ANY>",
			"\">\"",
			"<PI_ANY>",
			"\">\"",
    };

}
