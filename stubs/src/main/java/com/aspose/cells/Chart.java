// Stand-in for the Aspose library, which hands reading/writing on to Apache POI.
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTSerTx;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTTitle;

public class Chart
{
    private static final String NS = "declare namespace c='http://schemas.openxmlformats.org/drawingml/2006/chart' ";

    final Worksheet worksheet;
    private final XSSFChart _chart;

    Chart(Worksheet worksheet, XSSFChart chart)
    {
        this.worksheet = worksheet;
        _chart = chart;
    }

    private CTChart ct()
    {
        return _chart.getCTChart();
    }

    /** The main title; it is not visible when the chart has none or Excel deleted it. */
    public Title getTitle()
    {
        boolean deleted = ct().isSetAutoTitleDeleted() && ct().getAutoTitleDeleted().getVal();
        return new Title(this, ct().isSetTitle() && !deleted ? ct().getTitle() : null);
    }

    private Axis axis(String kind, int index)
    {
        XmlObject[] axes = ct().getPlotArea().selectPath(NS + "./c:" + kind);
        if (index >= axes.length)
        {
            return new Axis(new Title(this, null));
        }
        XmlObject[] titles = axes[index].selectPath(NS + "./c:title");
        return new Axis(new Title(this, titles.length == 0 ? null : (CTTitle) titles[0]));
    }

    public Axis getCategoryAxis()
    {
        return axis("catAx", 0);
    }

    public Axis getSecondCategoryAxis()
    {
        return axis("catAx", 1);
    }

    public Axis getValueAxis()
    {
        return axis("valAx", 0);
    }

    public Axis getSecondValueAxis()
    {
        return axis("valAx", 1);
    }

    public Axis getSeriesAxis()
    {
        return axis("serAx", 0);
    }

    public boolean getIs3D()
    {
        CTPlotArea plotArea = ct().getPlotArea();
        return plotArea.sizeOfBar3DChartArray() + plotArea.sizeOfLine3DChartArray() + plotArea.sizeOfPie3DChartArray()
                + plotArea.sizeOfArea3DChartArray() + plotArea.sizeOfSurface3DChartArray() > 0;
    }

    public boolean getShowLegend()
    {
        return ct().isSetLegend();
    }

    /** The series of the chart that carry a name. */
    public SeriesCollection getNSeries()
    {
        SeriesCollection series = new SeriesCollection();
        // Only series with a c:tx name element are collected, so unnamed series are left out,
        // unlike Aspose, where NSeries holds every series.
        for (XmlObject name : ct().getPlotArea().selectPath(NS + ".//c:ser/c:tx"))
        {
            series.add(new Series((CTSerTx) name));
        }
        return series;
    }

    /** Hyperlinks on charts are not written by POI. */
    public ChartShape getChartObject()
    {
        // The shape is built from the worksheet alone and is not tied to this chart, unlike
        // Aspose, which returns this chart's own shape.
        return new ChartShape(worksheet);
    }
}
