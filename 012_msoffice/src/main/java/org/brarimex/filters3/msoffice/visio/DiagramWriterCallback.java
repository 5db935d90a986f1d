/*
 * Callback interface that the shape iterators notify while a diagram is written; implementations
 * are passed to DiagramShapeIteratorFactory.
 */
package org.brarimex.filters3.msoffice.visio;

import com.aspose.diagram.Shape;

import org.brarimex.foundation3.xliff.notification.XliffNotificationException;

public interface DiagramWriterCallback
{
	public void handleXliffParagraphReaderCallback();
	public void write(Shape shape) throws XliffNotificationException;
	public void addPage();
	/**
	 * The under-twelve and over-eleven iterators call this before passing a shape's paragraph to
	 * DiagramIterator, in preference to the aligner callback.
	 */
	public void handleShape(int shapeNumeric, int shapeId) throws XliffNotificationException;
}
