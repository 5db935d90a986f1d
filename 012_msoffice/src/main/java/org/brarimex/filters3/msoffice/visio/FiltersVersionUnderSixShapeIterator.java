/*
 * Walks a shape tree for the oldest aligning version and reports only to the aligner callback.
 * Shapes of type 0 are never checked themselves; only their sub-shapes are visited, each numbered
 * one higher than the previous sibling.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Shape;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.msoffice.common.XliffUtils;

public class FiltersVersionUnderSixShapeIterator implements DiagramShapeIterator
{
	/**
	 * Strips every angle-bracketed tag but keeps the text between tags. For example, "<fld
	 * IX="1">Page</fld>" leaves "Page", whereas the shared interface regex would remove the whole
	 * element.
	 */
	private static final String TAG_TEXT_PROPERTIES_REGEX = "\\<.*?>";
	private DiagramAlignerCallback _alignerCallback;
	private ExtractionSupport _extractionSupport;

	public FiltersVersionUnderSixShapeIterator(DiagramAlignerCallback alignerCallback, ExtractionSupport extractionSupport)
	{
		_alignerCallback = alignerCallback;
		_extractionSupport = extractionSupport;
	}

	@Override
	public void iterateShape(Shape shape, int shapeNumeric, int shapeId, DiagramIterator iter)
			throws Exception
	{
		if (shape.getType() != 0)
		{
			// Unlike the other iterators, no special-character pass runs before the extractability
			// check.
			if (isForTranslation(shape))
			{
				DiagramAlignerCallback alignerCallback = getAlignerCallback();
				alignerCallback.handleShape(shapeNumeric, shapeId);

				iter.handleParagraph(shape);
			}
		}
		else
		{
			for (Shape subshape : shape.getShapes())
			{
				shapeNumeric++;
				iterateShape(subshape, shapeNumeric, shapeId, iter);
			}
		}
	}

	private DiagramAlignerCallback getAlignerCallback()
	{
		return _alignerCallback;
	}

	private ExtractionSupport getExtractionSupport()
	{
		return _extractionSupport;
	}

	private boolean isForTranslation(Shape shape)
	{
		String text = getShapeText(shape);
		text = text.replaceAll(TAG_TEXT_PROPERTIES_REGEX, "");
		text = XliffUtils.cleanInvalidCharacters(text);

		return getExtractionSupport().isExtractable(text);
	}
}
