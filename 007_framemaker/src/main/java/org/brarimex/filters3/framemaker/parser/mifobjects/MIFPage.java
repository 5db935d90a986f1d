/*
 * Describes one page by id and page type, and collects the text rectangles and text lines placed
 * on it. Callers add to the lists that the getters return. getSortedObjects then sorts those lists
 * in place and rebuilds the merged list, so every call returns the same list object.
 */
package org.brarimex.filters3.framemaker.parser.mifobjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An object that holds information about a page. 
 * <p>
 */
public class MIFPage {

	private String uniqueId;

	private PageType pageType;

	public static enum PageType {
		LeftMasterPage, RightMasterPage, OtherMasterPage, ReferencePage, BodyPage, HiddenPage;
	}

	private List<MIFGraphicObject> textRectIds = new ArrayList<MIFGraphicObject>();

	private List<MIFGraphicObject> textLineIds = new ArrayList<MIFGraphicObject>();

	private List<MIFGraphicObject> sortedObjects = new ArrayList<MIFGraphicObject>();

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId( String uniqueId ) {
		this.uniqueId = uniqueId;
	}

	public PageType getPageType() {
		return pageType;
	}

	public void setPageType( PageType pageType ) {
		this.pageType = pageType;
	}

	public List<MIFGraphicObject> getTextRectIds() {
		return textRectIds;
	}

	public List<MIFGraphicObject> getTextLineIds() {
		return textLineIds;
	}

	/**
	 * The graphic objects must be sorted by vertical offset.
	 */
	public List<MIFGraphicObject> getSortedObjects() {

		Collections.sort( textLineIds );
		Collections.sort( textRectIds );

		// Clearing first stops repeated calls from adding each object again.
		sortedObjects.clear();
		sortedObjects.addAll( textLineIds );
		sortedObjects.addAll( textRectIds );

		// Float.compare on top positions sets the order. Because the sort is stable, objects with
		// equal tops keep their merged order, with text lines ahead of rectangles.
		Collections.sort( sortedObjects );

		return sortedObjects;
	}

}
