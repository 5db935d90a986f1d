/*
 * Callback through which Aspose diagram shapes are passed for alignment and shape positions are
 * reported; both methods may throw XliffNotificationException.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Shape;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public interface DiagramAlignerCallback {

    void align(Shape shape) throws XliffNotificationException;

    void handleShape(int shapePosition, int shapeStartPosition) throws XliffNotificationException;
}
