/*
 * One link of a text chain: write consumes text, and setNextWriter sets the link after it.
 */
package org.brarimex.filters3.framemaker2.writers.text;

public interface TextWriter {
	  void write(final String strText);
	  void setNextWriter(TextWriter nextFilter);
}
