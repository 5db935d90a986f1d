/*
 * Chooses which DiagramShapeIterator walks a diagram's shapes, based on whether an aligner
 * callback is present and on the FiltersVersion file-aligning flags.
 */
package org.brarimex.filters3.msoffice.visio;

import org.brarimex.filters3.extraction.ExtractionSupport;
import org.brarimex.filters3.msoffice.common.FiltersVersion;

public class DiagramShapeIteratorFactory
{
	public static DiagramShapeIterator createDiagramShapeIterator(DiagramAlignerCallback alignerCallback,
			DiagramWriterCallback writerCallback,
			ExtractionSupport extractionSupport)
	{
		DiagramShapeIterator diagramShapeHandler = null;

		// The under-six check runs first, so it wins if both version flags are true; that iterator
		// never receives the writer callback.
		if ((alignerCallback != null) && FiltersVersion.isVersionUnderSixFileAligning())
		{
			diagramShapeHandler = new FiltersVersionUnderSixShapeIterator(alignerCallback, extractionSupport);
		}
		else if ((alignerCallback != null) && FiltersVersion.isVersionUnderTwelveFileAligning())
		{
			diagramShapeHandler = new FiltersVersionUnderTwelveShapeIterator(alignerCallback, 
																	writerCallback, 
																	extractionSupport);
		}
		else
		{
			// Reached when alignerCallback is null or neither flag holds, so writing without an
			// aligner always uses this iterator.
			diagramShapeHandler = new FiltersVersionOverElevenShapeIterator(alignerCallback,
					writerCallback,
					extractionSupport);
		}
		return diagramShapeHandler;
   }
}
