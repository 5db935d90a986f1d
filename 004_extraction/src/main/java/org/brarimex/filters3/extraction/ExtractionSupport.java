/*
 * Declares the checks deciding whether a string is extracted, and the configuration key for token
 * handling.
 */
package org.brarimex.filters3.extraction;

public interface ExtractionSupport {

    static final String CONFIG_LEVERAGING_EXTRACT_TOKENS = "extraction.tokens.extract";

    boolean isExtractable(String input);

    boolean isBlankOrPunctuationMark(String input);

}
