/*
 * Decides how a shape met during iteration is processed. If the shape has any descendants of node
 * type 8 or 5, pending objects are flushed to the handlers at inline level and the shape itself is
 * not collected. Otherwise the shape is collected at its start, and its end is collected only when
 * it has non-blank alternative text. getInstance lazily creates the one instance, since the
 * constructor is private.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.NodeCollection;
import com.aspose.words.Shape;

import org.apache.commons.lang3.StringUtils;

public class FiltersVersionOverNineShapeHandler implements WordShapeHandler {

    private static FiltersVersionOverNineShapeHandler _shapeHandler;

    public static FiltersVersionOverNineShapeHandler getInstance() {
        if (_shapeHandler == null) {
            _shapeHandler = new FiltersVersionOverNineShapeHandler();
        }
        return _shapeHandler;
    }

    private FiltersVersionOverNineShapeHandler() {
    }

    @Override
    public void handleShape(WordObjectsHandler wordObjectsHandler, WordObjectsCollector wordObjectsCollector, Shape shape,
            boolean isShapeStart) throws Exception {
        NodeCollection possibleParagraphs = shape.getChildNodes(8, true);
        NodeCollection possibleSdt = shape.getChildNodes(5, true);
        boolean containsParagraphs = possibleParagraphs.getCount() > 0;
        boolean containsTables = possibleSdt.getCount() > 0;
        if (containsParagraphs || containsTables) {
            wordObjectsHandler.handleWordObjects(AbstractWordObjectsHandler.INLINE_LEVEL,wordObjectsCollector.getAllWordObjects());
        } else {
            if(isShapeStart) {
                wordObjectsCollector.collectShape(shape, true);
            } else if (StringUtils.isNotBlank(shape.getAlternativeText())) {
                wordObjectsCollector.collectShapeEnd(shape);
            }
        }
    }

}
