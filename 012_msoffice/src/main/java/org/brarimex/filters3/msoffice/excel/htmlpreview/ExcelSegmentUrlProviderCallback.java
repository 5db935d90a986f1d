/*
 * Supplies a URL for one segment group described by SegmentsInfo.
 */
package org.brarimex.filters3.msoffice.excel.htmlpreview;

public interface ExcelSegmentUrlProviderCallback {
    String provideUrl(SegmentsInfo segmentsInfo);
}
