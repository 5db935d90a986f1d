/*
 * Collects the settings for an Aspose Cells HTML export of a workbook in one HtmlSaveOptions
 * object, which most setters simply forward to. Two settings stay in this class instead: the
 * hidden-segment-URL flag, only read back through exportHiddenSegmentUrls(), and the image folder
 * and alias paths. Those paths reach Aspose only when setImagePaths() installs an
 * ExportStreamProvider built from their current values, so the folder setters must be called
 * before it. During the save, Aspose asks that provider for an output stream whenever it writes a
 * file alongside the HTML, and hands the stream back to be closed.
 */
package org.brarimex.filters3.msoffice.excel.htmlpreview;

import com.aspose.cells.Encoding;
import com.aspose.cells.HtmlSaveOptions;
import com.aspose.cells.IStreamProvider;
import com.aspose.cells.StreamProviderOptions;

import java.io.File;
import java.io.FileOutputStream;

import org.brarimex.filters3.msoffice.excel.ExcelUtils;

public class ExcelHtmlPreviewOptions {
    /**
     * Wrapped export settings; setHtmlSaveOptions replaces the whole object, so every value the
     * setters put on the previous one, including an installed stream provider, is no longer used.
     */
    private HtmlSaveOptions _htmlSaveOptions = new HtmlSaveOptions(12);
    /**
     * Kept here and never forwarded to Aspose; defaults to false.
     */
    private boolean _exportHiddenSegmentUrls = false;
    /**
     * Both paths start empty: an empty images folder makes initStream write each file by its bare
     * name, relative to the working directory, and an empty alias makes the real path the custom
     * path.
     */
    private String _imagesFolderPath = "";
    private String _imagesFolderAliasPath = "";

    public boolean exportHiddenSegmentUrls() {
        return _exportHiddenSegmentUrls;
    }

    public void setAttachedFilesDirectory(String value) {
        _htmlSaveOptions.setAttachedFilesDirectory(value);
    }

    public void setAttachedFilesUrlPrefix(String value) {
        _htmlSaveOptions.setAttachedFilesUrlPrefix(value);
    }

    public void setCachedFileFolder(String value) {
        _htmlSaveOptions.setCachedFileFolder(value);
    }

    public void setCellCssPrefix(String value) {
        _htmlSaveOptions.setCellCssPrefix(value);
    }

    public void setClearData(boolean value) {
        _htmlSaveOptions.setClearData(value);
    }

    public void setCreateDirectory(boolean value) {
        _htmlSaveOptions.setCreateDirectory(value);
    }

    public void setDefaultFontName(String value) {
        _htmlSaveOptions.setDefaultFontName(value);
    }

    public void setDisableDownlevelRevealedComments(boolean value) {
        _htmlSaveOptions.setDisableDownlevelRevealedComments(value);
    }

    public void setEncoding(Encoding value) {
        _htmlSaveOptions.setEncoding(value);
    }

    public void setExcludeUnusedStyles(boolean value) {
        _htmlSaveOptions.setExcludeUnusedStyles(value);
    }

    public void setExpImageToTempDir(boolean value) {
        _htmlSaveOptions.setExpImageToTempDir(value);
    }

    public void setExportActiveWorksheetOnly(boolean value) {
        _htmlSaveOptions.setExportActiveWorksheetOnly(value);
    }

    public void setExportBogusRowData(boolean value) {
        _htmlSaveOptions.setExportBogusRowData(value);
    }

    public void setExportComments(boolean value) {
        _htmlSaveOptions.setExportComments(value);
    }

    public void setExportDataOptions(int value) {
        _htmlSaveOptions.setExportDataOptions(value);
    }

    public void setExportDocumentProperties(boolean value) {
        _htmlSaveOptions.setExportDocumentProperties(value);
    }

    public void setExportFrameScriptsAndProperties(boolean value) {
        _htmlSaveOptions.setExportFrameScriptsAndProperties(value);
    }

    public void setExportGridLines(boolean value) {
        _htmlSaveOptions.setExportGridLines(value);
    }

    public void setExportHeadings(boolean value) {
        _htmlSaveOptions.setExportHeadings(value);
    }

    /**
     * Only the local flag changes; the Aspose options are untouched.
     */
    public void setExportHiddenSegmentsUrls(boolean exportHiddenSegmentsUrls) {
        _exportHiddenSegmentUrls = exportHiddenSegmentsUrls;
    }

    public void setExportHiddenWorksheet(boolean value) {
        _htmlSaveOptions.setExportHiddenWorksheet(value);
    }

    public void setExportImagesAsBase64(boolean value) {
        _htmlSaveOptions.setExportImagesAsBase64(value);
    }

    public void setExportPrintAreaOnly(boolean value) {
        _htmlSaveOptions.setExportPrintAreaOnly(value);
    }

    public void setExportSimilarBorderStyle(boolean value) {
        _htmlSaveOptions.setExportSimilarBorderStyle(value);
    }

    public void setExportSingleTab(boolean value) {
        _htmlSaveOptions.setExportSingleTab(value);
    }

    public void setExportWorkbookProperties(boolean value) {
        _htmlSaveOptions.setExportWorkbookProperties(value);
    }

    public void setExportWorksheetCSSSeparately(boolean value) {
        _htmlSaveOptions.setExportWorksheetCSSSeparately(value);
    }

    public void setExportWorksheetProperties(boolean value) {
        _htmlSaveOptions.setExportWorksheetProperties(value);
    }

    public void setFullPathLink(boolean value) {
        _htmlSaveOptions.setFullPathLink(value);
    }

    public void setHiddenColDisplayType(int value) {
        _htmlSaveOptions.setHiddenColDisplayType(value);
    }

    public void setHiddenRowDisplayType(int value) {
        _htmlSaveOptions.setHiddenRowDisplayType(value);
    }

    public void setHtmlCrossStringType(int value) {
        _htmlSaveOptions.setHtmlCrossStringType(value);
    }

    public void setImagesFolderAlias(String imagesFolderAliasPath) {
        // Stored after ExcelUtils.appendSeparatorOnPath, because initStream joins it to a file
        // name by plain string concatenation.
        _imagesFolderAliasPath = ExcelUtils.appendSeparatorOnPath(imagesFolderAliasPath);
    }

    public void setImagesFolder(String imagesFolderPath) {
        _imagesFolderPath = ExcelUtils.appendSeparatorOnPath(imagesFolderPath);
    }

    public void setLinkTargetType(int value) {
        _htmlSaveOptions.setLinkTargetType(value);
    }

    public void setMergeAreas(boolean value) {
        _htmlSaveOptions.setMergeAreas(value);
    }

    public void setPageTitle(String value) {
        _htmlSaveOptions.setPageTitle(value);
    }

    public void setParseHtmlTagInCell(boolean value) {
        _htmlSaveOptions.setParseHtmlTagInCell(value);
    }

    public void setPresentationPreference(boolean value) {
        _htmlSaveOptions.setPresentationPreference(value);
    }

    public void setRefreshChartCache(boolean value) {
        _htmlSaveOptions.setRefreshChartCache(value);
    }

    public void setSortNames(boolean value) {
        _htmlSaveOptions.setSortNames(value);
    }

    public void setTableCssId(String value) {
        _htmlSaveOptions.setTableCssId(value);
    }

    public void setValidateMergedAreas(boolean value) {
        _htmlSaveOptions.setValidateMergedAreas(value);
    }

    public void setWidthScalable(boolean value) {
        _htmlSaveOptions.setWidthScalable(value);
    }

    protected HtmlSaveOptions getHtmlSaveOptions() {
        return _htmlSaveOptions;
    }

    protected void setHtmlSaveOptions(HtmlSaveOptions htmlSaveOptions) {
        _htmlSaveOptions = htmlSaveOptions;
    }

    protected void setImagePaths() {
        // Captures the folder and alias values as they are now; later calls to setImagesFolder or
        // setImagesFolderAlias have no effect until this runs again.
        _htmlSaveOptions.setStreamProvider(new ExportStreamProvider(_imagesFolderPath, _imagesFolderAliasPath));
    }

    private class ExportStreamProvider implements IStreamProvider {

        private String _outputDir;
        private String _aliasDir;

        private ExportStreamProvider(String dir, String aliasDir) {
            _outputDir = dir;
            _aliasDir = aliasDir;
        }

        /**
         * Aspose calls this when it is done with a stream; the null checks skip options whose
         * stream was never set.
         */
        public void closeStream(StreamProviderOptions options) throws Exception {
            if (options != null && options.getStream() != null) {
                options.getStream().close();
            }
        }

        public void initStream(StreamProviderOptions options) throws Exception {
            // Only the last name component of Aspose's default path is kept, and its folders are
            // replaced by the configured ones. Example: default path /tmp/book_files/image001.png
            // with folder out/ and alias img/ gives the real file out/image001.png and the custom
            // path img/image001.png.
            String fileName = new File(options.getDefaultPath()).getName();

            String path = _outputDir + fileName;
            String aliasPath = _aliasDir + fileName;

            File file = new File(path);
            // A non-empty alias is what Aspose receives as the custom path, while the bytes still
            // go to the real path; with an empty alias both are the same.
            options.setCustomPath(_aliasDir.isEmpty() ? path : aliasPath);

            // mkdir creates only one level and its result is ignored, so a missing grandparent
            // folder makes the FileOutputStream below fail. getParentFile is null when the path has
            // no directory part, and then no folder is created.
            File folder = file.getParentFile();
            if (folder != null) {
                folder.mkdir();
            }

            // Left open for Aspose to write to and closed in closeStream.
            options.setStream(new FileOutputStream(file));
        }
    }
}
