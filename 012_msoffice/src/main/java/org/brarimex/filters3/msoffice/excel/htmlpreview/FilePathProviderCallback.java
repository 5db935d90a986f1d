/*
 * Maps a sheet index and original file name to a file path.
 */
package org.brarimex.filters3.msoffice.excel.htmlpreview;

public interface FilePathProviderCallback {
    String provideFilePath(int sheetIndex, String originalFileName);
}
