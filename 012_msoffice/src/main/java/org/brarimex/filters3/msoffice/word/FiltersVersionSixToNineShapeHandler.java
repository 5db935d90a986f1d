package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Shape;

/**
 * Handler for shapes for word files saved with older Filters versions.<br>
 * 
 * 
 */
public class FiltersVersionSixToNineShapeHandler implements WordShapeHandler {

	/**
	 * Created lazily by getInstance and shared by every caller afterwards.
	 */
	private static FiltersVersionSixToNineShapeHandler _shapeHandler;

	/**
	 * Return instance of FiltersVersionSixToNineShapeHandler.
	 * 
	 * @return FiltersVersionSixToNineShapeHandler
	 */
	public static FiltersVersionSixToNineShapeHandler getInstance() {
		// The null check is not synchronized, so two threads calling at the same time may each
		// build an instance. The handler keeps no state, so either instance behaves the same.
		if (_shapeHandler == null) {
			_shapeHandler = new FiltersVersionSixToNineShapeHandler();
		}
		return _shapeHandler;
	}

	/**
	 * Private constructor prevents direct instantiation.
	 */
	private FiltersVersionSixToNineShapeHandler() {
		// intentionally blank
	}

	/**
	 * Handle replacement or removal of shape objects.<br>
	 * If shape contains paragraphs or tables, the collected objects are passed
	 * to the handler. Otherwise the shape itself is collected.
	 * 
	 * @param wordObjectsHandler
	 * @param wordObjectsCollector
	 * @param shape
	 * @param isShapeStart
	 * @throws Exception
	 */
	@Override
	public void handleShape(final WordObjectsHandler wordObjectsHandler,
			final WordObjectsCollector wordObjectsCollector, final Shape shape,
			boolean isShapeStart) throws Exception {
		// Only the shape start does anything. A call with isShapeStart false returns without
		// touching the collector or the handler.
		if (isShapeStart) {
			// node type 8 is paragraph, 5 is table
			boolean containsParagraphs = shape.getChildNodes(
					8, true).getCount() > 0;
			boolean containsTables = shape.getChildNodes(5, true)
					.getCount() > 0;
			// if shape contains words or tables send collected objects to
			// handler for processing
			if (containsParagraphs || containsTables) {
				// A shape holding text or tables is not kept as one object. The collected objects
				// are flushed first, so the shape's own content can be gathered separately.
				wordObjectsHandler.handleWordObjects(
						AbstractWordObjectsHandler.INLINE_LEVEL,
						wordObjectsCollector.getAllWordObjects());
			}
			// if there are no words or tables collect shape
			else {
				// A shape with no paragraph or table inside is collected whole, as a single inline
				// object.
				wordObjectsCollector.collectShape(shape, false);
			}
		}
	}

}
