/*
 * Two-value enum that marks whether a conversion extracts content or inserts it back.
 */
package org.brarimex.filters3.msoffice.word;

enum ConversionType {
	EXTRACTION,
	INSERTION
}
