/*
 * Holds the MIF filter's settings as plain fields with getters and setters, which the config
 * reader fills in one pass. Until then the fields keep Java defaults (false, null). Body pages
 * stay translatable because that field has no setter. The marker list and the index strategy fall
 * back to their defaults when read, not when set.
 */
package org.brarimex.filters3.framemaker.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MIFConfigBean implements MIFConstants {
	private boolean isReferencePageTranslatable;
	private boolean isMasterPageTranslatable;

	/**
	 * This config value should always be set to true. There is no way to change
	 * it.
	 */
	private boolean isBodyPageTranslatable = true;

	private boolean isVariablesTranslatable;
	private boolean isCrossRefTranslatable;
	private boolean isAutoNumberTranslatable;
	private boolean isHiddenConditionalTextTranslatable;
	private boolean isTabIncluded;
	private boolean isHyphenIncluded;
	private boolean isNonCJKFontReplaceable;
	private boolean isVariablesUsedTranslatable;
	private boolean isFontMappingEnabled;

	private List<String> includedMarkerList;
	/**
	 * Stored exactly as given, even when blank; only the getter turns a blank value into Tag.
	 */
	private String indexMarkerStrategy;

	public boolean isReferencePageTranslatable() {
		return isReferencePageTranslatable;
	}

	public void setReferencePageTranslatable( boolean isReferencePageTranslatable ) {
		this.isReferencePageTranslatable = isReferencePageTranslatable;
	}

	public boolean isMasterPageTranslatable() {
		return isMasterPageTranslatable;
	}

	public void setMasterPageTranslatable( boolean isMasterPageTranslatable ) {
		this.isMasterPageTranslatable = isMasterPageTranslatable;
	}

	public boolean isBodyPageTranslatable() {
		return isBodyPageTranslatable;
	}

	public boolean isVariablesTranslatable() {
		return isVariablesTranslatable;
	}

	public void setVariablesTranslatable( boolean isVariablesTranslatable ) {
		this.isVariablesTranslatable = isVariablesTranslatable;
	}

	public boolean isCrossRefTranslatable() {
		return isCrossRefTranslatable;
	}

	public void setCrossRefTranslatable( boolean isCrossRefTranslatable ) {
		this.isCrossRefTranslatable = isCrossRefTranslatable;
	}

	public boolean isAutoNumberTranslatable() {
		return isAutoNumberTranslatable;
	}

	public void setAutoNumberTranslatable( boolean isAutoNumberTranslatable ) {
		this.isAutoNumberTranslatable = isAutoNumberTranslatable;
	}

	public boolean isHiddenConditionalTextTranslatable() {
		return isHiddenConditionalTextTranslatable;
	}

	public void setHiddenConditionalTextTranslatable( boolean isHiddenConditionalTextTranslatable ) {
		this.isHiddenConditionalTextTranslatable = isHiddenConditionalTextTranslatable;
	}

	public boolean isTabIncluded() {
		return isTabIncluded;
	}

	public void setTabIncluded( boolean isTabIncluded ) {
		this.isTabIncluded = isTabIncluded;
	}

	public boolean isHyphenIncluded() {
		return isHyphenIncluded;
	}

	public void setHyphenIncluded( boolean isHyphenIncluded ) {
		this.isHyphenIncluded = isHyphenIncluded;
	}

	public boolean isNonCJKFontReplaceable() {
		return isNonCJKFontReplaceable;
	}

	public void setNonCJKFontReplaceable( boolean isNonCJKFontReplaceable ) {
		this.isNonCJKFontReplaceable = isNonCJKFontReplaceable;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
	 * this bean's setting.
	 */
	public List<String> getIncludedMarkerList() {
		// A null list, whether never set or set to null, is replaced by a new list holding only
		// Index, so this getter never returns null. An empty list is not null and so is kept,
		// meaning no markers are included.
		if ( includedMarkerList == null ) {
			this.includedMarkerList = new ArrayList<String>();
			this.includedMarkerList.add( "Index" );
		}
		return includedMarkerList;
	}

	/**
	 * Null is accepted here and is undone by the next getIncludedMarkerList call, which restores
	 * the Index default.
	 */
	public void setIncludedMarkerList( List<String> list ) {
		this.includedMarkerList = list;
	}

	public void setIndexMarkerStrategy( String strategy ) {
		this.indexMarkerStrategy = strategy;
	}

	public String getIndexMarkerStrategy() {
		// isBlank is true for null, empty and whitespace-only strings, so a value of "  " reads
		// back as Tag.
		if ( StringUtils.isBlank( indexMarkerStrategy ) ) {
			return "Tag";
		}
		return indexMarkerStrategy;
	}

	public boolean isVariablesUsedTranslatable() {
		return isVariablesUsedTranslatable;
	}

	public void setVariablesUsedTranslatable( boolean isVariablesUsedTranslatable ) {
		this.isVariablesUsedTranslatable = isVariablesUsedTranslatable;
	}

	public boolean isFontMappingEnabled() {
		return isFontMappingEnabled;
	}

	public void setFontMappingEnabled( boolean isFontMappingEnabled ) {
		this.isFontMappingEnabled = isFontMappingEnabled;
	}
}
