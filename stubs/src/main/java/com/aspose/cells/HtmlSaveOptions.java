// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

/** Options of the HTML export, which POI does not provide (Workbook.save refuses it). */
public class HtmlSaveOptions
{
    /**
     * The constructor ignores saveFormat and every setter below has an empty body, so no option is
     * stored or can be read back, unlike Aspose.Cells, where each of these sets an option that
     * shapes the HTML export.
     */
    public HtmlSaveOptions(int saveFormat)
    {
    }

    public void setAttachedFilesDirectory(String value)
    {
    }

    public void setAttachedFilesUrlPrefix(String value)
    {
    }

    public void setCachedFileFolder(String value)
    {
    }

    public void setCellCssPrefix(String value)
    {
    }

    public void setClearData(boolean value)
    {
    }

    public void setCreateDirectory(boolean value)
    {
    }

    public void setDefaultFontName(String value)
    {
    }

    public void setDisableDownlevelRevealedComments(boolean value)
    {
    }

    public void setEncoding(Encoding value)
    {
    }

    public void setExcludeUnusedStyles(boolean value)
    {
    }

    public void setExpImageToTempDir(boolean value)
    {
    }

    public void setExportActiveWorksheetOnly(boolean value)
    {
    }

    public void setExportBogusRowData(boolean value)
    {
    }

    public void setExportComments(boolean value)
    {
    }

    public void setExportDataOptions(int value)
    {
    }

    public void setExportDocumentProperties(boolean value)
    {
    }

    public void setExportFrameScriptsAndProperties(boolean value)
    {
    }

    public void setExportGridLines(boolean value)
    {
    }

    public void setExportHeadings(boolean value)
    {
    }

    public void setExportHiddenWorksheet(boolean value)
    {
    }

    public void setExportImagesAsBase64(boolean value)
    {
    }

    public void setExportPrintAreaOnly(boolean value)
    {
    }

    public void setExportSimilarBorderStyle(boolean value)
    {
    }

    public void setExportSingleTab(boolean value)
    {
    }

    public void setExportWorkbookProperties(boolean value)
    {
    }

    public void setExportWorksheetCSSSeparately(boolean value)
    {
    }

    public void setExportWorksheetProperties(boolean value)
    {
    }

    public void setFullPathLink(boolean value)
    {
    }

    public void setHiddenColDisplayType(int value)
    {
    }

    public void setHiddenRowDisplayType(int value)
    {
    }

    public void setHtmlCrossStringType(int value)
    {
    }

    public void setLinkTargetType(int value)
    {
    }

    public void setMergeAreas(boolean value)
    {
    }

    public void setPageTitle(String value)
    {
    }

    public void setParseHtmlTagInCell(boolean value)
    {
    }

    public void setPresentationPreference(boolean value)
    {
    }

    public void setRefreshChartCache(boolean value)
    {
    }

    public void setSortNames(boolean value)
    {
    }

    public void setStreamProvider(IStreamProvider value)
    {
    }

    public void setTableCssId(String value)
    {
    }

    public void setValidateMergedAreas(boolean value)
    {
    }

    public void setWidthScalable(boolean value)
    {
    }
}
