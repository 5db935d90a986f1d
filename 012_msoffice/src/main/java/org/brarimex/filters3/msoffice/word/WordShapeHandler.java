/*
 * Strategy for processing a Shape, given an objects handler and collector, the last used shape,
 * and a flag about the shapes that follow.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.Shape;

public interface WordShapeHandler {
    void handleShape(WordObjectsHandler wordObjectsHandler, WordObjectsCollector wordObjectsCollector,
            Shape lastUsedShape, boolean extractShapeTextOfNextShapes) throws Exception;
}
