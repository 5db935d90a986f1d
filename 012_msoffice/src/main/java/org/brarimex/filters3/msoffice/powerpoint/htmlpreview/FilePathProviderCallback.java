/*
 * Supplies a file path for each slide number; PowerPointHtmlPreviewer.createHtmlPreviewOfEachSlide
 * requires one and rejects null.
 */
package org.brarimex.filters3.msoffice.powerpoint.htmlpreview;

public interface FilePathProviderCallback {
  String provideFilePath(int slideNumber);
}
