/*
 * Callback interface for a parser: one start, then tags with raw text and text runs, then one
 * stop.
 */
package org.brarimex.filters3.pseudodom;

import java.util.Properties;

public interface PseudoDomHandler {
	public void handleStart();
	public void handleStartTag(String name, Properties props, String text);
	public void handleEndTag(String name, String text);
	public void handleText(String text);
	public void handleStop();
	
}
