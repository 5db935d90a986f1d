/*
 * Walks a shape tree depth-first. Each extractable shape goes to the writer or aligner callback,
 * and then its paragraph goes to the DiagramIterator. Type-0 shapes are checked for text
 * themselves before their sub-shapes are visited, and master shapes are never consulted.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Shape;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.msoffice.common.Constants;
import org.brarimex.filters3.msoffice.common.XliffUtils;

public class FiltersVersionUnderTwelveShapeIterator implements DiagramShapeIterator
{
	private DiagramAlignerCallback _diagramAlignerCallback;
	private DiagramWriterCallback _diagramWriterCallback;
	private ExtractionSupport _extractionSupport;
	
	public FiltersVersionUnderTwelveShapeIterator(DiagramAlignerCallback diagramAlignerCallback, 
												DiagramWriterCallback diagramWriterCallback, 
												ExtractionSupport extractionSupport)
	{
		_diagramAlignerCallback = diagramAlignerCallback;
		_diagramWriterCallback = diagramWriterCallback;
		_extractionSupport = extractionSupport;
	}

	@Override
	public void iterateShape(Shape shape, int shapeNumeric, int shapeId, DiagramIterator iter) throws Exception
	{
		if (isForTranslation(shape))
		{
			DiagramWriterCallback writerCallback = getWriterCallback();
			DiagramAlignerCallback alignerCallback = getAlignerCallback(); 
			
			// The writer takes precedence, and the aligner is used only when the writer is null,
			// so at least one of the two must be non-null here.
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
			// Each sub-shape gets a shapeNumeric one higher than the previous sibling, counted
			// from the parent's number, while shapeId is passed unchanged.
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

	private DiagramWriterCallback getWriterCallback()
	{
		return _diagramWriterCallback;
	}
	
	private boolean isForTranslation(Shape shape)
	{
		String text = getShapeText(shape);
		// Removes cp/pp/tp tags and whole fld elements, then special and invalid characters, so
		// text inside fields never counts toward extractability.
		text = text.replaceAll(DiagramShapeIterator.TAG_TEXT_PROPERTIES_REGEX, "");
		text = text.replaceAll(Constants.SPECIAL_CHARS_REGEX_STRING, ""); // remove special characters
		text = XliffUtils.cleanInvalidCharacters(text);

		return getExtractionSupport().isExtractable(text);
	}
}
