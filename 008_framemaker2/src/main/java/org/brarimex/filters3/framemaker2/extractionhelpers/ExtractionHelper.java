/*
 * Contract for reducing a definition string to its plain text.
 */
package org.brarimex.filters3.framemaker2.extractionhelpers;

public interface ExtractionHelper {

	String extractTextOnly(String difinition);
}
