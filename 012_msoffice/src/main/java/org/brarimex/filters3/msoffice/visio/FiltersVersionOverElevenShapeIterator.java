/*
 * Walks a shape tree for the newest filter versions. For each shape, it first hands the master
 * shape's text to the DiagramIterator, then the shape's own text if extractable, then recurses
 * into the sub-shapes of type-0 shapes. The _iteratedShapes set is shared by every call on one
 * instance, so a master used by many shapes is handled only once per iterator.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Shape;

import java.util.HashSet;
import java.util.Set;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.msoffice.common.Constants;
import org.brarimex.filters3.msoffice.common.XliffUtils;

class FiltersVersionOverElevenShapeIterator implements DiagramShapeIterator
{
	private DiagramAlignerCallback _diagramAlignerCallback;
	private DiagramWriterCallback _diagramWriterCallback;
	private ExtractionSupport _extractionSupport;
	private Set<Shape> _iteratedShapes;

	FiltersVersionOverElevenShapeIterator(DiagramAlignerCallback diagramAlignerCallback,
			DiagramWriterCallback diagramWriterCallback, ExtractionSupport extractionSupport)
	{
		_diagramAlignerCallback = diagramAlignerCallback;
		_diagramWriterCallback = diagramWriterCallback;
		_extractionSupport = extractionSupport;
		_iteratedShapes = new HashSet<>();
   }

	@Override
	public void iterateShape(Shape shape, int shapeNumeric, int shapeId, DiagramIterator iter)
			throws Exception
	{
		// The master's paragraph goes to the iterator without any handleShape callback, and before
		// the shape itself.
		Shape masterShape = shape.getMasterShape();

		// shapeIterated adds the master to the set, so checking and marking happen in one step; a
		// master is marked even when it turns out not to be extractable.
		if ((masterShape != null) && !shapeIterated(masterShape))
		{
			if (isExtractable(masterShape))
			{
				iter.handleParagraph(masterShape);
			}
		}

		if (isExtractable(shape))
		{
			DiagramWriterCallback writerCallback = getWriterCallback();
			DiagramAlignerCallback alignerCallback = getAlignerCallback();

			// The writer takes precedence; the aligner is used only when the writer is null.
			if (writerCallback != null)
			{
				writerCallback.handleShape(shapeNumeric, shapeId);
			}
			else
			{
				alignerCallback.handleShape(shapeNumeric, shapeId);
			}

			iter.handleParagraph(shape);
		}

		if (shape.getType() == 0)
		{
			// shapeNumeric is passed by value. For shape 5 with children A and B, A gets 6 and B
			// gets 7, and A's own children also start at 7. shapeId stays the same for the whole
			// subtree.
			for (Shape subshape : shape.getShapes())
			{
				shapeNumeric++;
				iterateShape(subshape, shapeNumeric, shapeId, iter);
			}
		}
	}

	private DiagramAlignerCallback getAlignerCallback()
	{
		return _diagramAlignerCallback;
	}

	private ExtractionSupport getExtractionSupport()
	{
		return _extractionSupport;
	}

	private Set<Shape> getIteratedShapes()
	{
		return _iteratedShapes;
	}

	private DiagramWriterCallback getWriterCallback()
	{
		return _diagramWriterCallback;
	}

	private boolean isExtractable(Shape shape)
	{
		String text = getShapeText(shape);
		// Example: "<cp IX="0"/>Hello" becomes "Hello" before the special-character pass.
		text = text.replaceAll(DiagramShapeIterator.TAG_TEXT_PROPERTIES_REGEX, "");
		text = text.replaceAll(Constants.SPECIAL_CHARS_REGEX_STRING, ""); // remove special characters
		text = XliffUtils.cleanInvalidCharacters(text);

		return getExtractionSupport().isExtractable(text);
	}

	private boolean shapeIterated(Shape masterShape)
	{
		// Set.add returns false when the shape is already present, so this returns true only on a
		// repeat.
		return !getIteratedShapes().add(masterShape);
	}
}
