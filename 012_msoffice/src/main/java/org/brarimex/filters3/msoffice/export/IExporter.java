/*
 * Writes an export file either from a segment provider spanning several documents or from one
 * XLIFF document.
 */
package org.brarimex.filters3.msoffice.export;

import java.io.File;

import org.brarimex.filters3.msoffice.common.SegmentProvider;
import org.brarimex.foundation3.xliff.model.XliffDocument;

public interface IExporter {

    public void export(SegmentProvider segmentProvider, File exportFile);

    public void export(XliffDocument xliffDocument, File exportFile);

}
