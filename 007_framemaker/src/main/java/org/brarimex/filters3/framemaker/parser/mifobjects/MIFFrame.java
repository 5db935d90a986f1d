/*
 * Holds a frame's id and two lists of graphic objects, text rectangles and text lines, which
 * callers fill through the getters. getSortedObjects merges the two lists into one list ordered by
 * top position, and it also sorts both source lists in place.
 */
package org.brarimex.filters3.framemaker.parser.mifobjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An object that holds information about Frames.
 * <p>
 */
public class MIFFrame {

	private String aFrameId;

	private List<MIFGraphicObject> textRectIds = new ArrayList<MIFGraphicObject>();

	private List<MIFGraphicObject> textLineIds = new ArrayList<MIFGraphicObject>();

	private List<MIFGraphicObject> sortedObjects = new ArrayList<MIFGraphicObject>();

	public void setaFrameId( String aFrameId ) {
		this.aFrameId = aFrameId;
	}

	public String getaFrameId() {
		return aFrameId;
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

		// Clearing first stops repeated calls from adding each object twice.
		sortedObjects.clear();
		sortedObjects.addAll( textLineIds );
		sortedObjects.addAll( textRectIds );

		// The merged list needs its own sort, because appending two sorted lists does not order
		// the whole. For example, line tops 10 and 50 followed by a rect top of 30 give 10, 50, 30
		// before this sort.
		Collections.sort( sortedObjects );

		return sortedObjects;
	}

}
