/*
 * Models one text rectangle as a graphic object: its id, the type of page holding it, the left
 * edge, width and height of its shape, and the paragraphs in it. Its inherited top position is
 * what orders it among a page's or frame's objects.
 */
package org.brarimex.filters3.framemaker.parser.mifobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * MIF Text Rectangle text flow.
 * <p>
 */
public class MIFTextRect extends MIFGraphicObject {

	/**
	 * This is null until setParentPageType is called.
	 */
	private MIFPage.PageType parentPageType;

	private String textRectId;

	private float shapeRectLeft;
	private float shapeRectWidth;
	private float shapeRectHeight;

	private List<MIFPara> paras = new ArrayList<MIFPara>();

	public void setParentPageType( MIFPage.PageType parentPageType ) {
		this.parentPageType = parentPageType;
	}

	public MIFPage.PageType getParentPageType() {
		return parentPageType;
	}

	public String getTextRectId() {
		return textRectId;
	}

	public void setTextRectId( String textRectId ) {
		this.textRectId = textRectId;
	}

	public float getShapeRectLeft() {
		return shapeRectLeft;
	}

	public void setShapeRectLeft( float shapeRectLeft ) {
		this.shapeRectLeft = shapeRectLeft;
	}

	public float getShapeRectWidth() {
		return shapeRectWidth;
	}

	public void setShapeRectWidth( float shapeRectWidth ) {
		this.shapeRectWidth = shapeRectWidth;
	}

	public float getShapeRectHeight() {
		return shapeRectHeight;
	}

	public void setShapeRectHeight( float shapeRectHeight ) {
		this.shapeRectHeight = shapeRectHeight;
	}

	/**
	 * The given list is stored as it is, not copied, so later changes to the caller's list show
	 * here.
	 */
	public void setParas( List<MIFPara> paras ) {
		this.paras = paras;
	}

	public List<MIFPara> getParas() {
		return paras;
	}

}
