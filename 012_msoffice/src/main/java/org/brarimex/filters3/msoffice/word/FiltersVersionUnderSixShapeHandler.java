package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Shape;

/**
 * Handler for shapes for word files saved with older Filters versions.<br>
 * 
 * 
 */
public class FiltersVersionUnderSixShapeHandler implements WordShapeHandler {

	/**
	 * Created lazily and shared by all callers. The handler keeps no state.
	 */
	private static FiltersVersionUnderSixShapeHandler _shapeHandler;

	/**
	 * Return instance of FiltersVersionUnderSixShapeHandler.
	 * 
	 * @return FiltersVersionUnderSixShapeHandler
	 */
	public static FiltersVersionUnderSixShapeHandler getInstance() {
		if (_shapeHandler == null) {
			_shapeHandler = new	FiltersVersionUnderSixShapeHandler();
		}
		return _shapeHandler;
	}
	
	/**
	 * Private constructor prevents direct instantiation.
	 */
	private FiltersVersionUnderSixShapeHandler() {
		// intentionally blank
	}

	/**
	 * Handle replacement or removal of shape objects.<br>
	 * Shapes with markup language 0 and shapes containing paragraphs or tables
	 * pass the collected objects to the handler. Otherwise the shape itself is
	 * collected.
	 * 
	 * @param wordObjectsHandler
	 * @param wordObjectsCollector
	 * @param shape
	 * @param isShapeStart
	 * @throws Exception
	 */
	@Override
	public void handleShape(final WordObjectsHandler wordObjectsHandler, final WordObjectsCollector wordObjectsCollector,
			final Shape shape, final boolean isShapeStart) throws Exception {
		if (isShapeStart) {
			// Shapes with markup language 0 are never collected as shape objects. Only the pending
			// objects are flushed.
			if (shape.getMarkupLanguage() == 0) {
				wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
											wordObjectsCollector.getAllWordObjects());
			} else {
				// node type 8 is paragraph, 5 is table
				boolean containsParagraphs = shape
						.getChildNodes(8, true).getCount() > 0;
				boolean containsTables = shape.getChildNodes(5,
						true).getCount() > 0;
				if (containsParagraphs || containsTables) {
					wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,
												wordObjectsCollector.getAllWordObjects());
				} else {
					// A shape with no paragraph or table inside is collected whole.
					wordObjectsCollector.collectShape(shape, false);
				}
			}
		}
	}
}
