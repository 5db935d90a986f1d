/*
 * Callback contract between the parser and a handler: one method per token kind, each receiving
 * the token text, plus accessors for the statement key the handler tracks.
 */
package org.brarimex.filters3.extractor.javascript;

public interface ParseEvents {
	public static final int SINGLE_LINE_COMMENT = 1;
	public static final int MULTI_LINE_COMMENT = 2;
	/**
	 * ExtractionHandler passes types 1 and 2 to meta markup reading; type 3 only reaches the
	 * skeleton.
	 */
	public static final int CRIPPLED_SINGLE_LINE_COMMENT = 3;

	public void handleStart();

	public void handleFinish();

	public void handleWhite(String s);

	public void handleComment(String s, int commentType);

	public void handleEndOfLine(String s);

	public void handleCDO(String s);

	public void handleCDC(String s);

	public void handleLiteral(String s);

	public void handleString(String s);

	public void handleJSONKey(String s);

	public void handleKeyword(String s);

	public void handleOperator(String s);
	
	public void setKey(StringBuffer p_key);
	
	public void setKey(String p_key);
	
	public String getKey();
}
