/*
 * Defines the numeric token kinds and lexical state numbers for the HTML parser, plus tokenImage,
 * a printable image for each kind indexed by kind. Kinds run from EOF at 0 to XSP_TEXT at 80, and
 * tokenImage holds 81 entries, so adding or renumbering a kind means keeping the array aligned by
 * position. Lexical states use a separate numbering from 0 to 18, so a state must never be
 * compared with a kind: DEFAULT and PI_START are both 18.
 */
package org.brarimex.filters3.extractor.htmlplus.parser;

public
interface ParserConstants {

  int EOF = 0;
  int ALPHA_CHAR = 1;
  int NUM_CHAR = 2;
  int ALPHANUM_CHAR = 3;
  int IDENTIFIER_CHAR = 4;
  int IDENTIFIER = 5;
  int QUOTED_STRING = 6;
  int WRONGLY_QUOTED_STRING = 7;
  int QUOTED_CFSTRING = 8;
  int NEWLINE = 9;
  int WHITESPACE = 10;
  int UNICODE_BOM = 11;
  int CR_NEWLINE = 12;
  int TAG_START = 13;
  int ENDTAG_START = 14;
  int XSPCOMMENT_START = 15;
  int COMMENT_START = 16;
  int DECL_START = 17;
  int PI_START = 18;
  int XSP_START = 19;
  int PCDATA = 20;
  int SCRIPT = 21;
  int STYLE = 22;
  int JAVA = 23;
  int CFQUERY = 24;
  int CFSCRIPT = 25;
  int CF_EXPRESSIONTAG_NAME = 26;
  int CF_TAG_NAME = 27;
  int TAG_NAME = 28;
  int LST_ERROR = 29;
  /**
   * Kinds 30 and 33 have no named constant; their tokenImage entries read token of kind 30 and
   * token of kind 33.
   */
  int ATTR_VALUE = 31;
  int LAV_ERROR = 32;
  /**
   * These share the images of TAG_START, ENDTAG_START and XSP_START, so an image alone does not
   * tell the kinds apart.
   */
  int TAG_START_EMBEDDED = 34;
  int ENDTAG_START_EMBEDDED = 35;
  int XSP_START_EMBEDDED = 36;
  int TAG_END = 37;
  int TAG_END_XSP = 38;
  int TAG_END_CLOSE = 39;
  int CF_TAG_END = 40;
  int CF_TAG_END_CLOSE = 41;
  int ATTR_NAME = 42;
  int EQUAL = 43;
  int LIT_ERROR = 44;
  int CF_EXPRESSIONTAG_NAME1 = 45;
  int CF_TAG_NAME1 = 46;
  int XSP = 47;
  int CF_IDENTIFIER = 48;
  int CF_STRING = 49;
  int CF_NUMBER = 50;
  int CF_LPAREN = 51;
  int CF_RPAREN = 52;
  int CF_EQUAL = 53;
  int CF_OPER = 54;
  int CF_LIT_ERROR = 55;
  int SCRIPT_END = 56;
  int SCRIPT_TEXT = 57;
  int JAVA_END = 58;
  int JAVA_TEXT = 59;
  int CFSCRIPT_END = 60;
  int CFSCRIPT_TEXT = 61;
  int CFQUERY_END = 62;
  int CFQUERY_TEXT = 63;
  int STYLE_END = 64;
  int STYLE_TEXT = 65;
  /**
   * Kinds 66, 67 and 69 have no named constant; in tokenImage, 66 shows <!-- and 67 and 69 are
   * placeholders.
   */
  int COMMENTED_STYLE_TEXT = 68;
  int COMMENT_END = 70;
  int DASH = 71;
  int COMMENT_WORD = 72;
  int XSP_COMMENT_END = 73;
  int XSP_COMMENT_CONTENT = 74;

  /**
   * TAG_END, CF_TAG_END, DECL_END and PI_END all show > as their image, and XSP_END shows %> like
   * TAG_END_XSP.
   */
  int DECL_ANY = 75;
  int DECL_END = 76;

  int PI_ANY = 77;
  int PI_END = 78;
  int XSP_END = 79;
  int XSP_TEXT = 80;

  /**
   * Lexical states; their numbering restarts at 0 and is independent of token kinds.
   */
  int InXSPTag = 0;
  int InProcessingInstruction = 1;
  int InDeclaration = 2;
  int InXspComment = 3;
  int InCfComment = 4;
  int InComment = 5;
  int InCommentedStyle = 6;
  int InStyle = 7;
  int InCFQuery = 8;
  int InCFScript = 9;
  int InJava = 10;
  int InScript = 11;
  int StartEmbeddedTag = 12;
  int InCFExpression = 13;
  int InCFTag = 14;
  int InTag = 15;
  int AttrVal = 16;
  int StartTag = 17;
  int DEFAULT = 18;

  /**
   * Entries in double quotes give a token's fixed text; entries in angle brackets give only its
   * name.
   */
  String[] tokenImage = {
    "<EOF>",
    "<ALPHA_CHAR>",
    "<NUM_CHAR>",
    "<ALPHANUM_CHAR>",
    "<IDENTIFIER_CHAR>",
    "<IDENTIFIER>",
    "<QUOTED_STRING>",
    "<WRONGLY_QUOTED_STRING>",
    "<QUOTED_CFSTRING>",
    "<NEWLINE>",
    "<WHITESPACE>",
    "<UNICODE_BOM>",
    "<CR_NEWLINE>",
    "\"<\"",
    "\"</\"",
    "\"<%--\"",
    "\"<!--\"",
    "\"<!\"",
    "\"<?\"",
    "\"<%\"",
    "<PCDATA>",
    "\"SCRIPT\"",
    "\"STYLE\"",
    "\"JAVA\"",
    "\"CFQUERY\"",
    "\"CFSCRIPT\"",
    "<CF_EXPRESSIONTAG_NAME>",
    "<CF_TAG_NAME>",
    "<TAG_NAME>",
    "<LST_ERROR>",
    "<token of kind 30>",
    "<ATTR_VALUE>",
    "<LAV_ERROR>",
    "<token of kind 33>",
    "\"<\"",
    "\"</\"",
    "\"<%\"",
    "\">\"",
    "\"%>\"",
    "<TAG_END_CLOSE>",
    "\">\"",
    "<CF_TAG_END_CLOSE>",
    "<ATTR_NAME>",
    "\"=\"",
    "<LIT_ERROR>",
    "<CF_EXPRESSIONTAG_NAME1>",
    "<CF_TAG_NAME1>",
    "<XSP>",
    "<CF_IDENTIFIER>",
    "<CF_STRING>",
    "<CF_NUMBER>",
    "\"(\"",
    "\")\"",
    "\"=\"",
    "<CF_OPER>",
    "<CF_LIT_ERROR>",
    "\"</SCRIPT>\"",
    "<SCRIPT_TEXT>",
    "\"</JAVA>\"",
    "<JAVA_TEXT>",
    "\"</CFSCRIPT>\"",
    "<CFSCRIPT_TEXT>",
    "\"</CFQUERY>\"",
    "<CFQUERY_TEXT>",
    "\"</STYLE>\"",
    "<STYLE_TEXT>",
    "\"<!--\"",
    "<token of kind 67>",
    "\"-->\"",
    "<token of kind 69>",
    "\"-->\"",
    "\"-\"",
    "<COMMENT_WORD>",
    "\"--%>\"",
    "<XSP_COMMENT_CONTENT>",
    "<DECL_ANY>",
    "\">\"",
    "<PI_ANY>",
    "\">\"",
    "\"%>\"",
    "<XSP_TEXT>"
  };

}
