package org.brarimex.filters3.xliff.filter.constant;

/**
 * Extensible Task element
 *
 */
public class XliffElementConstants {

	/**
	 * A comment associated with the parent XLIFF element.
	 */
	public static final String NOTE = "note";

	/**
	 * A child of trans-unit element that contains key/value pairs associated
	 * with this trans-unit element, given as value subelements.
	 */
	public static final String SEGMENT_METADATA = "segment-metadata";
}
