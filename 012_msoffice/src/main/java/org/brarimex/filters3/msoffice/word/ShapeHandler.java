/*
 * Writes shapes through a DocumentBuilder as deep clones. A shape with non-empty alternative text
 * and closing type OPEN is held back instead. Text passed to appendText accumulates, and finalize
 * inserts the held clone, replaces its alternative text with the accumulated text, then clears
 * both. finalize therefore needs a preceding initialize that held back a shape.
 */
package org.brarimex.filters3.msoffice.word;

import com.aspose.words.DocumentBuilder;
import com.aspose.words.Shape;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.placeables.PlaceableClosingType;

public class ShapeHandler {

    private Shape _currentShape;
    private StringBuilder _alternativeTextBuilder;

    public ShapeHandler() {
        resetAlternativeText();
    }

    /**
     * Returns false when no shape is held, telling the caller the text was not consumed.
     */
    public boolean appendText(String text) {
        Shape currentShape = getCurrentShape();
        if (currentShape != null) {
            getAlternativeTextBuilder().append(text);
            return true;
        }

        return false;
    }

    public void finalize(DocumentBuilder documentBuilder) throws Exception {
        Shape currentShape = getCurrentShape();
        documentBuilder.insertNode(currentShape);
        currentShape.setAlternativeText(getAlternativeText());

        setCurrentShape(null);
        resetAlternativeText();
    }

    public void initialize(DocumentBuilder documentBuilder, Shape shape, PlaceableClosingType closingType)
            throws Exception {
        if (StringUtils.isNotEmpty(shape.getAlternativeText()) && closingType == PlaceableClosingType.OPEN) {
            // Cloning leaves the source shape unchanged and gives a node that can be inserted
            // later.
            setCurrentShape((Shape) shape.deepClone(true));
        } else {

            documentBuilder.insertNode(shape.deepClone(true));
        }
    }

    private String getAlternativeText() {
        return getAlternativeTextBuilder().toString();
    }

    private StringBuilder getAlternativeTextBuilder() {
        return _alternativeTextBuilder;
    }

    private Shape getCurrentShape() {
        return _currentShape;
    }

    private void resetAlternativeText() {
        _alternativeTextBuilder = new StringBuilder();
    }

    private void setCurrentShape(Shape shape) {
        _currentShape = shape;
    }

}
