package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Shape;

/**
 * Implementation should handle custom Shapes
 */
public interface DiagramShapeIterator
{
	/**
	 * Matches self-closing cp, pp and tp property tags, plus whole fld elements, each field on its
	 * own, so the text between two fields stays.
	 */
	public static final String TAG_TEXT_PROPERTIES_REGEX = "(<(cp|pp|tp) IX=\"[^/>]*\"/>)|(<fld IX=\"[^/>]*\">.*?</fld>)";

	/**
	 * shapeNumeric counts shapes in traversal order; shapeId is passed through unchanged to every
	 * subshape.
	 */
	public void iterateShape(Shape shape, int shapeNumeric, int shapeId, DiagramIterator iter) throws Exception;

	/**
	 * Returns the raw text, including property tags; callers strip the tags before any
	 * extractability test.
	 */
	default String getShapeText(Shape shape)
	{
		return shape.getText().getValue().getText();
	}

}
