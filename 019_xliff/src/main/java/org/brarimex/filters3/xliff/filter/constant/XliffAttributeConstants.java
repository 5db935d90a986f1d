package org.brarimex.filters3.xliff.filter.constant;

/**
 * Extensible Task Attributes
 *
 */
public class XliffAttributeConstants {

	/**
	 * Confidence. Example: conf="untranslated"
	 */
	public static final String CONF = "conf";

	/**
	 * MT Engine.
	 */
	public static final String MT = "mt";

	/**
	 * Machine Translation ID
	 */
	public static final String MID = "mid";

	/**
	 * Script Version ID
	 */
	public static final String SID = "SID";

	/**
	 * Origin. Example: origin="XML Support"
	 */
	public static final String ORIGIN = "origin";

	/**
	 * Translation Memory Name. Example: tm="TibetanTM"
	 */
	public static final String TM = "tm";

	/**
	 * Translation Memory score. Example: tm_score="95"
	 */
	public static final String TM_SCORE = "tm_score";

	/**
	 * Key/Value prefix for IWS
	 */
	public static final String PREFIX_IWS = "iws";

	/**
	 * Document Match. Example: <value key="iws.type">document-match</value> /
	 * <value key="iws.type">struct-match</value>
	 */
	public static final String DOCUMENT_MATCH = "document-match";

	/**
	 * Struct Match. Example: <value key="iws.type">document-match</value> /
	 * <value key="iws.type">struct-match</value>
	 */
	public static final String STRUCT_MATCH = "struct-match";

	// Extensible XLIFF <trans-unit> states
	public static final String DRAFT = "Draft";
	/**
	 * Title case, unlike the lowercase constants around it.
	 */
	public static final String TRANSLATED = "Translated";
	public static final String INTERACTIVE = "interactive";

	/**
	 * Attribute name whose values include the three origin constants below.
	 */
	public static final String STATE_QUALIFIER_ATTRIBUTE = "state-qualifier";

	// Extensible XLIFF's "state-qualifier" attribute "origin" values:
	public static final String FUZZY_MATCH = "fuzzy-match";
	/**
	 * Value of state-qualifier for content leveraged from a translation memory.
	 */
	public static final String LEVERAGED_TM = "leveraged-tm";
	/**
	 * Value of state-qualifier for content proposed by machine translation.
	 */
	public static final String MT_SUGGESTION = "mt-suggestion";
}
